/*
 * Supplies site and page data for preview requests from the Seed on a PreviewRequestContext, with
 * no published runtime data involved. setSite installs the seed's site, a content-store FileDal
 * rooted at the site's area, and a LiveSiteDal built from a cached site map. For alias seeds it
 * also registers the alias and switches to the start page. setPage then asks PageBuilder for the
 * preview page, and getSiteById and pageExists look nodes up through the seed's CSClient. Listing,
 * privacy and site-file checks return fixed values, and the cache and invalidation hooks do
 * nothing.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.PreviewPage;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SegmentUtils;
import com.melvaza.livesite.runtime.DataMapping;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.impl.BaseLiveSiteDal;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.model.SiteMap;
import com.melvaza.livesite.util.NodeFilter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.SiteByIdFilter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreviewDataMapping implements DataMapping
{
    private final Log mLogger = LogFactory.getLog(PreviewDataMapping.class);


    /**
     * Every failure in the body, including the FileNotFoundException for an invalid site, is
     * caught by the broad catch and rethrown as a RuntimeException, so the declared
     * FileNotFoundException never reaches callers from this method.
     */
    public void setSite(BaseRequestContext context) throws FileNotFoundException
    {

        try
        {
            // The cast requires a PreviewRequestContext, and a ClassCastException here is wrapped
            // like any other failure.
            PreviewRequestContext prc = (PreviewRequestContext)context;
            Seed seed = prc.getSeed();
            EndUserSite site = seed.getSite();

            CSClient csclient = seed.getCSClient();
            context.setSite(seed.getSite());
            String path = VPathHelper.getInstance().getAreaVPath(site.getPath());
            FileDal fileDal = new CsFileDal(path, csclient);
            // The FileDal must be on the context before setLiveSiteDal runs, because that method
            // reads it back to build the BaseLiveSiteDal.
            context.setFileDal(fileDal);
            setLiveSiteDal(context);

            SiteMap siteMap = context.getLiveSiteDal().getSiteMap();
            // Only alias seeds register the alias in the site map and reset the page name to the
            // site's start page.
            if (prc.getSeedParser().isAlias())
            {
                // The same context object must also be a RuntimeRequestContext at runtime to
                // supply the URL parser.
                URLParser parser = ((RuntimeRequestContext) (Object) context).getUrlParser();
                SortedSet userSegments = null;
                // Without a session or user profile, the default segment set stands in for the
                // user's segments.
                if (null != prc.getSession() && null != prc.getSession().getUserProfile())
                {
                    userSegments = prc.getSession().getUserProfile().getSegments();
                } else
                {
                    userSegments = SegmentUtils.getDefaultSegmentSet();
                }
                // Only the first segment of the sorted set is used. An empty set makes first()
                // throw NoSuchElementException, which the outer catch wraps.
                Segment segment = (Segment) userSegments.first();
                siteMap.setupAlias(parser.getAlias(), segment.getId(), parser, context.getSite().getName());
                parser.setPageName(seed.getSite().getStartPage());
            }
            // Validity is checked only after the DALs and alias are set up, so an invalid site
            // still leaves them installed on the context.
            if (!context.getSite().isValid())
                throw new FileNotFoundException("invalid site");
        } catch (Exception e)
        {
            throw new RuntimeException("failed to load site data", e);
        }
    }


    public List getSites(BaseRequestContext context)
    {
        return new ArrayList<>();
    }


    public boolean isPagePrivate(BaseRequestContext context)
    {
        return false;
    }


    /**
     * Searches the sites directory derived from the seed's site path for the given id. One match
     * gives a Site named after the file's parent directory, with the file's data and the parent
     * vpath as its path. No match returns null, and more than one match throws.
     */
    public EndUserSite getSiteById(String siteId, BaseRequestContext context)
    {
        PreviewRequestContext prc = (PreviewRequestContext)context;
        Seed seed = prc.getSeed();
        Site s = null;
        try
        {
            EndUserSite site = seed.getSite();
            String siteVPath = site.getPath();
            String sitesVPath = VPathHelper.getInstance().getSitesDirVPath(siteVPath);
            CSFile sitesDir = seed.getCSClient().getFile(new CSVPath(sitesVPath));

            // A sites path that resolves to anything other than a directory, including null, is
            // rejected before filtering.
            if (!(sitesDir instanceof CSDir))
            {
                throw new RuntimeException("Invalid Sites Dir for vpath '" + siteVPath + "': " + sitesDir);
            }
            NodeFilter filter = new SiteByIdFilter(siteId);
            CSNode[] sites = filter.findMatchingNodes(sitesDir);
            if (sites.length == 1)
            {
                if (!(sites[0] instanceof CSSimpleFile))
                {
                    throw new RuntimeException("Invalid object found for site id='" + siteId + "': " + sites[0]);
                }
                CSSimpleFile file = (CSSimpleFile)sites[0];
                CSVPath parent = file.getParent().getVPath();
                s = new Site(parent.getName(), NodeHelper.readFileData(file));
                s.setPath(parent.toString());
            }
            else
            {
                if (sites.length > 1)
                {
                    throw new RuntimeException("Wrong number (" + sites.length + ") of sites found for id=" + siteId);
                }
            }
        } catch (CSException e)
        {
            throw new RuntimeException("Unable to retrieve site id=" + siteId, e);
        }
        return s;
    }


    /**
     * Palette and edit-preview modes report true without any lookup. Seed-targeted modes check the
     * seed's own vpath. Every other mode builds the path from the site and page name, so site path
     * /a/x and page home give /a/x/home.page.
     */
    public boolean pageExists(BaseRequestContext context)
    {
        PreviewRequestContext prc = (PreviewRequestContext)context;
        Seed seed = prc.getSeed();
        CSVPath pagePath = null;
        try
        {
            EndUserSite site = context.getSite();
            switch (seed.getMode())
            {
                case COMPONENT_EDIT:
                case KALEIDOSCOPE:
                case PAGE_TEMPLATE_EDIT_PALETTE:
                case PAGE_TEMPLATE_EDIT_PREVIEW:
                    return true;
                case COMPONENT:
                case PAGE_COMPONENT:
                case PAGE_TEMPLATE:
                case TEMPLATE:
                case PAGE:
                    pagePath = new CSVPath(seed.getVPath());
                    break;
                default:
                    pagePath = new CSVPath(site.getPath() + '/' + context.getPageName() + ".page");
                    break;
            }
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Getting page: " + pagePath);
            }

            CSNode node = seed.getCSClient().getRoot().lookupByVPath(pagePath);
            // A missing node and an unreadable node both count as a page that does not exist.
            if (null == node || !node.isReadable())
            {
                return false;
            }

        } catch (CSException e)
        {
            throw new RuntimeException("Unable to access page (CS): " + pagePath.toString(), e);
        }
        return true;
    }



    public boolean siteFileExists(BaseRequestContext context)
    {
        return false;
    }


    public void reset(List list)
    {
    }


    /**
     * Needs the site and page name already on the context, since the cache key pairs the site name
     * with the page name.
     */
    public void setPage(BaseRequestContext context) throws FileNotFoundException
    {

        PreviewPage page = PageBuilder.getInstance().getPreviewPage((PreviewRequestContext)context);
        LivesiteKey key = new LivesiteKey(context.getSite().getName(), context.getPageName());
        page.setKey(key);
        context.setPage(page);
        context.setPageLayoutConfig(page.getPageLayoutConfigInfo());
    }



    public void invalidatePage(LivesiteKey key)
    {
    }


    public void refreshPageAliasCache(LivesiteKey key, String alias)
    {

    }


    public EndUserSite getSiteForLocale(BaseRequestContext context)
    {
        return context.getSite();
    }


    /**
     * The site map comes from PreviewSiteMapCache for this context and client, and is paired with
     * the FileDal that setSite placed on the context.
     */
    public void setLiveSiteDal(BaseRequestContext context)
    {
        PreviewRequestContext prc = (PreviewRequestContext)context;
        Seed seed = prc.getSeed();
        CSClient csclient = seed.getCSClient();
        SiteMap siteMap = PreviewSiteMapCache.getInstance().get(context, csclient);
        context.setLiveSiteDal(new BaseLiveSiteDal(context.getFileDal(), siteMap));
    }

    public void invalidateDCRFURLAndRecreate(String dcrCategoryTypePath, String componentId)
    {

    }

    public void invalidateECTrackerAndRecreate(String ecTrackerFilepath)
    {

    }
}
