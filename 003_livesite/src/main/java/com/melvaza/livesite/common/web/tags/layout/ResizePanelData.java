package com.melvaza.livesite.common.web.tags.layout;

/**
 * Holds the data of a single panel collected by the custom tag
 * <code>&lt;layout:resizePanel&gt;</code>
 */
public class ResizePanelData {
    /**
     * Defaults are empty strings and size 0. ResizePanelGroup.addPanel overrides the size: at
     * least 200 for the first panel, always 0 for the second.
     */
    protected String  mStyleClass = "";
    protected int     mSize       =  0;
    protected String  mContent    = "";

    /** Flag to tell if the panel should have scrollbars */
    protected boolean mScrollbars = true;

    /** Content inside the tag **/
    public String getContent() {
        return mContent;
    }
    public void setContent(String content) {
        mContent = content;
    }

    /** Size of the panel */
    public int getSize() {
        return mSize;
    }
    public void setSize(int size) {
        mSize = size;
    }

    /** Style class to use */
    public String getStyleClass() {
        return mStyleClass;
    }
    public void setStyleClass(String styleClass) {
        mStyleClass = styleClass;
    }

    /** Sets whether or not to use scrollbars as a boolean value [default=true] */
    public void setScrollbars(boolean scrollbars) {
        mScrollbars = scrollbars;
    }

    /** Returns whether or not to use scrollbars [default=true] */
    public boolean getScrollbars() {
        return mScrollbars;
    }

    /** Used for debugging */
    public String toString() {
        // The content is printed in full, right after Object's identity string with no separator,
        // so output can be long.
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mStyleClass [").append(mStyleClass).append("]\n");
        buff.append("mSize [").append(mSize).append("]\n");
        buff.append("mContent [").append(mContent).append("]\n");
        buff.append("mScrollbars [").append(mScrollbars).append("]\n");
        return buff.toString();
    }
}
