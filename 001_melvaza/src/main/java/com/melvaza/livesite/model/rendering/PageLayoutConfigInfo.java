package com.melvaza.livesite.model.rendering;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.Element;

public class PageLayoutConfigInfo implements Serializable {
    
    /**
     * Id marking that the page type or layout is taken from the container defaults
     */
    public static final String DEFAULT = "-ls-pt-lo-def-";
    
    private String mPageTypeId;
    private String mLayoutId;
    
    /**
     * A Boolean, so null means not configured, as distinct from false.
     */
    private Boolean mIncludeUIFramework;
    private String mFixedLayoutCanvasPath;
    
    private String mEmbeddedGridLayout;
    
    static final long serialVersionUID = 6234098712460987344L;

    public PageLayoutConfigInfo() {
    }
    
    
    /**
     * Constructor to initialize pageType and Layout to default when no defaults are found in the datastore
     * @param useSiteDefaultIds
     */
    public PageLayoutConfigInfo( boolean useSiteDefaultIds) {
        // With false, every field stays null, including mIncludeUIFramework.
        if( useSiteDefaultIds ) {
            mPageTypeId = DEFAULT;
            mLayoutId = DEFAULT;
            mIncludeUIFramework = false;
        }
    }
    
    /**
     * Performs a deep copy
     * 
     * @param pageLayoutConfigInfo
     */
    public PageLayoutConfigInfo( PageLayoutConfigInfo pageLayoutConfigInfo) {
        // Every field is a String or a Boolean, so copying the references gives an independent
        // copy.
        mPageTypeId = pageLayoutConfigInfo.mPageTypeId;
        mLayoutId = pageLayoutConfigInfo.mLayoutId;
        mFixedLayoutCanvasPath = pageLayoutConfigInfo.mFixedLayoutCanvasPath;
        mEmbeddedGridLayout = pageLayoutConfigInfo.mEmbeddedGridLayout;
        mIncludeUIFramework = pageLayoutConfigInfo.mIncludeUIFramework;
    }
    
    public PageLayoutConfigInfo( String pageTypeId, String layoutId) {
        mPageTypeId = pageTypeId;
        mLayoutId = layoutId;
    }
    
    public PageLayoutConfigInfo( String pageTypeId, String layoutId, String canvasPath, Element embeddedLayout) {
        mPageTypeId = pageTypeId;
        mLayoutId = layoutId;
        mFixedLayoutCanvasPath = canvasPath;
        // A missing embedded layout element leaves mEmbeddedGridLayout null.
        if( null != embeddedLayout)
        mEmbeddedGridLayout = embeddedLayout.getText();
    }

    //constructor - accepting UI Framework element as an optional
    public PageLayoutConfigInfo( String pageTypeId, String layoutId, String canvasPath, 
            Element embeddedLayout, Element includeUIFramework) {
        mPageTypeId = pageTypeId;
        mLayoutId = layoutId;
        mFixedLayoutCanvasPath = canvasPath;
        if( null != embeddedLayout)
            mEmbeddedGridLayout = embeddedLayout.getText();
        if(null != includeUIFramework) {
            // Case-insensitive: only text equal to "true" gives true, and any other text,
            // including empty, gives false.
            this.mIncludeUIFramework = (includeUIFramework.getText().toLowerCase().equals("true")) ? true : false;
        }
    }
    
    
    public String getPageTypeId() {
        return mPageTypeId;
    }

    public void setPageTypeId( String pageTypeId) {
        mPageTypeId = pageTypeId;
    }
    
    public boolean isDefaultPageType() {
        return DEFAULT.equals(mPageTypeId);
    }
    
    public String getLayoutId() {
        return mLayoutId;
    }
    
    public void setLayoutId( String layoutId) {
        mLayoutId = layoutId;
    }
    
    public boolean isDefaultLayout() {
        return DEFAULT.equals(mLayoutId);
    }
    
    public boolean isFixedLayoutId() {
        return Layout.FIXED.equals( mLayoutId);
    }
    
    public boolean isEmbeddedGridLayout() {
        // Uses the same prefix rule as Layout.isEmbeddedGridLayout.
        return ((null != mLayoutId) && (mLayoutId.startsWith( Layout.EMBEDDED)));
    }
    
    public String getFixedLayoutCanvasPath() {
        return mFixedLayoutCanvasPath;
    }
    
    public void setFixedLayoutCanvasPath( String canvasPath) {
        mFixedLayoutCanvasPath = canvasPath;
    }
    
    public void setEmbeddedGridLayout(String embeddedGridLayout) {
        mEmbeddedGridLayout = embeddedGridLayout;
    }
    public void setIncludeUIFramework(Boolean includeUIFramework) {
        mIncludeUIFramework = includeUIFramework;
    }
    public String getEmbeddedGridLayout() {
        return mEmbeddedGridLayout;
    }
    
    public Boolean getIncludeUIFramework() {
        return mIncludeUIFramework;
    }
    
    /**
     * If the current page's layout and page type ids are pointing to the defaults then these 
     * will point to the associated values from the associated container.
     * @param siteInfo the site instance 
     * @param pageInfo the page instance
     */
    public static void calcLayoutConfigInfo( PageLayoutConfigInfo siteInfo, PageLayoutConfigInfo pageInfo) {
    	
        // Updates pageInfo in place. Page type and layout are resolved separately, so a page can
        // inherit one and keep its own other. If the site value is itself DEFAULT, the page stays
        // DEFAULT. mIncludeUIFramework is never inherited.
        if( pageInfo.isDefaultPageType()) {
           // If no container page type provided, this is ok, just means fields will be blank
           pageInfo.setPageTypeId( siteInfo.getPageTypeId());
        }
        
        // if default layout pointer, assign it to the container layout pointers
        if( pageInfo.isDefaultLayout()) {
            pageInfo.setLayoutId( siteInfo.getLayoutId());
            // The canvas path is copied even when it is null, replacing the page's own value.
            pageInfo.setFixedLayoutCanvasPath( siteInfo.getFixedLayoutCanvasPath());
            // The embedded grid layout is copied only when the site has one; otherwise the page
            // keeps its own.
            if( null != siteInfo.getEmbeddedGridLayout()) {
                pageInfo.setEmbeddedGridLayout( siteInfo.getEmbeddedGridLayout());
            }
        }
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
      return new ToStringBuilder(this).append("mPageTypeId", mPageTypeId).append("mLayoutId", mLayoutId).append("mFixedLayoutCanvasPath", mFixedLayoutCanvasPath).append("mEmbeddedGridLayout", mEmbeddedGridLayout).toString();
    }
    
}
