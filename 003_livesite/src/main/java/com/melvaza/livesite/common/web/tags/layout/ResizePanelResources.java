package com.melvaza.livesite.common.web.tags.layout;

import com.melvaza.livesite.common.web.tags.MessageResourceTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * This class handles the custom tag
 * <code>&lt;layout:resizePanelResources&gt;</code>
 * <p>
 * This tag writes the resources include needed by the resize panels.
 */
public class ResizePanelResources extends MessageResourceTag {
    private static final long serialVersionUID = 1L;

    /** Prefix for logging */
    protected static final String   EXCEPTION_PREFIX  = "Error in ResizePanelResources -- ";

    /** Location of the CSS / JS include */
    protected static final String   JSP_RESOURCES = "/livesite/includes/tlds/layout/resize-panels/resource-include.jsp";

    /** Called at the start tag */
    public int doStartTag() {

        int iRet = SKIP_BODY;

        // Writes the CSS and JS include at the start tag; a failed include or write is logged and
        // the page goes on without it. The body is never evaluated.
        try {
            JspWriter out = super.pageContext.getOut();
            out.print(getJspInclude(ResizePanelResources.JSP_RESOURCES));
        }
        catch (IOException ioe) {
            mLogger.error(ResizePanelResources.EXCEPTION_PREFIX + ioe);
        }
        catch (JspException jsp) {
            mLogger.error(ResizePanelResources.EXCEPTION_PREFIX + jsp);
        }

        return( iRet );
    }
}
