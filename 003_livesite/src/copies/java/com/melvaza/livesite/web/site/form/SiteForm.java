/*
 * JSON-backed Struts form for editing a site. getJsonConfig lists the paths that JSON input may
 * set, mostly under the nested Site, with list helpers for hosts, resources, meta tags and
 * controllers. setVpath and getVpath convert between a site-file vpath ending in default.site and
 * the directory stored in mVpath. setSite snapshots the site's directory so isDirectoryChanged can
 * later tell whether the edited site points somewhere else.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonListHelper;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.SiteHost;
import com.melvaza.livesite.runtime.controller.RuntimeController;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SiteForm extends BaseJsonForm
{
   private static final long serialVersionUID = 1L;
   /**
    * Starts as an empty Site, so getSite returns an object even before any setter runs.
    */
   private Site mSite = new Site();
   private String mSiteVPath = "";
   private String mVpath = "";
   private String mOriginalDirectory = "";
   private String[] mBatchPages = new String[0];
   protected boolean mCreateLocalizedRendition;

   public SiteForm()
   {
      super();
   }

   public Site getSite()
   {
      return mSite;
   }
   
   public void setSite(Site site)
   {
      mSite = site;
      // Records the directory at load time as the baseline for isDirectoryChanged; a null site is
      // stored first and then throws NullPointerException here.
      mOriginalDirectory = site.getDirectory();
   }
   
   /**
    * Returns the vpath of the site file, built from the stored site directory.
    */
   public String getVpath()
   {
      // A stored directory "/sites/main" gives "/sites/main/default.site"; null, empty or
      // all-whitespace yields null.
      return mVpath != null && !"".equals(mVpath.trim())
         ? mVpath + "/" + "default.site"
         : null;
   }

   /**
    * Stores the site directory; a trailing "/default.site" is stripped off.
    */
   public void setVpath(String vpath)
   {
      if (vpath != null 
         && !"".equals(vpath)
         && vpath.endsWith("default.site"))
      {
         // "default.site" is 12 characters, plus 1 for the separator before it, so 13 characters
         // are cut.
         int chopLength = "default.site".length() + 1;
         
         // For "/sites/main/default.site" (24 characters) this keeps the first 11, "/sites/main";
         // a value of 13 characters or fewer, such as "/default.site", leaves no directory and
         // stores null.
         if (vpath.length() > chopLength)
         {
            mVpath = vpath.substring(0, vpath.length() - chopLength);
         }
         else
         {
            mVpath = null;
         }
      }
      else
      {
         // Any other value, including null and empty, is stored unchanged, so getVpath returns
         // null for those two.
         mVpath = vpath;
      }
   }

   public String getSiteVPath()
   {
      return mSiteVPath;
   }

   public void setSiteVPath(String siteVPath)
   {
      mSiteVPath = siteVPath;
   }

   public String[] getBatchPages()
   {
      return mBatchPages;
   }

   public void setBatchPages(String[] batchPages)
   {
      mBatchPages = batchPages;
   }

   public boolean getCreateLocalizedRendition()
   {
      return mCreateLocalizedRendition;
   }

   public void setCreateLocalizedRendition(boolean createLocalizedRendition)
   {
      mCreateLocalizedRendition = createLocalizedRendition;
   }

   @Override
   public void reset(ActionMapping mapping, HttpServletRequest request) 
   {
      super.reset(mapping, request);

      // A fresh Site with an empty name replaces the old one; mVpath, mOriginalDirectory and
      // mCreateLocalizedRendition keep their previous values.
      mSite = new Site();
      mSite.setName("");
      mSiteVPath = "";
      mBatchPages = new String[0];
   }

   @Override
   public String toString()
   {
      StringBuffer buff = new StringBuffer();

      buff.append(super.toString());
      buff.append(mSite);
      buff.append("mSiteVPath [" + mSiteVPath + "]\n");
      buff.append("site file vpath [" + getVpath() + "]\n");
      buff.append("mBatchPages [" + Arrays.asList(mBatchPages) + "]\n");

      return buff.toString();
   }

   /* (non-Javadoc)
    * @see com.melvaza.livesite.common.web.form.BaseJsonForm#getJsonConfig()
    */
   @Override
   protected JsonConfig getJsonConfig()
   {
      // Builds the whitelist of JSON paths for this form; a property not listed here, such as
      // vpath, is not among the allowed paths.
      JsonConfig config = new JsonConfig();
      
      config.allow("site.name");
      config.allow("site.description");
      config.allow("site.locale");
      config.allow("site.directory");
      config.allow("site.isOptimostEnabled");
      config.allow("site.isTrackerEnabled");
      config.allow("site.isGoogleAnalyticsEnabled");
      config.allow("site.gaPropertyId");
      config.allow("site.isOptimostSecure");
      config.allow("site.applicationType");
      config.allow("site.startPage");
      config.allow("site.errorPage");
      config.allow("site.analyticsUrl");
      config.allow("site.deploymentTargetName");
      config.allow("site.internalProperties.document");
      config.allow("site.isPrivate");
      config.allow("site.loginPage");
      config.allow("site.siteLogin.config.*");
      config.allow("site.siteLogin.attributes");
      config.allow("site.pageLayoutConfigInfo.pageTypeId");
      config.allow("site.pageLayoutConfigInfo.layoutId");
      config.allow("site.pageLayoutConfigInfo.fixedLayoutCanvasPath");
      // Each list-valued path is given a JsonListHelper with its element class before its element
      // fields are allowed; the same pattern repeats for resources, meta tags and both controller
      // lists.
      config.helper("site.hosts", new JsonListHelper(SiteHost.class));
      config.allow("site.hosts.domain");
      config.allow("site.hosts.serverName");
      config.helper("site.resources", new JsonListHelper(Resource.class));
      config.allow("site.resources.path");
      config.allow("site.resources.type");
      config.allow("site.resources.isEnabled");
      config.allow("site.resources.isSiteResource");
      config.helper("site.metaTags", new JsonListHelper(PageMetaTag.class));
      config.allow("site.metaTags.name");
      config.allow("site.metaTags.content");
      config.allow("site.metaTags.isSiteMetaTag");
      config.helper("site.preControllers", new JsonListHelper(RuntimeController.class));
      config.allow("site.preControllers.object");
      config.allow("site.preControllers.method");
      config.allow("site.preControllers.params.*");
      config.helper("site.postControllers", new JsonListHelper(RuntimeController.class));
      config.allow("site.postControllers.object");
      config.allow("site.postControllers.method");
      config.allow("site.postControllers.params.*");
      config.allow("site.analytics.profileId");
      // Top-level form properties, set through this form's own setters rather than through the
      // Site.
      config.allow("siteVPath");
      config.allow("batchPages");
      config.allow("originalDirectory");
      config.allow("createLocalizedRendition");
      return config;
   }

   public String getOriginalDirectory()
   {
      return mOriginalDirectory;
   }

   public void setOriginalDirectory(String originalDirectory)
   {
      mOriginalDirectory = originalDirectory;
   }

   public boolean isDirectoryChanged()
   {
      // True when the site's current directory differs from the snapshot, e.g. "main" loaded and
      // then edited to "shop"; a null snapshot throws NullPointerException, while a null current
      // directory just gives true.
      return !mOriginalDirectory.equals(mSite.getDirectory());
   }

}
