/*
 * Carries the settings edited on the page properties and save dialogs: the page and site paths,
 * grid and guide-line display options, the preferred-settings, privacy and close-after-update
 * flags, and a nested PageProperties. Each field has a plain getter and setter. getJsonConfig
 * builds a JsonConfig that lists, by path, which of these properties and which nested
 * PageProperties sub-properties are allowed, and attaches list helpers for the four list-valued
 * paths. reset puts the PageProperties, site path, grid, guide-line and preferred-settings values
 * back to their declared defaults.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonListHelper;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.runtime.controller.RuntimeController;

import javax.servlet.http.HttpServletRequest;

/**
 * Used in Page Properties pages and Save Dialog
 */
public class PagePropertiesForm extends BaseJsonForm {

   private static final long serialVersionUID         = 1L;
   private String            mVpath                   = "";
   private String            mSiteVpath               = "";
   /**
    * Grid size starts at 0 and the setter stores any long as given, with no range check here.
    */
   private long              mGridSize                = 0;
   private boolean           mShowGrid                = false;
   private boolean           mSnapComponentsToGrid    = false;
   private boolean           mShowResolutionGuideLines= false;
   private boolean           mSaveAsPreferredSettings = false;

   /**
    * Exposed through getIsPrivate and setIsPrivate, which match the isPrivate entry allowed in
    * getJsonConfig.
    */
   private boolean mIsPrivate = false;
   private boolean mCloseAfterUpdate = false;

  /**
   * @return whether we should close after update
   */
  public boolean getCloseAfterUpdate() {
    return mCloseAfterUpdate;
  }
  
  public void setCloseAfterUpdate( boolean closeAfterUpdate ){
    mCloseAfterUpdate = closeAfterUpdate;
  }


   public PageProperties getPageProperties() {
      return mPageProperties;
   }
   
   public void setPageProperties( PageProperties pageProperties ){
      mPageProperties = pageProperties;
   }
   
   /**
    * Although it is declared after its accessors, this field is set when the form is built, so a
    * new form holds an empty PageProperties rather than null.
    */
   private PageProperties mPageProperties = new PageProperties();
   
   public long getGridSize() {
      return mGridSize;
   }

   public void setGridSize( long newGridSize ) {
      mGridSize = newGridSize;
   }

   public boolean getShowGrid() {
      return mShowGrid;
   }

   public void setShowGrid ( boolean newShowGrid ) {
      mShowGrid = newShowGrid;
   }

   public boolean getSnapComponentsToGrid() {
      return mSnapComponentsToGrid;
   }

   public void setSnapComponentsToGrid( boolean newSnapComponentsToGrid ) {
      mSnapComponentsToGrid = newSnapComponentsToGrid;
   }

   public boolean getShowResolutionGuideLines() {
      return mShowResolutionGuideLines;
   }

   public void setShowResolutionGuideLines( boolean newShowResolutionGuideLines ) {
      mShowResolutionGuideLines = newShowResolutionGuideLines;
   }
   /**
   * @return true if user wants to save current page information
   * for all future pages (defaults to false)
   */
   public boolean getSaveAsPreferredSettings() {
      return mSaveAsPreferredSettings;
   }

   /**
    * Set whether user wants to save current page information
    * for all future pages (defaults to false)
    * @param newSaveAsPreferredSettings - boolean
    */
   public void setSaveAsPreferredSettings( boolean newSaveAsPreferredSettings ) {
      mSaveAsPreferredSettings = newSaveAsPreferredSettings;
   }


   /**
    * @return path of page being operated on
    */
   public String getVpath() {
      return mVpath;
   }

   /**
    * Sets the vpath of the page
    *
    * @param vpath
    */
   public void setVpath( String vpath ) {
      mVpath = vpath;
   }

   /**
    * @return the mSiteVpath
    */
   public String getSiteVpath() {
      return mSiteVpath;
   }

   /**
    * Set the site vpath
    * @param vpath
    */
   public void setSiteVpath( String vpath ){
      mSiteVpath = vpath;
   }

   /**
    * Return true if the current user doesn't want to share the new page they are editing
    * @return whether or not the new page is private
    */
   public boolean getIsPrivate() {
      return mIsPrivate;
   }

  /**
   * Sets if the new page is public or private
   * @param isPrivate
   */
  public void setIsPrivate(boolean isPrivate) {
    mIsPrivate = isPrivate;
  }

   /**
    * @param request
    */
   public void reset( HttpServletRequest request ) {
      super.reset( request );
      // A new PageProperties object replaces the old one instead of clearing it, so a reference
      // taken earlier through getPageProperties keeps its old values.
      mPageProperties            = new PageProperties();
      mSiteVpath                 = "";
      mGridSize                  = 0;
      mShowGrid                  = false;
      mSnapComponentsToGrid      = false;
      mShowResolutionGuideLines  = false;
      mSaveAsPreferredSettings   = false;
   }

   /**
    * Appends each field as "name [value]" on its own line after the base form's text;
    * mPageProperties is shown through its own toString.
    */
   public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append( super.toString() );
      buff.append( "mIsPrivate [" + mIsPrivate + "]\n" );
      buff.append( "mVpath [" + mVpath + "]\n" );
      buff.append( "mSiteVpath [" + mSiteVpath + "]\n" );
      buff.append( "mGridSize [" + mGridSize + "]\n" );
      buff.append( "mShowGrid [" + mShowGrid + "]\n" );
      buff.append( "mSnapComponentsToGrid [" + mSnapComponentsToGrid + "]\n" );
      buff.append( "mShowResolutionGuideLines [" + mShowResolutionGuideLines + "]\n" );
      buff.append( "mSaveAsPreferredSettings [" + mSaveAsPreferredSettings + "]\n" );
      buff.append( "mCloseAfterUpdate [" + mCloseAfterUpdate + "]\n" );
      buff.append( "mPageProperties [" + mPageProperties + "]\n" );
      return buff.toString();
   }

   /**
    * @return JsonConfig
    */
   protected JsonConfig getJsonConfig() {
      // Set JSON Config
      JsonConfig config = new JsonConfig();
      // Each top-level name here matches a getter and setter pair on this form, e.g. showGrid
      // matches getShowGrid and setShowGrid; a new field needs its own allow entry to be named in
      // the config.
      config.allow( "vpath" );
      config.allow( "gridSize" );
      config.allow( "showGrid" );
      config.allow( "siteVpath" );
      config.allow( "isPrivate" );
      config.allow( "closeAfterUpdate" );
      config.allow( "snapComponentsToGrid" );
      config.allow( "saveAsPreferredSettings" );
      config.allow( "showResolutionGuideLines" );

      // Dotted paths reach into the nested PageProperties object, down to pageLayoutConfigInfo;
      // only the listed sub-properties are named, not the whole object.
      config.allow( "pageProperties.title" );
      config.allow( "pageProperties.center" );
      config.allow( "pageProperties.keywords" );
      config.allow( "pageProperties.description" );
      config.allow( "pageProperties.backgroundColor" );
      config.allow( "pageProperties.backgroundImageURL" );
      config.allow( "pageProperties.pageLayoutConfigInfo.pageTypeId" );
      config.allow( "pageProperties.pageLayoutConfigInfo.layoutId" );
      config.allow( "pageProperties.pageLayoutConfigInfo.fixedLayoutCanvasPath" );


      // pageProperties.resources
      config.helper( "pageProperties.resources", new JsonListHelper( Resource.class ) );
      // The helper for this list path is registered just above with Resource as its element class;
      // these entries then name the fields allowed on each element.
      config.allow( "pageProperties.resources.path" );
      config.allow( "pageProperties.resources.type" );
      config.allow( "pageProperties.resources.isEnabled" );
      config.allow( "pageProperties.resources.isSiteResource" );

      // pageProperties.preControllers
      config.helper( "pageProperties.preControllers", new JsonListHelper( RuntimeController.class ) );
      // Pre- and post-controller lists both use RuntimeController as the element class; the
      // params.* entry uses a wildcard rather than naming each key.
      config.allow( "pageProperties.preControllers.object" );
      config.allow( "pageProperties.preControllers.method" );
      config.allow( "pageProperties.preControllers.params.*" );

      // pageProperties.postControllers
      config.helper( "pageProperties.postControllers", new JsonListHelper( RuntimeController.class ) );
      config.allow( "pageProperties.postControllers.object" );
      config.allow( "pageProperties.postControllers.method" );
      config.allow( "pageProperties.postControllers.params.*" );

      // pageProperties.metaTags
      config.helper( "pageProperties.metaTags", new JsonListHelper( PageMetaTag.class ) );
      // Both the name/content pair and the metaTagName/metaTagContent pair are allowed, along with
      // the isSiteMetaTag flag.
      config.allow( "pageProperties.metaTags.name" );
      config.allow( "pageProperties.metaTags.content" );
      config.allow( "pageProperties.metaTags.metaTagName" );
      config.allow( "pageProperties.metaTags.metaTagContent" );
      config.allow( "pageProperties.metaTags.isSiteMetaTag" );

      // A new JsonConfig is built on every call, so changes made to one returned config do not
      // carry into the next.
      return config;
   }
}
