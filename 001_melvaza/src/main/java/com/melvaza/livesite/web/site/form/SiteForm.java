/*
 * Holds the editor's input for a site: a Site object, the site and container vpaths, batch page
 * names, the directory the site had when set, and a localized rendition flag. setSite records that
 * directory so isDirectoryChanged can later compare it with the site's current one. The container
 * vpath is stored without the trailing default.site name and is rebuilt with it on read.
 * getJsonConfig gives the base form the property paths and list helpers this form accepts.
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

/**
 * The form for the web editor that is used for the various Site
 * forms to capture data for the Site object and all its subcomponents.
 */
public class SiteForm extends BaseJsonForm
{
    /**
     * Serial version identifier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The site.
     */
    private Site mSite = new Site();

    /** The vpath of the site. */
    private String mSiteVPath = "";

    /** The vpath of the parent container which contains the site. */
    private String mVpath = "";
    
    /** The site directory as it was when the site was set on this form. */
    private String mOriginalDirectory = "";
        
    /**
     * The batch updatable pages
     */
    private String[] mBatchPages = new String[0];

    /**
     * Whether or not we should create a localized rendition folder..
     */
    protected boolean mCreateLocalizedRendition;


    public Site getSite()
    {
        return mSite;
    }


    public void setSite(Site site)
    {
        mSite = site;
        // The site must not be null here. Its current directory is kept as the baseline for
        // isDirectoryChanged, so edits made to the site afterwards count as changes.
        mOriginalDirectory = site.getDirectory();
    }


    /**
     * Returns the vpath of the site file, or null when no container vpath is set.
     */
    public String getVpath()
    {
        // A null, empty or whitespace-only container gives null. Otherwise the site file name is
        // appended, so a container of "/a/b" gives "/a/b/default.site".
        return (mVpath == null || "".equals(mVpath.trim())) ? null : 
            mVpath + "/" + "default.site";
    }

    
    /**
     * Stores the container vpath, chopping a trailing site file name off the given vpath.
     */
    public void setVpath(String vpath)
    {
        if (vpath != null && !"".equals(vpath))
        {
            if (vpath.endsWith("default.site"))
            {
                // The extra 1 covers the slash before the file name, giving 12 + 1 = 13
                // characters. For "/a/b/default.site" (17 characters), the first 4 are kept, which
                // is "/a/b", so getVpath rebuilds the same path.
                int chopLength = "default.site".length() + 1;
                
                // A value of 13 characters or fewer, such as "default.site" or "/default.site",
                // leaves no container, so null is stored and getVpath returns null.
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
                // A vpath that does not end with the site file name is taken to be the container
                // itself and is stored unchanged.
                mVpath = vpath;
            }
        }
        else
        {
            // Null and empty are stored as given. getVpath treats both as unset.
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

    
    /**
     * {@inheritDoc}
     */
    public void reset(HttpServletRequest request)
    {
        // Only the site, site vpath and batch pages go back to their defaults here. The container
        // vpath, original directory and rendition flag keep their values.
        super.reset(request);
        mSite = new Site();
        mSite.setName("");
        mSiteVPath = "";
        mBatchPages = new String[0];
    }
    

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        
        // The output includes getVpath's result, so an unset container shows as "null" rather than
        // as an empty string.
        buff.append(super.toString());
        buff.append(mSite);
        buff.append("mSiteVPath [" + mSiteVPath + "]\n");
        buff.append("site file vpath [" + getVpath() + "]\n");
        buff.append("mBatchPages [" + Arrays.asList(mBatchPages) + "]\n");
        
        return buff.toString();
    }


    /**
     * @see com.melvaza.livesite.common.web.form.BaseJsonForm#getJsonConfig()
     */
    protected JsonConfig getJsonConfig()
    {
        // Each allow call names one dotted property path the form accepts, and site-level paths go
        // through getSite. Collection properties are first registered with a JsonListHelper for
        // their element class, and then their element fields are allowed.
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
        config.allow("site.isPermalinkEnabled");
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
        // Hosts, resources, meta tags and the pre- and post-controller lists each follow this
        // helper-then-fields order. Both controller lists use RuntimeController as the element
        // class.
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
        config.allow("site.metaTags.metaTagName");
        config.allow("site.metaTags.metaTagContent");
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
        
        // These top-level paths match this form's own getter and setter pairs. Because
        // originalDirectory is among them, a submitted value can replace the baseline that setSite
        // recorded.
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

    /**
     * mOriginalDirectory must not be null. For example, if setSite ran with directory "x" and the
     * site's directory is later set to "y", this returns true. Equal strings return false.
     */
    public boolean isDirectoryChanged(){
    	return !mOriginalDirectory.equals(mSite.getDirectory());
    }
}
