package com.melvaza.livesite.common.web.tags.layout;

import com.melvaza.livesite.common.web.tags.MessageResourceTag;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This class handles the custom tag
 * <code>&lt;layout:resizePanelGroup&gt;</code>
 * <p>
 * This tag is meant to display 2 panels with a handle between them to allow the size of the panels to be changed. 
 */
public class ResizePanelGroup extends MessageResourceTag {
    private static final long serialVersionUID = 1L;

    /** Prefix for logging */
    protected static final String   EXCEPTION_PREFIX  = "Error in ResizePanelGroup -- ";

    /** Default size of the panel */
    protected static final int      DEFAULT_PANEL_SIZE  = 200;

    /** Minimum size of the panel */
    protected static final int      MINIMUM_PANEL_SIZE  = 100;

    /** Horizontal orientation string */
    protected static final String   ORIENTATAION_HORIZONTAL = "horizontal";

    /** Vertical orientation string */
    protected static final String   ORIENTATAION_VERTICAL   = "vertical";

    /** Location of the horizontal panel jsp */
    protected static final String   JSP_HORIZONTAL_PANELS = "/livesite/includes/tlds/layout/resize-panels/resize-panel-horizontal-layout.jsp";

    /** Location of the vertical panel jsp */
    protected static final String   JSP_VERTICAL_PANELS   = "/livesite/includes/tlds/layout/resize-panels/resize-panel-vertical-layout.jsp";

    /** Sets the style class of the group */
    protected String mStyleClass = "";

    /** Sets the orientation of the panel */
    protected String mOrientation = "";

    /** The two panels of the group */
    protected ResizePanelData[] mPanels = new ResizePanelData[2];

    /** Adds the ResizeData to the list of panels */
    protected void addPanel(ResizePanelData data) {
        // The first panel's size is raised to at least DEFAULT_PANEL_SIZE, so 150 becomes 200 and
        // 350 stays 350. The second always gets 0 whatever was requested. A third or later panel
        // is logged and dropped.
        if (mPanels[0] == null) {
            data.setSize(Math.max(data.getSize(), DEFAULT_PANEL_SIZE));
            mPanels[0] = data;
        }
        else if (mPanels[1] == null) {
            data.setSize(0);
            mPanels[1] = data;
        }
        else {
            mLogger.error(EXCEPTION_PREFIX + "only 2 panels allowed");
        }
    }

    /** Sets the orientation of the panel */
    public void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    /** Sets the style class to use */
    public void setStyleClass(String styleClass) {
        mStyleClass   = styleClass;
    }

    /** Reset method */
    public void reset() {
        mStyleClass  = "";
        mOrientation = "";
        mPanels[0]   = null;
        mPanels[1]   = null;
    }

    /** Called before end tag */
    public int doAfterBody() throws JspException {

        int iRet = SKIP_BODY;

        // Set the data we need for the jsp to render 2 panels
        ServletRequest request = pageContext.getRequest();
        // These attributes must be set before getJspInclude so the included JSP can read them;
        // being request-scoped, they stay for the rest of the request until the next group
        // overwrites them.
        request.setAttribute("resizePanelGroupStyleClass", mStyleClass);
        request.setAttribute("resizePanelA",               mPanels[0] );
        request.setAttribute("resizePanelB",               mPanels[1] );

        String html = "";
        // Orientation must match exactly, case included; an empty or unknown value is logged and
        // an empty string is written.
        if (ResizePanelGroup.ORIENTATAION_HORIZONTAL.equals(mOrientation)) {
            html = getJspInclude(ResizePanelGroup.JSP_HORIZONTAL_PANELS);
        }
        else if (ResizePanelGroup.ORIENTATAION_VERTICAL.equals(mOrientation)) {
            html = getJspInclude(ResizePanelGroup.JSP_VERTICAL_PANELS);
        }
        else {
            mLogger.error(ResizePanelGroup.EXCEPTION_PREFIX + "Unknown orientation [" + mOrientation + "]");
        }

        // Render the html in the body content
        try {
            BodyContent body  =  getBodyContent();
            body.getEnclosingWriter().print(html);
        }
        catch (IOException ioe) {
            mLogger.error(ResizePanelGroup.EXCEPTION_PREFIX + ioe);
        }

        // Clears both slots so a reused handler instance accepts new panels; otherwise every panel
        // of the next group would be rejected.
        reset();

        return( iRet );
    }
}
