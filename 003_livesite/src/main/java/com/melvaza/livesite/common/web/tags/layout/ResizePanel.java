package com.melvaza.livesite.common.web.tags.layout;

import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class handles the custom tag
 * <code>&lt;layout:resizePanel&gt;</code>
 */
public class ResizePanel extends BodyTagSupport {
    private static final long serialVersionUID = 1L;

    /** The CSS class associated with this panel */
    protected String   mStyleClass  = "";

    /** Whether or not to use scrollbars [default=true] */
    protected boolean  mScrollbars  =  true;

    /** The size of the panel in pixels */
    protected int      mSize        =   0;

    /** Sets the size of the panel */
    public void setSize(int size) {
        mSize = size;
    }

    /** Sets whether or not to use scrollbars */
    public void setScrollbars(boolean scrollbars) {
        mScrollbars = scrollbars;
    }

    /** Sets the style class to use */
    public void setStyleClass(String styleClass) {
        mStyleClass   = styleClass;
    }

    /** Called before end tag */
    public int doAfterBody() {

        int iRet;

        // The trimmed body becomes the panel content; nothing is written here, the enclosing group
        // renders both panels.
        String panelHtml = getBodyContent().getString().trim();

        // Must be nested in a resizePanelGroup: with no such ancestor, findAncestorWithClass
        // returns null and addPanel throws NullPointerException.
        ResizePanelGroup panelGroup = (ResizePanelGroup)findAncestorWithClass(this, ResizePanelGroup.class);

        ResizePanelData panelData = new ResizePanelData();
        panelData.setStyleClass(mStyleClass);
        panelData.setSize(mSize);
        panelData.setScrollbars(mScrollbars);
        panelData.setContent(panelHtml);

        panelGroup.addPanel(panelData);

        iRet = SKIP_BODY;

        return( iRet );
    }
}
