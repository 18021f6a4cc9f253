/*
 * Turns a PageLayoutConfigInfo's ids into the page type and layout objects registered by
 * PageType.init and Layout.init. It also loads the fixed layout canvas when the layout is the
 * fixed one. The other constructors and setters assign the objects directly.
 */
package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasLoader;

public class PageLayoutConfig {

    private PageType mPageType;

    private Layout mLayout;

    private FixedLayoutCanvas mFixedLayoutCanvas;

    /**
     * Constructor for PageLayoutConfig.
     */
    public PageLayoutConfig() {
    }

    /**
     * Constructor for PageLayoutConfig.
     * 
     * @param info
     */
    public PageLayoutConfig(PageLayoutConfigInfo info, FixedLayoutCanvasLoader fxLoader) {
        super();

        // The lookup uses the exact id, so an info that still holds the DEFAULT sentinel is looked
        // up as that literal string. An unknown or null id throws.
        mPageType = PageType.getPageType(info.getPageTypeId());
        if (mPageType == null) {
            throw new RuntimeException("Unknown PageType [" + info.getPageTypeId() + "]");
        }

        // The layout comes from the global registry, not from the page type's allowed layouts.
        // Nothing here checks that the page type permits it.
        mLayout = Layout.getLayout(info.getLayoutId());
        if (mLayout == null) {
            throw new RuntimeException("Unknown LayOut [" + info.getLayoutId() + "]");
        }

        // fxLoader is used only for the fixed layout; for other layouts the canvas stays null.
        if (mLayout.isFixedLayout()) {
            mFixedLayoutCanvas = fxLoader.getFixedLayoutCanvas(info.getFixedLayoutCanvasPath());
        }
    }

    /**
     * The canvas is left null.
     */
    public PageLayoutConfig(PageType pageType, Layout layout) {
        super();
        mPageType = pageType;
        mLayout = layout;
    }

    public PageLayoutConfig(PageType pageType, Layout layout, FixedLayoutCanvas fixedLayoutCanvas) {
        super();
        mPageType = pageType;
        mLayout = layout;
        mFixedLayoutCanvas = fixedLayoutCanvas;
    }

    public PageType getPageType() {
        return mPageType;
    }

    /**
     * Sets the pageType.
     * 
     * @param pageType The pageType to set
     */
    public void setPageType(PageType pageType) {
        mPageType = pageType;
    }

    public Layout getLayout() {
        return mLayout;
    }

    /**
     * Sets the layout.
     * 
     * @param layout The layout to set
     */
    public void setLayout(Layout layout) {
        mLayout = layout;
    }

    /**
     * Returns the fixedLayoutCanvas.
     * 
     * @return FixedLayoutCanvas
     */
    public FixedLayoutCanvas getFixedLayoutCanvas() {
        return mFixedLayoutCanvas;
    }

    /**
     * Sets the fixedLayoutCanvas.
     * 
     * @param fixedLayoutCanvas The fixedLayoutCanvas to set
     */
    public void setFixedLayoutCanvas(FixedLayoutCanvas fixedLayoutCanvas) {
        mFixedLayoutCanvas = fixedLayoutCanvas;
    }

}
