package com.melvaza.livesite.runtime.rendering.embedded.taglib;

import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput;
import com.melvaza.livesite.runtime.rendering.embedded.impl.EmbeddedRenderingOutput;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Prints the content of metadata defined on the LiveSite page being rendered.  Prints nothing if the metadata is
 * missing.
 * 
 * <h3>Tag Parameters:</h3>
 * <ul>
 *   <li>name (REQUIRED) - The name of the meta tag (case-sensitive).</li>
 *   <li>required(OPTIONAL) - If true (the default), an error is logged when the metadata is missing.  The log messages
 *                            are the same in either case, but the log level is set to error vs debug.  This is useful
 *                            for optional metadata that may or may not be defined on your LiveSite pages.</li>
 *   <li>localName (OPTIONAL) - The name of the LiveSite page being rendered.  See PageTag for more information.</li>
 * </ul>
 * 
 * <h3>Examples:</h3>
 * 
 * <pre>&lt;title&gt;&lt;ls:metaContent name="title" /&gt;&lt;/title&gt;</pre>
 * 
 * <pre>&lt;meta name="description" content='&lt;ls:metaContent name="description" /&gt;' /&gt;
 * &lt;meta name="keywords" content='&lt;ls:metaContent name="keywords" /&gt;' /&gt;
 * &lt;meta name="robots" content='&lt;ls:metaContent name="robots" required="false" /&gt;' /&gt;</pre>
 */
public class MetaContentTag extends SectionTag {
    
    private static final long serialVersionUID = 1L;

    /**
     * This overrides the three-argument form, and the two-argument form delegates to it, so this
     * tag never prints an HTML comment. The tag is often placed inside an attribute value, as in
     * the content='...' example, where a comment would become part of that value.
     */
    protected void debugComment(boolean debugComments, String event, String name) throws IOException {
        // Debug comments are suppressed for metadata content.
    }
    
    /**
     * Prints the metadata value as is, with no escaping. A missing metadata map is always logged
     * at error level, whatever required says. A missing key follows the required flag.
     */
    protected void output(String name, boolean debugComments, RenderingOutput output) throws IOException {
        Map metadata = ((EmbeddedRenderingOutput) output).getPageMetadata();
        if (metadata == null) {
            String logMessage = "Page metadata not found (meta name: " + name
                    + "; page: " + output.getPageName()
                    + "; site: " + output.getSiteName()
                    + "; uri: " + ((HttpServletRequest) pageContext.getRequest()).getRequestURI() + ")";
            mLogger.error(logMessage);
        } else {
            String metadataValues = (String) metadata.get(name);
            if (metadataValues != null) {
                pageContext.getOut().print(metadataValues);
            } else if (mRequired || mLogger.isDebugEnabled()) {
                String logMessage = "Metadata content not found (meta name: " + name
                        + "; page: " + output.getPageName() 
                        + "; site: " + output.getSiteName()
                        + "; uri: " + ((HttpServletRequest) pageContext.getRequest()).getRequestURI() + ")";
                if (mRequired) {
                    mLogger.error(logMessage);
                } else {
                    mLogger.debug(logMessage);
                }
            }
        }
    }
}
