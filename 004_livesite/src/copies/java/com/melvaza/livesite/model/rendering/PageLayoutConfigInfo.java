package com.melvaza.livesite.model.rendering;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.Element;

/**
 * PageLayoutConfigInfo holds information for the page type and layout configuration of a site or page.
 *
 */
public class PageLayoutConfigInfo implements Serializable {
   /*
    * This value is used to indicate that a site's default value for a
    * layout or page type id should be used for a page.
    */
   public static final String DEFAULT = "-ls-pt-lo-def-";   
   
   private String mPageTypeId;
   private String mLayoutId;
   private String mFixedLayoutCanvasPath;
   private String mEmbeddedGridLayout;

   static final long serialVersionUID = 6234098712460987344L;

   /**
    * Default constructor
    */
   public PageLayoutConfigInfo() {
      // does nothing
   }
   
   /**
    * Constructs a PageLayoutConfigInfo with default ids set if the useSiteDefaultIds switch is true.  
    * If the useSiteDefaultIds switch is false all page layout properties are initialized to null.
    * @param useSiteDefaultIds
    */
   public PageLayoutConfigInfo(boolean useSiteDefaultIds) {
      // With false, both ids stay null. That differs from DEFAULT, because calcLayoutConfigInfo
      // only replaces DEFAULT values.
      if (useSiteDefaultIds) {
         this.mPageTypeId = DEFAULT;
         this.mLayoutId   = DEFAULT;
      }
   }

   /**
    * Copy constructor
    */
   public PageLayoutConfigInfo(PageLayoutConfigInfo pageLayoutConfigInfo) {
      this.mPageTypeId        = pageLayoutConfigInfo.mPageTypeId;
      this.mLayoutId    = pageLayoutConfigInfo.mLayoutId;
      this.mFixedLayoutCanvasPath = pageLayoutConfigInfo.mFixedLayoutCanvasPath;
      this.mEmbeddedGridLayout = pageLayoutConfigInfo.mEmbeddedGridLayout;
   }
   
   /**
    * Constructs a page layout config info with the pageType id and the layout id.
    * @param pageTypeId pageTypeId
    * @param layoutId layoutId
    */
   public PageLayoutConfigInfo(String pageTypeId, String layoutId) {
      this.mPageTypeId = pageTypeId;
      this.mLayoutId = layoutId;
   }
   
   /**
    * Constructs a page layout config info with the pageType id, layout id, canvas path, and embedded grid layout.
    * @param pageTypeId pageTypeId
    * @param layoutId layoutId
    * @param canvasPath  canvasPath 
    * @param embeddedLayout embeddedLayout
    */
   public PageLayoutConfigInfo(String pageTypeId, String layoutId, String canvasPath, Element embeddedLayout) {
      this.mPageTypeId = pageTypeId;
      this.mLayoutId = layoutId;
      this.mFixedLayoutCanvasPath = canvasPath;
      if (null != embeddedLayout) {
         // Only the element's text content is kept, not the element itself.
         this.mEmbeddedGridLayout = embeddedLayout.getText();
      }
   }

   public String getPageTypeId() {
      return mPageTypeId;
   }

   public void setPageTypeId(String pageTypeId) {
      this.mPageTypeId = pageTypeId;
   }

   public boolean isDefaultPageType()
   {
   	return DEFAULT.equals(mPageTypeId);
   }

   public String getLayoutId() {
      return mLayoutId;
   }

   public void setLayoutId(String layoutId) {
      this.mLayoutId = layoutId;
   }

   public boolean isDefaultLayout()
   {
   	return DEFAULT.equals(mLayoutId);
   }
   
   public boolean isFixedLayoutId() {
     return Layout.FIXED.equals(mLayoutId);
   }
   
   public boolean isEmbeddedGridLayout() {
   	 // This is a prefix match, as in Layout.isEmbeddedGridLayout. A null layout id is never
   	 // embedded.
   	 return ((null != mLayoutId) && mLayoutId.startsWith(Layout.EMBEDDED));
   }
   
   public String getFixedLayoutCanvasPath()
   {
   	return mFixedLayoutCanvasPath;
   }
   
   public void setFixedLayoutCanvasPath(String canvasPath)
   {
   	mFixedLayoutCanvasPath = canvasPath;
   }
   
   public void setEmbeddedGridLayout(String embeddedGridLayout)
   {
      this.mEmbeddedGridLayout = embeddedGridLayout;
   }
   
   public String getEmbeddedGridLayout() {
      return mEmbeddedGridLayout;
   }

   /**
    * Merges the site information, overriding the page information if values 
    * for config information are default values.  The PageLayoutConfigInfo for 
    * page are updated as necessary to be able to construct the final page.
    * @param site
    * @param page
    */
   public static void calcLayoutConfigInfo(PageLayoutConfigInfo site, 
                                           PageLayoutConfigInfo page) {
      // Page type and layout are resolved independently, so a page may keep its own page type and
      // take the site's layout, or the reverse. Non-default page values are never changed. If the
      // site itself holds DEFAULT, the page receives DEFAULT.
      if (page.isDefaultPageType()) {
         page.setPageTypeId(site.getPageTypeId());
      }
      if (page.isDefaultLayout()) {
         page.setLayoutId(site.getLayoutId());
      	// The canvas path is copied even when the site's path is null, which clears any value the
      	// page had.
      	page.setFixedLayoutCanvasPath(site.getFixedLayoutCanvasPath());
      	// The embedded grid layout is copied only when the site has one. Otherwise the page keeps
      	// its own value.
      	if (null != site.getEmbeddedGridLayout()) {
      		page.setEmbeddedGridLayout(site.getEmbeddedGridLayout());
      	}
      }     
   }

   public String toString() {
       ToStringBuilder tsb = new ToStringBuilder(this);
       tsb.append("mPageTypeId", mPageTypeId);
       tsb.append("mLayoutId", mLayoutId);
       tsb.append("mFixedLayoutCanvasPath", mFixedLayoutCanvasPath);
       tsb.append("mEmbeddedGridLayout", mEmbeddedGridLayout);
       
       return tsb.toString();    	
   }
}
