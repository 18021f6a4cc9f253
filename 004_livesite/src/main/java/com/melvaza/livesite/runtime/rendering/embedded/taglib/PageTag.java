package com.melvaza.livesite.runtime.rendering.embedded.taglib;

import com.melvaza.livesite.runtime.rendering.embedded.EmbeddedRenderer;
import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renders a LiveSite page given a source path.  Subsequent tags (ls:body, etc.) use the LiveSite page content
 * that is determined by the source path.
 * <h3>Tag Parameters:</h3>
 * <ul>
 *   <li>src (REQUIRED) - The source path for the page.  Must be in the format
 *                        &quot;sites/SITE_NAME/PAGE_NAME.page&quot;.</li>
 *   <li>debugComments (OPTIONAL) - If true prints debugging information to the page as HTML comments, including
 *                                  any error messages that occurred while rendering the page.  You can view these
 *                                  comments by viewing the source in your browser.</li>
 *   <li>localName (OPTIONAL) - An optional name for this page which allows subsequent tags to render a page other than
 *                              the last one rendered.  Needed when a JSP contains more than one page tag.</li>
 * </ul>
 * 
 * <h3>Examples:</h3>
 * 
 * <pre>&lt;ls:page src='sites/ExampleSite/InfoViewer_INFO_VIEWER.page'/&gt;</pre>
 * 
 * <pre>&lt;ls:page src='sites/ExampleSite/InfoViewer_INFO_VIEWER.page'
 *          debugComments="true"
 *          localName="leftNav"/&gt;</pre>
 */
public class PageTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    protected final Log mLogger = LogFactory.getLog(getClass().getName());
    
    /**
     * Output key for the unnamed page tag. Named tags append the localName in brackets.
     */
    protected static final String OUTPUT_KEY = PageTag.class.getName() + ".output";
    /**
     * Holds the Boolean debug flag in page scope. OutputTag reads it to tell whether any page tag
     * ran.
     */
    public static final String DEBUG_KEY = PageTag.class.getName() + ".debug";
    
    /**
     * matches() must cover the whole src. For example,
     * "sites/ExampleSite/InfoViewer_INFO_VIEWER.page" gives site "ExampleSite" and page
     * "InfoViewer_INFO_VIEWER". The site may not contain a slash, but the page name may.
     */
    protected static final Pattern SRC_PATTERN = Pattern.compile("sites/([^/]+)/(.+)\\.page");
    
    protected String mSrc;
    protected boolean mDebugComments = false;
    protected String mLocalName = null;

    /**
     * For example, localName "leftNav" gives OUTPUT_KEY + "[leftNav]", and null gives OUTPUT_KEY
     * itself.
     */
    protected static String getOutputKey(String localName) {
        if (localName == null) {
            return OUTPUT_KEY;
        }
        return OUTPUT_KEY + "[" + localName + "]";
    }
    
    public String getSrc() {
        return mSrc;
    }

    public void setSrc(String src) {
        this.mSrc = src;
    }

    public boolean isDebugComments() {
        return mDebugComments;
    }

    public void setDebugComments(boolean debugComments) {
        this.mDebugComments = debugComments;
    }
    
    public String getLocalName() {
        return mLocalName;
    }

    public void setLocalName(String localName) {
        mLocalName = localName;
    }

    public int doStartTag() throws JspException {
        try {
            // The first page tag on the page fixes the debug setting. Later tags with a different
            // value are forced to the first value, so comment output stays consistent within one
            // page.
            Boolean previousDebug = (Boolean) pageContext.getAttribute(DEBUG_KEY);
            if (previousDebug != null) {
                if (mDebugComments != previousDebug.booleanValue()) {
                    mLogger.warn("Multiple conflicting debugComments applied to ls:page tags.  Using initial value: "
                            + previousDebug.booleanValue());
                    mDebugComments = previousDebug.booleanValue();
                }
            }
            pageContext.setAttribute(DEBUG_KEY, mDebugComments);
    
            if (mDebugComments) {
                pageContext.getOut().print("<!-- LiveSite Page:  " + mSrc + " -->");
            }
            // A non-null previousDebug means an earlier page tag already ran on this page, so this
            // is the second or a later one.
            if (previousDebug != null) {
                if (mLocalName == null) {
                    mLogger.warn("Multiple ls:page tags found.  Missing local name for src=\"" + mSrc + "\"");
                    if (mDebugComments) {
                        pageContext.getOut().print("<!-- Multiple ls:page tags found.  "
                                + "Please assign each one a localName. -->");
                    }
                }
                // Look for a tag without a name.
                Object defaultOutput = pageContext.getAttribute(getOutputKey(null));
                if (defaultOutput != null) {
                    mLogger.warn("Multiple ls:page tags found.  Missing local name for the first ls:page tag.");
                    if (mDebugComments) {
                        pageContext.getOut().print("<!-- Multiple ls:page tags found.  "
                                + "Please assign each one a localName. -->");
                    }
                }
            }
            
            // A null src makes matcher() throw, which ends in the generic catch below.
            Matcher m = SRC_PATTERN.matcher(mSrc);
            if (m.matches()) {
                String siteName = m.group(1);
                String pageName = m.group(2);
                
                EmbeddedRenderer renderer = new EmbeddedRenderer((HttpServletRequest) pageContext.getRequest(),
                        (HttpServletResponse) pageContext.getResponse(), "embedded.rendering.RenderingConfig");
                RenderingOutput output = renderer.render(siteName, pageName);
                // Output is stored only when rendering succeeds. Output tags find nothing under
                // this key when the path is invalid or rendering throws.
                pageContext.setAttribute(getOutputKey(mLocalName), output);
                if (mDebugComments) {
                    pageContext.getOut().println("<!-- Rendered page: " + pageName + "; site: " + siteName + " -->");
                }
            } else if (mDebugComments) {
                pageContext.getOut().println("<!-- Invalid page path. -->");
            }
            return super.doStartTag();
        } catch (IOException e) {
            throw new JspException("Error rendering LiveSite page tag for src: " + mSrc, e);
        } catch (Exception e) {
            try {
                mLogger.error("Error in LiveSite rendering for src: " + mSrc, e);
                // This comment is printed even when debugComments is off. The stack trace is added
                // only when it is on.
                pageContext.getOut().print("<!-- Error in LiveSite rendering for src:  " + mSrc + " -->");
                if (mDebugComments) {
                    pageContext.getOut().println("<!--");
                    e.printStackTrace(new PrintWriter(pageContext.getOut()));
                    pageContext.getOut().println("-->");
                }
                return super.doStartTag();
            } catch (IOException ie) {
                throw new JspException("Error rendering LiveSite page tag for: " + mSrc, ie);
            }
        }
    }
}
