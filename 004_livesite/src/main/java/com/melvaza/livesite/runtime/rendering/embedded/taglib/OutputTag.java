package com.melvaza.livesite.runtime.rendering.embedded.taglib;

import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput;
import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutputSection;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Superclass for tags that display the output from a LiveSite page, such as BodyTag.
 * 
 * <h3>Tag Parameters:</h3>
 * <ul>
 *   <li>required(OPTIONAL) - If true (the default), an error is logged when the section is missing.  The log messages
 *                            are the same in either case, but the log level is set to error vs debug.  This is useful
 *                            for optional sections that may or may not be defined on your LiveSite pages.</li>
 *   <li>localName (OPTIONAL) - The name of the LiveSite page being rendered.  See PageTag for more information.</li>
 * </ul>
 */
public abstract class OutputTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Named after the concrete subclass, so messages from each tag appear under that tag's own
     * class name.
     */
    protected final Log mLogger = LogFactory.getLog(getClass().getName());

    protected abstract String getSectionName();
    
    /**
     * Defaults apply when an attribute is omitted. A missing section logs an error, and a null
     * localName reads the output stored by the unnamed page tag.
     */
    protected boolean mRequired = true;
    protected String mLocalName = null;

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public String getLocalName() {
        return mLocalName;
    }

    public void setLocalName(String localName) {
        mLocalName = localName;
    }

    public int doStartTag() throws JspException {
        String name = null;
        try {
            name = getSectionName();
            
            // PageTag always stores this flag before it renders, so null here means no page tag
            // has run earlier on this page.
            Boolean debug = (Boolean) pageContext.getAttribute(PageTag.DEBUG_KEY);
            boolean debugComments = (debug != null) ? debug.booleanValue() : false;
            
            debugComment(debugComments, "Starting section", name);
            
            // Must use PageTag's key scheme. getOutputKey(null) and getOutputKey("leftNav")
            // address different entries.
            RenderingOutput output = (RenderingOutput) pageContext.getAttribute(PageTag.getOutputKey(mLocalName));
            if (output != null) {
                output(name, debugComments, output);
            } else if (debug == null) {
                // No page tag anywhere in the page.
                String logMessage = "Output tag used without a page tag"
                        + " (section: " + name
                        + "; uri: " + ((HttpServletRequest) pageContext.getRequest()).getRequestURI() + ")";
                mLogger.error(logMessage);
            } else if (mLocalName != null) {
                // A page tag ran, but no output was stored under this localName.
                String logMessage = "No output found for page with localName=\"" + mLocalName
                                  + "\"; check the logs for an error and double check that localName is correct on your JSP tags."
                                  + "  uri: " + ((HttpServletRequest) pageContext.getRequest()).getRequestURI();
                mLogger.error(logMessage);
                debugComment(debugComments, logMessage, name);
            } else {
                // A page tag ran without a localName but stored no output. That happens when src
                // did not match the expected path or when rendering threw.
                debugComment(debugComments, "Page tag failed to render; can't output section", name);
            }
    
            debugComment(debugComments, "Finished section", name);
            return super.doStartTag();
        } catch (Exception e) {
            // Every failure, including an IOException while printing, becomes a JspException. The
            // JSP stops here rather than skipping the section.
            throw new JspException("Error outputting section: " + name, e);
        }
    }

    protected void debugComment(boolean debugComments, String event) throws IOException {
        debugComment(debugComments, event, null);
    }
    
    protected void debugComment(boolean debugComments, String event, String name) throws IOException {
        if (debugComments) {
            // For example, event "Starting section" with name "body" prints "<!-- Starting
            // section: body -->". A null name drops the colon.
            String message = (name == null) ? "<!-- " + event+ " -->" : "<!-- " + event+ ": " + name + " -->"; 
            pageContext.getOut().print(message);
        }
    }
    
    /**
     * Prints the section text unescaped. Missing optional sections stay silent unless debug
     * logging is enabled.
     */
    protected void output(String name, boolean debugComments, RenderingOutput output) throws IOException {
        RenderingOutputSection section = output.getSection(name);
        if (section.isAvailable()) {
            pageContext.getOut().print(section.getText());
        } else if (mRequired || mLogger.isDebugEnabled()) {
            String logMessage = "Section missing or not parsed correctly (section: " + name
                    + "; page: " + output.getPageName() 
                    + "; site: " + output.getSiteName()
                    + "; uri: " + ((HttpServletRequest) pageContext.getRequest()).getRequestURI() + ")";
            if (mRequired) {
                mLogger.error(logMessage);
            } else {
                mLogger.debug(logMessage);
            }
            // Written only when debug comments are on, so the same message also appears in the
            // page source.
            debugComment(debugComments, logMessage);
        }
    }
}
