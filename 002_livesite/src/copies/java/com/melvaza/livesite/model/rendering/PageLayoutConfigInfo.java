/*
 * Holds the page type id, layout id and fixed layout canvas path chosen for a site or a page.
 * Either id may hold the DEFAULT sentinel, meaning it is inherited. calcLayoutConfigInfo resolves
 * those sentinels by copying the site's values into a page's info.
 */
package com.melvaza.livesite.model.rendering;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class PageLayoutConfigInfo implements Serializable {
    
    /**
     * This sentinel is stored in place of a real id to mean "use the site's value". It is tested
     * by isDefaultPageType and isDefaultLayout.
     */
    public static final String DEFAULT = "-ls-pt-lo-def-";
    private String mPageTypeId;
    private String mLayoutId;
    private String mFixedLayoutCanvasPath;
    static final long serialVersionUID = 6234098712460987344L;

    /**
     * All fields stay null, so both isDefault checks return false.
     */
    public PageLayoutConfigInfo() {
        super();
    }

    /**
     * Constructor for PageLayoutConfigInfo.
     *  
     */
    public PageLayoutConfigInfo(boolean useSiteDefaultIds) {
        super();
        // With false, both ids stay null rather than inheriting.
        if(useSiteDefaultIds){
            mPageTypeId = DEFAULT;
            mLayoutId = DEFAULT;  
        }
    }

    /**
     * This copies all three fields, including the canvas path.
     */
    public PageLayoutConfigInfo(PageLayoutConfigInfo pageLayoutConfigInfo) {
        super();
        mPageTypeId = pageLayoutConfigInfo.mPageTypeId;
        mLayoutId = pageLayoutConfigInfo.mLayoutId;
        mFixedLayoutCanvasPath = pageLayoutConfigInfo.mFixedLayoutCanvasPath;
    }

    /**
     * The canvas path stays null.
     */
    public PageLayoutConfigInfo(String pageTypeId, String layoutId) {
        super();
        mPageTypeId = pageTypeId;
        mLayoutId = layoutId;
    }

    /**
     * Constructor for PageLayoutConfigInfo.
     * @param pageTypeId
     * @param layoutId
     */
    public PageLayoutConfigInfo(String pageTypeId, String layoutId, String fixedLayoutCanvasPath) {
        super();
        mPageTypeId = pageTypeId;
        mLayoutId = layoutId;
        mFixedLayoutCanvasPath = fixedLayoutCanvasPath;
    }

    public String getPageTypeId() {
        return mPageTypeId;
    }

    /**
     * Sets the pageTypeId.
     * 
     * @param pageTypeId The pageTypeId to set
     */
    public void setPageTypeId(String pageTypeId) {
        mPageTypeId = pageTypeId;
    }
    public boolean isDefaultPageType(){
        return DEFAULT.equals(mPageTypeId);
    }
    
    public String getLayoutId() {
        return mLayoutId;
    }

    /**
     * Sets the layoutId.
     * 
     * @param layoutId The layoutId to set
     */
    public void setLayoutId(String layoutId) {
        mLayoutId = layoutId;
    }
    
    public boolean isDefaultLayout(){
        return DEFAULT.equals(mLayoutId);
    }
    
    /**
     * This tests against Layout.FIXED, not the sentinel, so a layout still set to DEFAULT is not
     * reported as fixed.
     */
    public boolean isFixedLayoutId(){
        return Layout.FIXED.equals(mLayoutId);
    }

    /**
     * Returns the fixedLayoutCanvasPath.
     * @return String
     */
    public String getFixedLayoutCanvasPath() {
        return mFixedLayoutCanvasPath;
    }

    /**
     * Sets the fixedLayoutCanvasPath.
     * @param fixedLayoutCanvasId The fixedLayoutCanvasPath to set
     */
    public void setFixedLayoutCanvasPath(String fixedLayoutCanvasId) {
        mFixedLayoutCanvasPath = fixedLayoutCanvasId;
    }
    
    /**
     * Only pageInfo is changed. Example: site (xhtml11, fixed-layout, /c/a) and page (DEFAULT,
     * DEFAULT, /x) give the page (xhtml11, fixed-layout, /c/a). If the site itself holds DEFAULT,
     * the page keeps the sentinel.
     */
    public static void calcLayoutConfigInfo(PageLayoutConfigInfo siteInfo, PageLayoutConfigInfo pageInfo){
     
        // the pageInfo will always be updated with the siteInfo unless it really needs to be specific to the page
        if(pageInfo.isDefaultPageType()){
            pageInfo.setPageTypeId(siteInfo.getPageTypeId());
        }
        
        if(pageInfo.isDefaultLayout()){
            pageInfo.setLayoutId(siteInfo.getLayoutId());
            // The canvas path is inherited only together with the layout; a page with its own
            // layout keeps its own path, even if that path is null.
            pageInfo.setFixedLayoutCanvasPath(siteInfo.getFixedLayoutCanvasPath());
        }
    }
    
    public String toString(){
        return new ToStringBuilder(this)
        .append("mPageTypeId", mPageTypeId)
        .append("mLayoutId", mLayoutId)
        .append("mFixedLayoutCanvasPath", mFixedLayoutCanvasPath)
        .toString();
    }

}
