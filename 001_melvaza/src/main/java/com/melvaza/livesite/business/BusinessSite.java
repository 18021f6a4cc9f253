/*
 * Manages sites held in a versioned content repository: finding, listing, validating, creating,
 * updating and re-identifying them, and grouping them into families of master and localized sites.
 * A site is a folder under a workarea's "sites" directory. Its default.site file holds the XML
 * form of a Site object, and the file also carries extended attributes such as its id and master
 * site id. Listing walks stores, then branches, then workareas, then each sites folder, and a
 * SitePacker collects the sites found. Single lookups turn a vpath into a site-file path through
 * VPathHelper and parse that file with loadSite. Creation runs in insertSite inside a composite
 * operation. The family methods combine getMasterSite and getChildSites and render the result as
 * JSON.
 */
package com.melvaza.livesite.business;

import com.melvaza.cssdk.access.CSAuthorizationException;
import com.melvaza.cssdk.access.CSExpiredSessionException;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.common.query.CSAndConstraint;
import com.melvaza.cssdk.common.query.CSAttributeCase;
import com.melvaza.cssdk.common.query.CSComparisonConstraint;
import com.melvaza.cssdk.common.query.CSConstraint;
import com.melvaza.cssdk.common.query.CSDataType;
import com.melvaza.cssdk.common.query.CSInfoType;
import com.melvaza.cssdk.common.query.CSMatchesConstraint;
import com.melvaza.cssdk.common.query.CSNotConstraint;
import com.melvaza.cssdk.common.query.CSOperator;
import com.melvaza.cssdk.common.query.CSOrderAttribute;
import com.melvaza.cssdk.common.query.CSOrderBy;
import com.melvaza.cssdk.common.query.CSQuery;
import com.melvaza.cssdk.common.query.CSSelector;
import com.melvaza.cssdk.common.query.CSSelectorAttribute;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSInvalidVPathException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.business.packer.impl.LabelValuePacker;
import com.melvaza.livesite.business.packer.impl.MasterSitePacker;
import com.melvaza.livesite.business.packer.impl.SiteObjectPacker;
import com.melvaza.livesite.business.tasks.CreateSiteManifest;
import com.melvaza.livesite.business.tasks.CreateSiteTask;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.portlet.MyWorkareaBean;
import com.melvaza.livesite.iw.portlet.SitePagesBean;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.SiteHost;
import com.melvaza.livesite.model.metadata.MetadataBuilder;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.sitemap.ReservedAliasTerm;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.TeamsiteConfig;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.SiteByIdFilter;
import com.melvaza.livesite.web.site.form.SiteForm;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;
import com.melvaza.ui.teamsite.g11n.ea.Localizable;
import com.melvaza.ui.teamsite.tools.dependency.AssociationVersion;
import com.melvaza.wcm.service.g11n.GlobalizationService;
import com.melvaza.wcm.service.g11n.GlobalizationServiceFactory;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.w3c.dom.DOMException;

/**
 * This class contains methods related to the site lifecycle like creation, update and lookup.
 * Site data is held in the model (business object) type site, which is serialized to the site file.
 */
public class BusinessSite extends BaseBusiness
{
    /**
     * Static logger used by a few methods, alongside the inherited mLogger that most of the class
     * logs through.
     */
    private static final Log LOGGER = LogFactory.getLog(BusinessSite.class);

    /**
     * Extended-attribute key read by isEstudio; a site file counts as this kind only when the
     * attribute holds Constants.TRUE.
     */
    public static final String EA_LS_ESTUDIO = "TeamSite/LiveSite/IsEstudio";
    /**
     * Values getFilteredSites accepts, ignoring case, for its siteType argument; any other value
     * gives an empty result packer.
     */
    public static final String CCPRO_SITE = "CCPro";
    public static final String ESTUDIO_SITE = "Estudio";

    /**
     * Serialization rules for the JSON built in getSiteFamilies; the two keys named here are the
     * two keys that method puts in its map, with allSites using SiteObjectPacker's own config.
     */
    private static final JsonConfig JSON_CONFIG_SITES = new JsonConfig();
    static
    {
        JSON_CONFIG_SITES.allow("defaultSite.*");
        JSON_CONFIG_SITES.allow("allSites", SiteObjectPacker.CONFIG);
    }

    /**
     * Serialization rules for the JSON built in getSiteFamilyLocales, matching its selectedLocale
     * and allLocalesByContext map keys.
     */
    private static final JsonConfig JSON_CONFIG_SITE_LOCALES = new JsonConfig();
    static
    {
        JSON_CONFIG_SITE_LOCALES.allow("selectedLocale.*");
        JSON_CONFIG_SITE_LOCALES.allow("allLocalesByContext", SiteObjectPacker.CONFIG);
    }

    /**
     * Creates a new instance of <code>BusinessSite</code>
     * 
     * @param liveSiteContext
     *            the LiveSite context service
     */
    public BusinessSite(LiveSiteContextService liveSiteContext)
    {
        // Keeps the context service; every repository, session and sibling business-service call
        // in this class goes through it.
        super(liveSiteContext);
    }

    /**
     * Get the site object given the site id and vPath
     * @param vPath
     */
    public Site getSiteById(String id, String vPath) throws BusinessException
    {
        // Resolves the sites folder of the vpath's area and scans it with SiteByIdFilter; if
        // several nodes match, only the first one returned is loaded. A missing folder or no match
        // raises BusinessException. A CSException is rethrown as a BusinessException carrying the
        // id and vpath, without the original cause.
        try
        {
            // Get sites directory
            String siteDirVPath = VPathHelper.getInstance().getSitesDirVPath(vPath);
            if (siteDirVPath == null)
            {
                throw new BusinessException("Unable to get sites dir for area vpath: " + vPath);
            }

            CSFile sitesDir = (CSFile) mLiveSiteContext.getCSClient().getFile(new CSVPath(siteDirVPath));
            if (sitesDir == null)
            {
                throw new BusinessException("Unable to load sites dir: " + siteDirVPath);
            }

            // search for siteNode with the given id
            CSNode[] siteFile = new SiteByIdFilter(id).findMatchingNodes(sitesDir);

            if (siteFile.length == 0)
            {
                throw new BusinessException("Can't find site with id: " + id);
            }

            // load site node
            return loadSite((CSSimpleFile) siteFile[0]);
        }
        catch (CSException e)
        {
            throw new BusinessException("Error loading site id=" + id + ", vpath=" + vPath);
        }

    }

    /**
     * Get the Site object give the default.site vPath
     * @param vPath
     * @return the site object or null if not found
     */
    public Site getSite(String vPath) throws BusinessException
    {
        // The timer is created only when info logging is on, and every later use sits behind the
        // same check, so it is never used while null.
        EventTimer timer = null;
        if (mLogger.isInfoEnabled())
        {
            timer = new EventTimer("getSite");
        }

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("vpath: " + vPath);
        }

        // A null vpath is an error, whereas a vpath whose site file can't be found returns null;
        // callers must handle both outcomes.
        if (vPath != null)
        {
            try
            {
                // Any vpath inside a site is reduced to its site folder, and default.site is
                // appended: a page vpath under site folder S becomes S/default.site. The
                // reassigned value is what the timer and the error message report.
                vPath = VPathHelper.getInstance().getSiteVPath(vPath) + "/" + "default.site";
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("site vpath: " + vPath);
                }

                if (mLogger.isInfoEnabled())
                {
                    timer.set("loadSiteFile " + vPath);
                }

                CSSimpleFile file = loadSiteFile(vPath);
                // loadSiteFile gives null for a missing node or a node of the wrong kind, and that
                // null is passed back to the caller instead of raising an error.
                if (file == null)
                {
                    //
                    // Vpath not a site vpath
                    //
                    LOGGER.warn("Site vpath not found: " + vPath);
                    return null;
                }

                if (mLogger.isInfoEnabled())
                {
                    timer.set("loadSite " + file.getVPath());
                }

                return loadSite(file);
            }
            catch (Exception e)
            {
                // Every exception, runtime ones from parsing included, is wrapped with the
                // site-file vpath and the original cause.
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get site vpath(" + vPath + ")", e);
            }
            finally
            {
                if (mLogger.isInfoEnabled())
                {
                    timer.reset();
                    mLogger.info(timer);
                }
            }
        }
        else
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get site for null vpath");
        }
    }

    /**
     * Looks the vpath up from the repository root and returns it only when its kind is 1, the one
     * kind this method casts to CSSimpleFile. A missing node or any other kind is logged as an
     * error and gives null, so callers must check for null.
     */
    protected CSSimpleFile loadSiteFile(String siteFileVPath) throws CSInvalidVPathException, CSException
    {
        CSVPath vPath = new CSVPath(siteFileVPath);
        CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(vPath);
        if ((node != null) && (node.getKind() == 1))
        {
            CSSimpleFile file = (CSSimpleFile) node;
            return file;
        }

        LOGGER.error("Invalid site file: " + siteFileVPath);

        return null;
    }

    /**
     * load the site from the default.site file
     */
    public Site loadSite(CSSimpleFile file) throws CSObjectNotFoundException, CSExpiredSessionException, CSException
    {
        // The site's name comes from the folder that holds the file, not from the file's content,
        // and its path is that folder's vpath; the Site constructor parses the file data.
        CSVPath parent = file.getParent().getVPath();
        Site s = new Site(parent.getName(), NodeHelper.readFileData(file));
        s.setPath(parent.toString());
        return s;
    }

    /**
     * Returns all the available Page as page links for the site
     * @param currentVPath
     * @throws BusinessException
     */
    public BeanList getPageLinks(String currentVPath) throws BusinessException
    {
        // Uses the current site, which may fall back to the first site of the store, with short
        // page names. Each bean's value is then rewritten in place into the link token: value
        // "home" becomes "$PAGE_LINK[home]", while the label stays "home".
        BeanList list = getPages(getCurrentSite(currentVPath), true);
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            LabelValueBean lvb = (LabelValueBean) i.next();
            lvb.setValue("$PAGE_LINK[" + lvb.getValue() + "]");
        }

        return list;
    }

    /**
     * Returns pages for site as LabelValueBean
     * @param currentVPath
     * @return
     */
    public BeanList getPages(String currentVPath) throws BusinessException
    {
        // The vpath is reduced to its site folder before getSite appends default.site. Unlike
        // getPageLinks, there is no fallback to another site. A vpath with no site file passes
        // getSite's null on, and getPages(Site, ...) reports that as a failure to get pages.
        return getPages(getSite(VPathHelper.getInstance().getSiteVPath(currentVPath)), true);
    }
    
    /**
     * Returns all the available Page as page links for the site    
     * @param currentVPath
     * @throws BusinessException
     */
    public BeanList getPageLinksByQuery(String currentVPath) throws BusinessException
    {
        // Same site resolution as getPageLinks, but the pages come from a repository query rather
        // than a recursive directory walk.
        return getPageLinksByQuery(getCurrentSite(currentVPath), true);
    }    
    
    
    /**
     * Returns page links for site as LabelValueBean
     * @param site
     * @return
     */
    public BeanList getPageLinksByQuery(Site site, boolean getShortName)
    {
        // Searches from the site folder with getPagesQuery's constraints. Unlike the walk in
        // getPages, there is no writability check here, so pages the user can only read are listed
        // too. The list is not re-sorted afterwards.
        mLogger.debug("getPageLinksByQuery: site=" + site);
        BeanList list = new BeanList();
        try
        {
            CSQuery query = getPagesQuery();

            CSDir pagesDir = (CSDir) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(VPathHelper.getInstance().getSiteVPath(site.getVPath())));
            CSIterator iter = pagesDir.getFiles(query.toString(), 0, -1, true);
            while (iter != null && iter.hasNext())
            {
                CSNode node = (CSNode) iter.next();
                if (mLogger.isDebugEnabled())
                    mLogger.debug("getPageLinksByQuery: processing node list with node= " + node + " node.getKind()=" + node.getKind());

                // add each found page as page link
                String vPath = node.getVPath().toString();
                String pageName = VPathHelper.getInstance().getPageName(vPath);
                // With getShortName the token carries the page name, otherwise the full vpath:
                // "$PAGE_LINK[about]" versus "$PAGE_LINK[" + vpath + "]". The label is the page
                // name in both cases.
                String value = getShortName ? pageName : vPath;
                value = "$PAGE_LINK[" + value + "]";
                LabelValueBean lvb = new LabelValueBean(pageName, value);
                list.add(lvb);
            }
        }
        catch (CSException e)
        {
            // BusinessException leaves this method with no throws clause, which compiles only
            // because it is an unchecked exception.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "getPageLinksByQuery: Failed to get Page", e);
        }

        return list;
    }   
    
 
    /**
     * Builds the query shared by the two query-based page listings. It selects vpath and name,
     * keeps nodes whose name matches the regular expression ".page$" (the dot is unescaped and
     * matches any character before "page") and whose kind equals 1, and orders the results on
     * vpath.
     */
    CSQuery getPagesQuery()
    {
        CSSelector attrSelector = new CSSelector(null);
        CSSelectorAttribute attrVpath = new CSSelectorAttribute("vpath", null, null, -1);
        CSSelectorAttribute attrName = new CSSelectorAttribute("name", null, null, -1);

        attrSelector.addAttribute(attrVpath);
        attrSelector.addAttribute(attrName);

        CSMatchesConstraint vpathConstraint = new CSMatchesConstraint("name", ".page$",
                CSAttributeCase.DEFAULT);

        CSConstraint simplefileKindConstraint = new CSComparisonConstraint("kind", CSInfoType.STANDARD,
                                                                               null, null, null,
                                                                               CSOperator.EQUALS,
                                                                               String.valueOf(1));

        CSAndConstraint constraint = new CSAndConstraint(new CSConstraint[] {vpathConstraint, simplefileKindConstraint});

        CSOrderAttribute orderAttr = new CSOrderAttribute("vpath", null, null, null, null, true);
        CSOrderBy orderBy = new CSOrderBy(new CSOrderAttribute[]{orderAttr});

        CSQuery query = new CSQuery(attrSelector, constraint, orderBy);
        return query;
    }
    /**
     * Returns pages for site as LabelValueBean
     * @param currentVPath
     * @return
     */
    public BeanList getPagesByQuery(String currentVPath) throws BusinessException
    {
        // Query-based counterpart of getPages(String): the vpath is reduced to its site folder,
        // then the site is loaded and searched.
        return getPagesByQuery(getSite(VPathHelper.getInstance().getSiteVPath(currentVPath)), true);
    }
    /**
     * Returns pages for site as LabelValueBean
     * @param site
     * @return
     */
    public BeanList getPagesByQuery(Site site, boolean getShortName)
    {
        // Same query and iteration as getPageLinksByQuery, but values are plain page names or
        // vpaths without the link token. A CSException becomes UNSPECIFIED_ERROR.
        mLogger.debug("getPagesByQuery: site=" + site);
        BeanList list = new BeanList();
        try
        {
            CSDir pagesDir = (CSDir) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(VPathHelper.getInstance().getSiteVPath(site.getVPath())));

            CSQuery query = getPagesQuery();
            CSIterator iter = pagesDir.getFiles(query.toString(), 0, -1, true);
            while (iter != null && iter.hasNext())
            {
                CSNode node = (CSNode) iter.next();
                if (mLogger.isDebugEnabled())
                    mLogger.debug("getPagesByQuery: processing node list with node= " + node + " node.getKind()=" + node.getKind());

                String vPath = node.getVPath().toString();
                String pageName = VPathHelper.getInstance().getPageName(vPath);
                String value = getShortName ? pageName : vPath;
                LabelValueBean lvb = new LabelValueBean(pageName, value);
                list.add(lvb);
            }
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "getPagesByQuery: Failed to get Page", e);
        }

        return list;
    }
    /**
     * Returns pages for site as LabelValueBean
     * @param site
     * @return
     */
    public BeanList getPages(Site site, boolean getShortName)
    {
        // Starts from the direct children of the site folder and recurses through addPages,
        // skipping nodes of kind 3 at every level. The list is sorted with Collections.sort, so
        // the beans' own ordering decides the result. Any failure, including a null site, becomes
        // a BusinessException.
        mLogger.debug(site);
        try
        {

            CSDir pagesDir = (CSDir) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(VPathHelper.getInstance().getSiteVPath(site.getVPath())));

            BeanList list = new BeanList();
            CSNode[] nodes = pagesDir.getChildren();
            for (int cnt = 0; cnt < nodes.length; cnt++)
            {
                if (nodes[cnt].getKind() != 3)
                    addPages(list, nodes[cnt], getShortName);
            }

            Collections.sort(list);
            return list;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get Page", e);
        }

    }

    /**
     * Builds a query for page files, restricted to the master locale if one is given
     * and excluding files marked as not localizable.
     * @param master master locale, may be null
     */
    public CSQuery getPageLocalizationQuery(Locale master)
    {
        // All constraints are combined with AND. The master filter is written as NOT (locale !=
        // master) and the localizable filter as NOT (localizable == FALSE), so a file is excluded
        // only when the comparison inside the NOT holds for it. With master en_US, pages whose
        // locale attribute is a different value are excluded. A null master leaves the locale
        // filter out.
        CSSelector attrSelector = new CSSelector(null);
        attrSelector.addAttribute(new CSSelectorAttribute("vpath", null, null, -1));

        List<CSConstraint> constraints = new ArrayList<CSConstraint>();
        constraints.add(new CSMatchesConstraint("name", ".*\\.page", CSAttributeCase.DEFAULT));
        constraints.add(new CSComparisonConstraint("kind", null, null, null, null, CSOperator.EQUALS,
                Integer.toString(1)));
        if (master != null)
        {
            constraints.add(new CSNotConstraint(new CSComparisonConstraint("G11N/Locale", CSInfoType.EXTENDED,
                    CSDataType.STRING, null, null, CSOperator.NOT_EQUALS, master.toString())));
        }
        constraints.add(new CSNotConstraint(new CSComparisonConstraint("G11N/Localizable", CSInfoType.EXTENDED,
                CSDataType.STRING, null, null, CSOperator.EQUALS, Localizable.FALSE.toString())));

        CSAndConstraint constraint = new CSAndConstraint(constraints.toArray(new CSConstraint[constraints.size()]));
        return new CSQuery(attrSelector, constraint, null);
    }

    // recursively add all the page link found under the node passed in
    private void addPages(BeanList list, CSNode n, boolean getShortName) throws CSException
    {
        // recursive search under the node
        CSNode[] nodes=new CSNode[0];
        // If listing the children fails, from missing permission or any other error, the failure
        // is logged and the node is treated as having no children, so the walk carries on with its
        // siblings.
        try{
        	nodes = n.getChildren();
        } catch (CSAuthorizationException cse) {
        	mLogger.warn("Access Permission denied for VPATH:"+n.getVPath());
		} catch (Exception e){
			mLogger.error(e.getMessage());
		}
        // Children are visited depth-first before the node itself is considered; the caller sorts
        // the list, so the visiting order does not show in the result.
        for (int cnt = 0; cnt < nodes.length; cnt++)
        {
            if (nodes[cnt].getKind() != 3)
                addPages(list, nodes[cnt], getShortName);
        }
        
        // for each node, if it ends with ".page", add it as page link
        CSFile f = (CSFile) n;
        // Every node reached is cast to CSFile. It is added only when it is writable, of kind 1
        // and recognised by VPathHelper.isPage, so pages the user can't write are left out of this
        // listing.
        if (f.isWritable() && f.getKind() == 1)
        {
            String vPath = f.getVPath().toString();
            if (VPathHelper.getInstance().isPage(vPath))
            {
                String pageName = VPathHelper.getInstance().getPageName(vPath);
                String value = getShortName ? pageName : vPath;
                list.add(new LabelValueBean(pageName, value));
            }
        }
    }

    

    /**
     * Returns the existing "sites" directory at the area root. If it is missing, the directory is
     * created only when the area node is of kind 10 (the kind this method casts to CSWorkarea) and
     * both the area and its root directory are writable. Otherwise null is returned. A CSException
     * becomes a BusinessException without its cause.
     */
    protected CSDir createSitesDir(CSVPath area) throws BusinessException
    {
        try
        {
            CSFile d = (CSFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(
                    area.getArea().concat("sites"));

            if (d == null || !(d instanceof CSDir))
            {
                CSArea w = (CSArea) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(area);
                if (w != null && w.getKind() == 10 && w.isWritable()
                    && w.getRootDir().isWritable())
                    d = ((CSWorkarea) w).createDirectory(new CSAreaRelativePath("sites"));
            }
            return (CSDir) d;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to create site directory in workarea: "
                                                                   + area.toString());
        }
    }

    /**
     * Validate the site name and the vpath
     * 
     * @param site
     * @param isUpdate
     * @param isDirectoryChanged
     * @return map of error codes to error parameters; empty if the site is valid
     */
    public HashMap validateSite(Site site, boolean isUpdate, boolean isDirectoryChanged)
            throws BusinessException
    {
        // Collects every conflict rather than stopping at the first. Keys are BusinessErrors codes
        // and values are message parameters or null. Because the keys repeat, each code appears at
        // most once, however many sites clash.
        HashMap errors = new HashMap();
        StringBuffer addresses = new StringBuffer();

        // The comparison set is the writable sites of the site's own workarea only, as
        // loadAllWorkareaSites returns.
        List sites = loadAllWorkareaSites(site.getVPath());
        Iterator iter = sites.iterator();
        while (iter.hasNext())
        {
            Site existingSite = (Site) iter.next();
            mLogger.debug("site (validation): " + existingSite.getName());
            // On update, the existing site with the same name (ignoring case) is taken to be the
            // site being edited and is skipped entirely, so its directory and hosts are not
            // compared either.
            if (isUpdate && site.getName().equalsIgnoreCase(existingSite.getName()))
                continue;

            if (site.getName().equalsIgnoreCase(existingSite.getName()))
            {
                errors.put(new Integer(BusinessErrors.DUPLICATE_SITE), null);
            }

            // Directory names are compared ignoring case, so "Shop" and "shop" count as a
            // duplicate.
            if (site.getDirectory().equalsIgnoreCase(existingSite.getDirectory()))
            {
                errors.put(new Integer(BusinessErrors.DUPLICATE_DIRECTORY), null);
            }

            // Every host of the new site is compared with every host of each other site, ignoring
            // case; a host that clashes with two sites is appended twice.
            Iterator newHosts = site.getHosts().iterator();
            while (newHosts.hasNext())
            {
                SiteHost newHost = (SiteHost) newHosts.next();
                Iterator existingHosts = existingSite.getHosts().iterator();
                while (existingHosts.hasNext())
                {
                    SiteHost existingHost = (SiteHost) existingHosts.next();
                    if (newHost.getHostName().equalsIgnoreCase(existingHost.getHostName()))
                    {
                        addresses.append(",").append(newHost.getHostName());
                    }
                }
            }
        }

        // Each entry is written with a leading comma, and substring(1) drops the first one:
        // clashes on a.com and b.com build ",a.com,b.com" and store "a.com,b.com".
        if (addresses.length() > 0)
            errors.put(new Integer(BusinessErrors.DUPLICATE_DOMAIN), addresses.substring(1));

        // check to see if site alias conflicts with a sitemap alias within the workarea
        if (isDirectoryChanged || !isUpdate)
        {
            // Runs only for a new site or a changed directory. Of the workarea's alias terms, only
            // those of type "site" are compared with the site's directory.
            MetadataBuilder metadataBuilder = new MetadataBuilder(mLiveSiteContext);
            String wa = VPathHelper.getInstance().getAreaVPath(site.getVPath());
            // only get site alias
            // when wa is supplied in this manner, we are just getting the sitemap names for validation purpose
            Set aliases = metadataBuilder.buildSiteMapAliasInfo(null, wa);
            Iterator iter1 = aliases.iterator();
            while (iter1.hasNext())
            {
                ReservedAliasTerm rat = (ReservedAliasTerm) iter1.next();
                if (rat.getType().equals("site"))
                {
                    // Several clashing aliases share one key, so only the last one found is kept,
                    // in the form directory + ":" + term name, for example "shop:Main".
                    if (site.getDirectory().equalsIgnoreCase(rat.getAlias()))
                    {
                        // add both uri and alias
                        errors.put(new Integer(BusinessErrors.DUPLICATE_ALIAS), site.getDirectory() + ":" + rat.getName());
                    }
                }
            }
        }

        return errors;
    }

    /**
     * Creates a site in the workarea of currentVPath. When dupVPath is non-empty, the content is
     * copied from that site by a background task and the task status is returned. Otherwise the
     * site file, pages, site map, taxonomy and fixed-layout folder are all created in this call
     * and null is returned. Either way, the composite operation set here is cleared in finally.
     */
    public DefaultTaskStatus insertSite(Site site, String currentVPath, String dupVPath,
                                        String[] pages, boolean createLocale) throws BusinessException
    {
        boolean isComplete = false;
        CSDir siteDir = null;
        DefaultTaskStatus status = null;
        try
        {
            // The folder is named after the site name: currentVPath in workarea W with name "shop"
            // gives W/sites/shop.
            CSVPath siteDirPath = new CSVPath(currentVPath).getArea().concat("sites").concat(
                    site.getName());

            // always create a composite operation for this site
            mLiveSiteContext.setCompositeOperation("iw.livesite.create.site");

            CSClient client = mLiveSiteContext.getCSClient();

            // An existing default.site at that path means the name is already taken. The check
            // runs before anything is created, so the rollback has nothing to delete in this case.
            if (client.getFile(siteDirPath.concat("default.site")) != null)
                throw new BusinessException(BusinessErrors.DUPLICATE_SITE, "Site with that name already exists");

            // we create an empty directory to start with
            // it is removed again if the operation fails
            siteDir = NodeHelper.createDir(client, siteDirPath);

            // Admin server, deployment target, path, branch and a new id are all set before the
            // branches split, so both the copy task and saveSiteFile receive them.
            site.setAdminServer(TeamsiteConfig.getAdminServer());
            
            // use the default deployment target for sites
            site.setDeploymentTargetName("LiveSiteRuntime");
            site.setPath(siteDirPath.toString());
            site.setBranch(siteDirPath.getBranch().toString());
            site.setId(UniqueIDGenerator.newStringID10());
            // Seeding the master id with the site's own id gives the same equality that
            // getMasterSite tests to recognise a master.
            site.setMasterSiteId(site.getId()); // site is initially a master

            site.addMetaTag("viewport", "width=device-width, initial-scale=1.0, maximum-scale=1.0");
            

            // An empty dupVPath is treated like null and leads to a site created from scratch.
            if (dupVPath != null && dupVPath.length() > 0)
            {
                // isComplete is set once the copy task has been handed off, so the finally block keeps
                // the new directory in place. The submitted task still works on that directory
                // after this method returns.
                DefaultTaskStatus dupStatus = createSiteFromSite(site, siteDir, (CSDir) client.getRoot().lookupByVPath(new CSVPath(dupVPath)),
                								createLocale,pages);
                isComplete = true;
                return dupStatus;
            }
            else
            {
                // The branch's master locale decides the file type. With a master locale, the site
                // takes that locale and default.site is created as a master file through the
                // globalization service. Without one, it is a plain child file of the new folder.
                Locale master = mLiveSiteContext.getBusinessBranchConfig().getMasterLocale(
                        client.getBranch(siteDirPath.getBranch(), true));
                GlobalizationService g11nHelper = GlobalizationServiceFactory.getInstance(client);
                CSSimpleFile siteFile = null;
                if (master != null)
                {
                    site.setLocale(master.toString());
                    siteFile = g11nHelper.createMasterFile(siteDir.getVPath().concat("default.site"));
                }
                else
                    siteFile = siteDir.createChildSimpleFile("default.site");

                // The new file is locked before pages and content are written. pages must be
                // non-null here because its length sizes the set, and duplicate names in the array
                // collapse into one entry.
                siteFile.lock("create");
                Set<String> pageSet = new HashSet<String>(pages.length);
                pageSet.addAll(Arrays.asList(pages));
                mLiveSiteContext.getBusinessPage().createPages(site, siteDir,
                                                               pageSet);
                // The site file is written after pages are created and before the site map is
                // populated with the site's id.
                saveSiteFile(site, siteFile);
                mLiveSiteContext.getBusinessSiteMap().populateSiteMap(siteDir, site.getId(), g11nHelper, master);
                
                // Taxonomy and fixed-layout setup are keyed on the area vpath, not on the site
                // folder.
                String area = siteDir.getArea().getVPath().toString();
                mLiveSiteContext.getBusinessTaxonomy().insertTaxonomy(area);
				mLiveSiteContext.getBusinessPageTypes().insertFixedLayoutFolder(area);
            }
            isComplete = true;
        }
        catch (BusinessException e)
        {
            // rethrow known exception
            throw e;
        }
        catch (Exception e)
        {
            // Only exceptions other than BusinessException are wrapped, so codes such as
            // DUPLICATE_SITE or DUPLICATE_LOCALE_SITE reach the caller unchanged.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to insert site", e);
        }
        finally
        {
            // The new folder is deleted only when creation did not finish. A failure while
            // deleting is logged, so it doesn't replace the exception already on its way out.
            if (!isComplete && siteDir != null)
            {
                try
                {
                    // if site creation failed, rollback changes
                    siteDir.delete();
                } 
                catch (Exception e)
                {
                    mLogger.error("Site cleanup failed", e);
                }
            }
            // always end the operation
            mLiveSiteContext.clearCompositeOperation();
        }
        // Reached only by the from-scratch branch, after it completes.
        return null;
    }

    /**
     * Fills a manifest with the source and target sites, their folders, the chosen pages and
     * flags, and merges the source site's settings into the new site. It then submits a
     * CreateSiteTask. The value returned is a status snapshot taken right after submission, not
     * the outcome of the copy.
     */
    protected DefaultTaskStatus createSiteFromSite(Site site, CSDir siteDir, CSDir origSiteDir, boolean isLocale,String[] pages)
            throws BusinessException, IOException, CSException
    {
        Site origSite = getSite(origSiteDir.getVPath().toString());
        CreateSiteManifest csm = new CreateSiteManifest();
        csm.setOriginalSite(origSite);
        csm.setOriginalSiteDir(origSiteDir);
        csm.setNewSite(site);
        csm.setNewSiteDir(siteDir);
        csm.addPages(pages);
        csm.setCreateLocalizedRendition(isLocale);
        csm.setIsECEnabled(site.getIsECEnabled());
        csm.setProjectId(site.getProjectId());

        site.merge(origSite, isLocale);

        // For a localized copy, the merged locale is compared with the locale of each existing
        // rendition of the source site. A match throws DUPLICATE_LOCALE_SITE before any task is
        // submitted, and insertSite's finally then deletes the new folder.
        if (isLocale)
        {
            Locale l = LocaleUtils.toLocale(csm.getNewSite().getLocale());
            SitePacker<Site> sp = getChildSites(origSiteDir.getVPath().toString());
            for (Site s : sp.getPackage())
                if (LocaleUtils.toLocale(s.getLocale()).equals(l))
                    throw new BusinessException(BusinessErrors.DUPLICATE_LOCALE_SITE, "duplicate localized site " + s);
        }

        CreateSiteTask sc = new CreateSiteTask(new DefaultTaskStatus(), mLiveSiteContext, csm);

        BusinessTask bt = mLiveSiteContext.getBusinessTask();
        bt.submitTask(sc);
         
        return sc.getStatusSnapshot();
    }

    /**
     * A simpler page query: vpath only, names matching ".*\\.page" and kind 1, with no ordering
     * and no locale or localizable filter.
     */
    protected CSQuery getPageQuery()
    {
        CSSelector attrSelector = new CSSelector(null);
        attrSelector.addAttribute(new CSSelectorAttribute("vpath", null, null, -1));

        CSAndConstraint constraint = new CSAndConstraint(new CSConstraint[] {
                new CSMatchesConstraint("name", ".*\\.page", CSAttributeCase.DEFAULT),
                new CSComparisonConstraint("kind", null, null, null, null, CSOperator.EQUALS, Integer.toString(1)) });

        CSQuery query = new CSQuery(attrSelector, constraint, null);
        return query;
    }



    /**
     * @param form Site
     * @throws BusinessException
     */
    public void updateSite(SiteForm form) throws BusinessException
    {
        // Builds the updated site from the stored one with the form's values laid over it, stamps
        // the current admin server and saves it to the same default.site. Any failure, including a
        // vpath with no site, becomes one UNSPECIFIED_ERROR.
        try
        {
            Site old = getSite(form.getVpath());
            Site newSite = new Site(old);
            newSite.setValues(form.getSite());
            newSite.setAdminServer(TeamsiteConfig.getAdminServer());
            // The file is found from the form's vpath reduced to its site folder, the same file
            // getSite read from above.
            CSVPath siteFileVPath = new CSVPath(VPathHelper.getInstance().getSiteVPath(form.getVpath())).concat("default.site");
            CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(siteFileVPath);
            saveSiteFile(newSite, file);
            //update dependency information
            mLiveSiteContext.getBusinessDependencyService().registerDependency(newSite, newSite, file);
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to execute external store", e);
        }
    }
    
    /**
     * Resets the site's branch from the file's own vpath, registers dependencies, and sets four
     * extended attributes: private flag, type "site", id and master id. Only then does the XML
     * from site.toElement() replace the file content. The id attributes are what getSiteMaps and
     * getMasterSite read without parsing the file.
     */
    public void saveSiteFile(Site site, CSSimpleFile file) throws BusinessException
    {
        try
        {
            site.setBranch(file.getVPath().getBranch().toString()); // branch of site file

            // site asset dependencies
            mLiveSiteContext.getBusinessDependencyService().registerDependency(site, site, file);
            
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Private", Boolean.toString(site.getIsPrivate()));
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Type", "site");
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Id", site.getId());
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/MasterSiteId", site.getMasterSiteId());
            NodeHelper.writeFileData(file, Dom4jUtils.toString(DocumentHelper.createDocument(site.toElement())));
        }
        catch (DOMException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site DOM", e);
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to execute external store", e);
        }
    }

  
    /**
     * Returns true if a live site is available for the given store, else false.
     * @return
     */
    public boolean isSiteAvailable(String currentStore) throws BusinessException
    {
        // Searches across stores with onlyFirst set, so the search stops at the first readable
        // site found; any result means true.
        BeanList sites = getSites(currentStore, false, false, true);
        return sites != null && sites.getLength() > 0;
    }

    /**
     * Returns true if a live site is available for the given store, else false.
     * @return  boolean
     */
    public boolean isRegularSiteAvailable(String currentStore) throws BusinessException
    {
        // Same first-site search across stores, with no writability filter.
        BeanList sites = getSites(currentStore, false, false, true);
        return sites != null && sites.getLength() > 0;
    }

    /**
     * Returns a list of all the writable sites for a given store
     * @return java.util.List of {@link Site} objects.
     */
    public List loadAllWritableSites(String currentStore) throws BusinessException
    {
        // Lists sites in writable site folders across all stores, then parses each one; loadSites
        // logs and leaves out sites that fail to load.
        return loadSites(getSites(currentStore, false, true, false));
    }

    /**
     * Limited to the single workarea that contains vPath and to writable site folders.
     * validateSite uses it, so sites the user can't write are not checked for clashes.
     */
    public List loadAllWorkareaSites(String vPath) throws BusinessException
    {
        LabelValuePacker lvp = new LabelValuePacker();
        getSites(VPathHelper.getInstance().getAreaVPath(vPath), true, false, lvp);
        return loadSites((BeanList) lvp.getPackage());
    }
    
    /**
     * Returns a list of all the site directory paths in the sites folder of the given vpath's workarea
     * @return java.util.List of {@link CSVPath} objects.
     */
    public List<CSVPath> getWorkareaSitePaths(String vPath) throws BusinessException
    {
    	// Queries the sites folder for nodes of kind 2 and returns their vpaths. Unlike getSites,
    	// it doesn't check for a default.site, so any folder there is listed. A missing sites
    	// folder or any other error becomes a BusinessException that names the vpath.
    	try
    	{	
    		List<CSVPath> sites = new ArrayList<CSVPath>(); 
            String sd = VPathHelper.getInstance().getSitesDirVPath(vPath);
            CSDir sitesDir = (CSDir) mLiveSiteContext.getCSClient().getFile(new CSVPath(sd));
            
			//only directories in sites folder
            CSSelector attrSelector = new CSSelector(null);
            attrSelector.addAttribute(new CSSelectorAttribute("vpath", null, null, -1));
            CSComparisonConstraint dirConstraint =
                new CSComparisonConstraint(
                    "kind",
                    null,
                    null,
                    null, CSAttributeCase.DEFAULT,
                    CSOperator.EQUALS,
                    Integer.toString(2));
            CSQuery query = new CSQuery(attrSelector, dirConstraint, null);

            CSIterator i = sitesDir.getFiles(query.toString(), 0, -1);
            while (i.hasNext()){
            	sites.add((((CSFile) i.next())).getVPath());  	
            }


            return sites;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get site listing " +  vPath, e);
        }
    }
    
    /**
     * Returns a list of all the live sites for a given store
     * @return java.util.List of {@link Site} objects.
     */
    public List loadAllAvailableSites(String currentStore) throws BusinessException
    {
        // Lists sites across stores without a writability filter, then parses each one.
        return loadSites(getSites(currentStore, false, false, false));
    }

    /**
     * Scans writable sites across all stores and reads each site file's id attribute directly. For
     * ids contained in siteIds, the site's site-map vpath is added. Files without the attribute
     * are skipped, and results follow the sorted order of the site list.
     */
    public List getSiteMaps(Collection siteIds) throws BusinessException
    {
        try
        {
            BeanList beanList = getSites(null, false, true, false);
            List siteMaps = new ArrayList();
            for (Iterator i = beanList.iterator(); i.hasNext();)
            {
                LabelValueBean site = (LabelValueBean) i.next();
                CSVPath siteVpath = new CSVPath(VPathHelper.getInstance().getSiteFileVPath(site.getValue()));
                CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot()
                        .lookupByVPath(siteVpath);
                String id = NodeHelper.getStringEA(file, "TeamSite/LiveSite/Id");
                if (id != null && siteIds.contains(id))
                    siteMaps.add(VPathHelper.getInstance().getSiteMapVPath(site.getValue()));
            }
            return siteMaps;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get sites map", e);
        }
    }

    /**
     * Loads each site
     * @param siteBeans List of beans whose {@link LabelValueBean#getValue()} is a site vpath
     * @return java.util.List of {@link Site} objects.
     */
    protected List<Site> loadSites(List<LabelValueBean> siteBeans) throws BusinessException
    {
        // getSite returns null when a site file is missing, and that null is added to the list as
        // it is. Runtime failures, BusinessException among them, are logged and the site is left
        // out, so one broken site doesn't abort the whole listing.
        List<Site> sites = new ArrayList<Site>(siteBeans.size());
        for (LabelValueBean bean : siteBeans)
        {
            String siteVPath = bean.getValue();
            try
            {
                Site site = getSite(siteVPath);
                sites.add(site);
            }
            catch (RuntimeException e)
            {
                mLogger.error("Error loading site: " + siteVPath, e);
            }
        }
        return sites;
    }

    /**
     * Returns a list of all the writable sites for a given store
     * @param currentStore
     * @return BeanList with a list of LabelValueBean objects.
     */
    public BeanList getWritableSites(String currentStore) throws BusinessException
    {
        // Sites in writable site folders across stores, sorted, with the current store searched
        // first.
        return getSites(currentStore, false, true, false);
    }

    /**
     * Returns a list of all the live sites for a given store
     * @param currentStore
     * @return BeanList with a list of LabelValueBean objects.
     */
    public BeanList getAvailableSites(String currentStore) throws BusinessException
    {
        // All readable sites across stores, sorted, with no writability filter.
        return getSites(currentStore, false, false, false);
    }

    /**
     * Returns a list of all the live sites for a given store
     * @param currentStore
     * @return  BeanList with a list of LabelValueBean objects.
     */
    public BeanList getAvailableRegularSites(String currentStore) throws BusinessException
    {
        // Same cross-store search as getAvailableSites: readable sites, no writability filter,
        // sorted.
        return getSites(currentStore, false, false, false);
    }

    /**
     * Returns true if a live site is available for the given store, else false.
     * @param currentStore
     */
    public boolean hasAvailableSite(String currentStore) throws BusinessException
    {
        // Stops at the first site found; unlike isSiteAvailable, this assumes getSites never
        // returns null.
        return getSites(currentStore, false, false, true).getLength() > 0;
    }

    public BeanList getEditableSites(String workareaVPath) throws BusinessException
    {
        // Writable sites of the single workarea holding the vpath, as label/value beans in the
        // order the packer keeps them; the list is not sorted here.
        LabelValuePacker lvp = new LabelValuePacker();
        getSites(VPathHelper.getInstance().getAreaVPath(workareaVPath), true, false, lvp);
        return (BeanList) lvp.getPackage();
    }    
    
    /**
     * Returns a list of all the editable sites for a given workarea
     * @param workareaVPath
     * @return BeanList with a list of LabelValueBean objects.
     */
    public BeanList getEditableRegularSites(String workareaVPath) throws BusinessException
    {
        // Same single-workarea, writable-only scan as getEditableSites.
        LabelValuePacker lvp = new LabelValuePacker();
        getSites(VPathHelper.getInstance().getAreaVPath(workareaVPath), true, false, lvp);
        return (BeanList) lvp.getPackage();
    }

    /**
     * Returns a list of all the sites 
     * @return BeanList with a list of LabelValueBean objects.
     */
    public BeanList getAllSites() throws BusinessException
    {
    	// Visits every store, livesite and iwadmin included, and every workarea of each branch
    	// whatever the user, with no writability filter. Results from all workareas are merged and
    	// sorted once at the end.
    	BeanList list = new BeanList();
        try 
        {
            CSStore[] stores = mLiveSiteContext.getCSClient().getRoot().getStores();
            for (int i=0; i<stores.length; i++)
            {
                CSStore store = stores[i];
                mLogger.debug("store: "+store.getName());
                
                List branches = getBranches(store);
                Iterator iter = branches.iterator();
                while(iter.hasNext())
                {
                    CSBranch branch = (CSBranch)iter.next();
                    mLogger.debug("branch: "+branch.getName());
                    
                    CSWorkarea[] workareas = branch.getWorkareas();
                    for (int k=0; k<workareas.length; k++)
                    {
                        CSWorkarea workarea = workareas[k];
                        mLogger.debug("workarea: "+workarea.getName());
                        
                        LabelValuePacker lvp = new LabelValuePacker();
                        getSites(workarea.getVPath().toString(), false, false, lvp);                        
                        BeanList sites = (BeanList) lvp.getPackage();
                        list.addAll(sites);
                    }
                }
            }
    
    		Collections.sort(list);
            return list;
        } 
        catch (CSException e) 
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get sites", e);
        }
    }

    
    /**
     * Returns a list of sites under the workareas.
     * If a currentStore is passed in, it is put as the first store to display in the list.
     * @param currentStore may be null
     * @param onlyOwned if true, only show owned workareas
     * @param onlyWritable if true, only show sites in writable workareas
     * @param onlyFirst if true, returns the BeanList with the first encountered site
     * @return
     */
    public BeanList getSites(String currentStore, boolean onlyOwned, boolean onlyWritable,
                             boolean onlyFirst) throws BusinessException
    {
        mLogger.debug("params: " + currentStore + ", " + onlyOwned + ", " + onlyWritable + ", " + onlyFirst);
        try
        {
            BeanList list = new BeanList();

            CSStore[] stores = mLiveSiteContext.getCSClient().getRoot().getStores();
            // Moving the current store to the front means that, with onlyFirst, a site in the
            // current store is preferred over sites in other stores.
            reorderStores(currentStore, stores);

            for (int i = 0; i < stores.length; i++)
            {
                CSStore store = stores[i];
                // the livesite and iwadmin stores are only searched when one of them is the current store
                if ("livesite".equals(currentStore) || "iwadmin".equals(currentStore) ||
                    !(store.getName().equals("livesite") || store.getName().equals("iwadmin")))
                {
                    mLogger.debug("store: " + store.getName());
                    List branches = getBranches(store);
                    Iterator iter = branches.iterator();
                    while (iter.hasNext())
                    {
                        CSBranch branch = (CSBranch) iter.next();
                        mLogger.debug("branch: " + branch.getName());

                        CSWorkarea[] workareas = null;

                        // With onlyOwned, the workareas are those owned by the user. Otherwise,
                        // all workareas are taken when hasWorkAreaOverride holds for the branch,
                        // and the user's workareas when it doesn't.
                        if (onlyOwned)
                            workareas = branch.getWorkareasOwnedByUser(null, false);
                        else if (hasWorkAreaOverride(branch))
                            workareas = branch.getWorkareas();
                        else
                            workareas = branch.getWorkareasForUser(null, false);

                        for (int k = 0; k < workareas.length; k++)
                        {
                            CSWorkarea workarea = workareas[k];
                            mLogger.debug("workarea: " + workarea.getName());

                            LabelValuePacker lvp = new LabelValuePacker();
                            // onlyFirst is passed down so the scan of a single workarea can also
                            // stop at its first site.
                            getSites(workarea.getVPath().toString(), onlyWritable, onlyFirst, lvp);
                            BeanList sites = (BeanList) lvp.getPackage();
                            list.addAll(sites);

                            // The early return skips the final sort, so a result cut short by
                            // onlyFirst comes back unsorted.
                            if (onlyFirst && list.getLength() > 0)
                            { // if we only need the first one and we already got it
                                mLogger.debug("Returning site: " + ((LabelValueBean) list.get(0)).getValue());
                                return list;
                            }
                        }
                    }
                }
            }

            Collections.sort(list);
            return list;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get sites", e);
        }
    }

    /**
     * Lists workareas of every store except livesite and iwadmin. The label has the form "store :
     * branch : area", for example "web : main : wa1", and the value is the workarea vpath. With a
     * null permission every workarea found is listed; otherwise mLiveSiteContext.isPermitted
     * decides for each one.
     */
    public BeanList getAvailableWorkAreas(String branchPermission)
    {
        try
        {
            BeanList list = new BeanList();
            
            CSClient client = mLiveSiteContext.getCSClient();
            CSStore[] stores = client.getRoot().getStores();

            for (int i = 0; i < stores.length; i++)
            {
                CSStore store = stores[i];
                if (!(store.getName().equals("livesite") || store.getName().equals("iwadmin")))
                {
                    mLogger.debug("store: "+store.getName());
                    List branches = getBranches(store);
                    Iterator iter = branches.iterator();
                    while(iter.hasNext())
                    {
                        CSBranch branch = (CSBranch)iter.next();
                        mLogger.debug("branch: "+branch.getName());
                        
                        // Unlike getSites, the current user is passed explicitly when override is
                        // off.
                        CSWorkarea[] workareas = hasWorkAreaOverride(branch) ? branch.getWorkareas() : branch.getWorkareasForUser(client.getCurrentUser(), false);
                        
                        for (int k=0; k<workareas.length; k++)
                        {
                            CSWorkarea workarea = workareas[k];
                            mLogger.debug("workarea: "+workarea.getName());
                            
                            if (branchPermission == null || mLiveSiteContext.isPermitted(branchPermission, workarea))
                            {
                            	CSVPath vpath = workarea.getVPath();
                                String label = vpath.getStoreName() + " : " + vpath.getBranchName() + " : " + vpath.getAreaName();
                                list.add(new LabelValueBean(label, vpath.toString()));
                            }
                        }
                    }
                }
            }
            
            Collections.sort(list);                
            
            return list;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get sites", e);
        }
    }

    /**
     * Places the named store in first index in the stores array.
     * @param currentStore This param may be null.
     * @param stores An unordered array of stores.
     * @throws CSException
     */
    private void reorderStores(String currentStore, CSStore[] stores) throws CSException
    {
        /* make the site switcher start at the current store */
        int pos = -1;
        // Finds the first store whose name equals currentStore; a null currentStore matches
        // nothing, and the loop ends as soon as a match is found.
        for (int cnt = 0; cnt < stores.length && pos == -1; cnt++)
            if (stores[cnt].getName().equals(currentStore))
                pos = cnt;

        // The stores are swapped, not rotated: for [a, b, c] with currentStore c, the array
        // becomes [c, b, a]. A match at index 0, or no match, leaves the array unchanged. The
        // caller's array is changed in place.
        if (pos > 0)
        {
            /* swap pos */
            CSStore tmp = stores[0];
            stores[0] = stores[pos];
            stores[pos] = tmp;
        }
    }
    
    public static boolean isEstudio(CSSimpleFile simpleFile) throws CSException
    {
    	CSExtendedAttribute eaIsEstudio = simpleFile.getExtendedAttribute(EA_LS_ESTUDIO);
    	// True only when the attribute exists and its value equals Constants.TRUE; a missing
    	// attribute or a null or empty value gives false.
    	if (eaIsEstudio != null && eaIsEstudio.value != null && !eaIsEstudio.value.isEmpty() && eaIsEstudio.value.equals(Constants.TRUE))
    		return true;
    	else
    		return false;
    }

    /**
     * Returns a list of sites under the workarea.
     * @param workareaVPath Workarea vpath to get sites from.
     * @param onlyWritable If true, this method returns only writable sites.
     * @param onlyFirst If true, this method will only the first encountered site.
     * @param packer
     * @throws BusinessException
     */
    public void getSites(String workareaVPath, boolean onlyWritable, boolean onlyFirst, SitePacker packer)
            throws BusinessException
    {
        // Adds nothing when the sites folder is missing, is not of kind 2 or is unreadable. Only a
        // CSException from the folder lookup or its listing ends the call; failures for single
        // sites are logged further down.
        mLogger.debug("params: " + workareaVPath + ", " + onlyWritable + ", " + onlyFirst);
        try
        {
            VPathHelper vpathHelper = VPathHelper.getInstance();
            String sitesDirVPath = vpathHelper.getSitesDirVPath(workareaVPath);
            CSNode sitesDirNode = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(
                    new CSVPath(sitesDirVPath));
            if (sitesDirNode != null && sitesDirNode.getKind() == 2
                && sitesDirNode.isReadable()) // the sites dir exists
            {
                CSDir sitesDir = (CSDir) sitesDirNode;
                mLogger.debug("sites: " + sitesDir.getVPath());
                CSNode[] children = sitesDir.getChildren();
                for (int i = 0; i < children.length; i++)
                {
                    CSNode child = children[i];
                    // Only readable children of kind 2 are considered; other entries in the sites
                    // folder are ignored.
                    if ((child.getKind() == 2) && child.isReadable())
                    {
                        String siteFileVPath = child.getVPath().concat("default.site").toString();

                        // default.site is appended only to build a path. getSiteVPath maps it back
                        // to the site folder, and siteExists then checks both that the folder is a
                        // site folder and that its file exists.
                        String siteDirVPath = vpathHelper.getSiteVPath(siteFileVPath);
                        if (siteExists(siteDirVPath))
                        { // this dir is an actual site
                            CSNode siteFile = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(
                                    new CSVPath(siteFileVPath));
                            if (siteFile != null && siteFile.getKind() == 1)
                            { // there is  a valid site file
                                try
                                {
                                    CSDir siteDir = (CSDir) child;
                                    mLogger.debug("site: " + siteDir.getName());

                                    // With onlyWritable, the site folder must be both readable and
                                    // writable; otherwise every readable site is taken.
                                    if (!onlyWritable
                                        || (onlyWritable && siteDir.isReadable() && siteDir.isWritable())) // site is writable
                                    {

                                        Site site = loadSite((CSSimpleFile) siteFile);
                                        // A site whose file has no locale gets the branch's master
                                        // locale, when the branch has one. The change is made only
                                        // in memory and is not saved.
                                        if(site.getLocale() == null)//fall back to getting the locale from the branch
                                        {
                                        	BranchConfigProviderIfc blc = BranchConfigProviderFactory.getProvider();
                                        	CSBranch branch = mLiveSiteContext.getCSClient().getBranch(
                                        			new CSVPath(vpathHelper.getBranchVPath(siteFileVPath)), true);
                                        	Locale masterLocale = blc.getMasterLocale(mLiveSiteContext.getCSClient(), branch);
                                        	if(masterLocale != null)
                                        	{
                                        		site.setLocale(masterLocale.toString());
                                        	}
                                        }
                                        mLogger.debug("found site: " + site.getVPath());
                                        packer.addSite(site);
                                        // The test looks at the packer's whole package, not at
                                        // this one site, so the scan ends as soon as the packer
                                        // holds any site.
                                        if (onlyFirst && !packer.getPackage().isEmpty())
                                        {
                                            mLogger.debug("returning site: " + site.getVPath());
                                            return;
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A site that fails to parse, or whose branch lookup fails, is
                                    // logged and skipped, and the scan goes on with the next
                                    // child.
                                    mLogger.error("Corrupt or unreadable default.site file: " + siteFileVPath, e);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get sites", e);
        }
    }
    
    /**
     * Filters an already filled packer by the type marker in each default.site. "CCPro" keeps
     * sites not marked as the other kind, and "Estudio" keeps only marked ones, both ignoring
     * case. The result is a MasterSitePacker when g11nEnabled and a SiteObjectPacker otherwise.
     * Sites whose file is missing or not of kind 1 are dropped.
     */
    public SitePacker<Site> getFilteredSites(String workareaVPath,SitePacker packer, boolean g11nEnabled, String siteType) 
    														throws BusinessException
    {
        SitePacker<Site> filteredPacker = g11nEnabled ? new MasterSitePacker() : new SiteObjectPacker();
        
        List<Site> siteList = packer.getPackage();

		try {
			if(siteList != null) {
				for (Site site : siteList) {
					String siteFileVPath = site.getVPath() + "/" + "default.site";
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("siteFile VPath" + siteFileVPath);
					}
					CSNode siteFile = mLiveSiteContext.getCSClient().getFile(new CSVPath(siteFileVPath));
					if (siteFile != null && siteFile.getKind() == 1)
					{
						if(CCPRO_SITE.equalsIgnoreCase(siteType) && !isEstudio((CSSimpleFile)siteFile))
						{
							filteredPacker.addSite(site);
						}
						else if(ESTUDIO_SITE.equalsIgnoreCase(siteType) && isEstudio((CSSimpleFile)siteFile))
						{
							filteredPacker.addSite(site);
						}
					}
				}
			}
			return filteredPacker;
		} catch (CSInvalidVPathException e) {
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Invalid site file vpath", e);
		} catch (CSObjectNotFoundException e) {
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Object not found for invalid site vpath", e);
		} catch (CSException e) {
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get sites", e);
		}
    }    
    
    /**
     * Utility method for getting only master sites, this version is for efficiency
     * when not having to update all the sites.
     */
    public SitePacker<Site> getMasterSites(String workareaVPath) throws BusinessException
    {
        // Every readable site of the workarea is handed to a MasterSitePacker, with no writability
        // filter and no early stop.
        SitePacker<Site> packer = new MasterSitePacker();
        getSites(workareaVPath, false, false, packer);
        return packer;
    }

    public SitePacker<Site> getChildSites(String masterSiteVpath) throws BusinessException
    {
        try
        {
            // The input is reduced to its site folder and then to its site file, so any vpath
            // inside the master site works. The globalization service lists that file's rendition
            // files within the same workarea, and each one is parsed with loadSite. Any failure,
            // including a missing site file, becomes a BusinessException that names the vpath.
            String siteFileVpath = VPathHelper.getInstance().getSiteFileVPath(VPathHelper.getInstance().getSiteVPath(masterSiteVpath));
            CSClient client = mLiveSiteContext.getCSClient();
            GlobalizationService g11nHelper = GlobalizationServiceFactory.getInstance(client);
            CSVPath siteFileCSVpath = new CSVPath(siteFileVpath);
            CSWorkarea area =  client.getWorkarea(siteFileCSVpath.getArea(), true);
            SitePacker<Site> packer = new SiteObjectPacker();
            for (CSSimpleFile file : (List<CSSimpleFile>) (List) g11nHelper.getRenditionFiles(
                    (CSSimpleFile) client.getFile(new CSVPath(siteFileVpath)), area))
            {
                packer.addSite(loadSite(file));
            }
            return packer;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error loading child sites for master: "
                                                                   + masterSiteVpath, e);
        }
    }
    
    public boolean isMasterSite(String vpath)
    {
        try
        {
            // Gives false when the vpath maps to no site file path, or when the file is missing or
            // not of kind 1. Otherwise G11NUtilities decides from the file whether it is in the
            // master locale. Errors are wrapped and rethrown, not answered with false.
            String siteVpath = VPathHelper.getInstance().getSiteFileVPath(vpath);
            if(siteVpath == null)
            {
                return false;
            }
            CSClient client = mLiveSiteContext.getCSClient();
            CSFile siteFile = client.getFile(new CSVPath(siteVpath));
            if (siteFile == null || siteFile.getKind()!=1)
            {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Site file cannot be found for " + vpath);
                return false;
            }
            else
                return G11NUtilities.isFileOfMasterLocale(client, (CSSimpleFile) siteFile);
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to check for master site file " + vpath, e);
        }
    }
    
    /**
     * Find a master site for the given vpath
     * If the vpath is a site, the corresponding site will be returned if it's a master site
     * Otherwise if the site passed in is a translation of a master site, the corresponding master
     * site will be returned
     * Else if the vpath passed in is not inside a site, then all master sites
     * in the workarea are returned
     * @param vpath
     */
    public SitePacker<Site> getMasterSite(String vpath) throws BusinessException
    {
        try
        {
            SitePacker<Site> packer = new MasterSitePacker();
            VPathHelper vpathHelper = VPathHelper.getInstance();
            // Inside a site folder, at most one site is returned: the master of that site, or the
            // site itself when it is the master.
            if(vpathHelper.isInSite(vpath))
            {
                String siteVpath = vpathHelper.getSiteVPath(vpath);
                String siteFileVpath = vpathHelper.getSiteFileVPath(siteVpath);
                CSFile siteFileNode = mLiveSiteContext.getCSClient().getFile(
                        new CSVPath(siteFileVpath));
                Site site = null;
                // A missing site file, or a node of kind 3, returns the empty packer rather than
                // failing.
                if (siteFileNode == null || siteFileNode.getKind()==3)
                {
                    if (LOGGER.isDebugEnabled()) LOGGER.debug("No site found for " + vpath);
                    return packer;
                }
                else
                {
                    CSSimpleFile siteFile = (CSSimpleFile) siteFileNode;
                    // Reading the master id attribute avoids parsing the XML. Without that
                    // attribute, the site is parsed, and if it isn't a master, its master is
                    // looked up by id in the same sites folder.
                    String masterSiteId = NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/MasterSiteId");// shortcut
                    if(masterSiteId==null)
                    {
                        site = loadSite(siteFile);
                        if(!site.isMasterSite())
                        {
                            masterSiteId=site.getMasterSiteId(); // backup method
                            site = getSiteById(masterSiteId, siteFileVpath);
                        }
                    }
                    else
                    {
                        // With the attribute present, equality with the site's own id marks a
                        // master, matching how insertSite seeds a new site.
                        String siteId = getId(siteFile);
                        if(masterSiteId.equals(siteId))
                            site=loadSite(siteFile);
                        else
                            site = getSiteById(masterSiteId, siteFileVpath);
                    }
                    packer.addSite(site);
                }
            }
            else
            {
                String workareaVPath = vpathHelper.getAreaVPath(vpath);
                // Outside a site, the workarea is scanned with onlyFirst set, so the scan ends as
                // soon as the packer holds a site.
                getSites(workareaVPath, false, true, packer);
            }
            return packer;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to find a Master Site for vpath: "+vpath, e);
        }
    }

    /**
     * Obtain the locale of the given vPath
     * @param assetVpath vPath to compute the locale for
     * @return LabelValueBean tuple of name (display value) and locale (key) for the site in which the given vPath resides
     */
    public LabelValueBean getSiteLocale(String assetVpath)
    {
    	// For a vpath outside any site, both label and value stay null. Otherwise the label is the
    	// site's locale name and the value its locale code.
    	LabelValueBean lvbean = new LabelValueBean(null, null);
        String siteVpath = VPathHelper.getInstance().getSiteVPath(assetVpath);
        if(siteVpath != null)
        {
            Site site = getSite(siteVpath);
            lvbean.setLabel(site.getLocaleName());
            lvbean.setValue(site.getLocale());
        }
        return lvbean;
    }

    /**
     * Get the site given the current request vpath
     */
    public Site getCurrentSite(String currentVPath) throws BusinessException
    {
        try
        {
            // Fallback order: first the site that holds currentVPath, if its site file exists and
            // the node at currentVPath is readable; then the first site found across stores, with
            // the vpath's own store first.
            String siteVPath = VPathHelper.getInstance().getSiteFileVPath(currentVPath);

            // The readability test is made on currentVPath itself, not on the site folder, so an
            // unreadable file inside a readable site also leads to the fallback.
            if (siteVPath != null && NodeHelper.fileExists(siteVPath, mLiveSiteContext.getCSClient()))
            { // there is a site for this area
                try
                {
                    CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(
                            new CSVPath(currentVPath));

                    if (node != null && node.isReadable())
                    {
                        return getSite(siteVPath);
                    }

                    if (mLogger.isDebugEnabled()) mLogger.debug("Site is not readble. The first available site in store is taken into consideration");
                }
                catch (CSException e)
                {
                    // A failed lookup is only logged at debug level, and control falls through to
                    // the store-wide fallback.
                    if (mLogger.isDebugEnabled()) mLogger.debug("Site is inaccessible. The first available site in store is taken into consideration." + e.getMessage());
                }
            }

            // not on a readable site, see if there is an available site for this store
            String store = VPathHelper.getInstance().getStoreName(currentVPath);
            // The fallback asks only for the first site. livesite and iwadmin are searched only
            // when one of them is the vpath's store.
            BeanList sites = getSites(store, false, false, true);
            if (sites != null && sites.getLength() > 0)
            {
                // use the first site encountered to be the current Site
                LabelValueBean first = (LabelValueBean) sites.get(0);
                return getSite(first.getValue());
            }
        }
        catch (BusinessException e)
        { // no site available for this store
            // Any failure, including errors from the fallback, is reported as NO_SITES_AVAILABLE,
            // with the cause kept.
            throw new BusinessException(BusinessErrors.NO_SITES_AVAILABLE,
                                        "Unable to get current site.", e);
        }
        catch (CSException e)
        { // no site available for this store
            throw new BusinessException(BusinessErrors.NO_SITES_AVAILABLE,
                                        "Unable to get current site.", e);
        }
        throw new BusinessException(BusinessErrors.NO_SITES_AVAILABLE,
                                    "There are no available sites.  Please create a site.");
    }
    
    public boolean canCreateSite(String vPath) throws BusinessException
    {
        try
        {
            // Creation is considered only inside a workarea, and only in a test branch or outside
            // the admin store.
            if ( (VPathHelper.getInstance().isInTestBranch(vPath) || !VPathHelper.getInstance().isInAdminStore(vPath)) &&
                VPathHelper.getInstance().isInWorkarea(vPath))
            {
                String sitesDirVPath = VPathHelper.getInstance().getSitesDirVPath(vPath);

                CSNode sitesDir = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(
                        new CSVPath(sitesDirVPath));

                if (sitesDir != null && sitesDir.getKind()==2) // the sites dir exists
                {
                    // the site may not be creatable, but at least there is a place to create it in.
                    // others should be able to handle the situation if it is not actually creatable
                    // (participation permission comes to mind).
                    if(sitesDir.isReadable() && ((CSDir)sitesDir).isWritable())
                        return true;
                    else
                        return false;
                }
                else
                { // if the sites dir does not exist in a workarea
                    // Without a sites folder, the workarea and its root directory must both be
                    // readable and writable, since the folder would have to be created as well.
                    String areaVPath = VPathHelper.getInstance().getAreaVPath(vPath);
                    CSWorkarea workarea = (CSWorkarea)mLiveSiteContext.getCSClient()
                            .getRoot().lookupByVPath(new CSVPath(areaVPath));
                    if(workarea != null && workarea.isReadable() && workarea.isWritable()
                    		&& workarea.getRootDir().isReadable() && workarea.getRootDir().isWritable())
                    { // you can create both a sites directory and a site in this workarea because
                        // you have full permission to a workarea root
                        return true;
                    }
                }
            }
            return false;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to check Site creation", e);
        }
    }

    public MyWorkareaBean[] getWorkareaBeans(CSArea[] areas) throws BusinessException
    {
        try
        {
            Preferences prefs = mLiveSiteContext.getSession().getPreferences();
            Map areaStates = prefs.getMyWorkareasPreference();

            // One bean per area, in input order, so the result lines up index by index with areas.
            MyWorkareaBean areaBeans[] = new MyWorkareaBean[areas.length];
            for (int i = 0; i < areas.length; i++)
            {
                CSArea area = areas[i];
                String areaVPath = area.getVPath().toString();

                MyWorkareaBean areaBean = new MyWorkareaBean();
                areaBean.setArea(area);
                // An area is shown expanded unless its stored preference is explicitly FALSE, so
                // areas with no stored state start expanded.
                if (Boolean.FALSE.equals(areaStates.get(areaVPath)))
                    areaBean.setExpanded(false);
                else
                    areaBean.setExpanded(true);

                LabelValuePacker lvp = new LabelValuePacker();
                // Only writable sites are collected, as folder nodes looked up from their vpaths,
                // then ordered by SITE_NAME_ORDER.
                getSites(areaVPath, true, false, lvp);

                BeanList sites = (BeanList) lvp.getPackage();
                Iterator it = sites.iterator();
                while (it.hasNext())
                {
                    LabelValueBean lvBean = (LabelValueBean) it.next();
                    String siteVPath = lvBean.getValue();
                    CSNode siteDir = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(
                            new CSVPath(siteVPath));
                    areaBean.getSiteDirs().add(siteDir);
                }
                Collections.sort(areaBean.getSiteDirs(), SITE_NAME_ORDER);

                areaBeans[i] = areaBean;
            }

            return areaBeans;
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load site dir.", e);
        }
    }

    /**
     * Orders site folders by name with String.compareTo, so case matters: "Zeta" sorts before
     * "alpha". A Comparator can't throw checked exceptions, so a CSException is wrapped in
     * BusinessException, which has to be unchecked for this to compile.
     */
    protected static final Comparator SITE_NAME_ORDER = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            try
            {
                CSDir dir1 = (CSDir) o1;
                CSDir dir2 = (CSDir) o2;
                return dir1.getName().compareTo(dir2.getName());
            }
            catch (CSException e)
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access site dir", e);
            }
        }
    };

    public SitePagesBean[] getSitePagesBeans(CSFile[] files) throws BusinessException
    {
        try
        {
            Preferences prefs = mLiveSiteContext.getSession().getPreferences();
            // Groups modified files by the site folder that holds them. Files outside any site,
            // and a site vpath that isn't a folder, go into one general bean. A site bean starts
            // expanded only when its preference is explicitly TRUE, the opposite default to
            // getWorkareaBeans.
            Map siteStates = prefs.getMyWorksInProgressPreference();

            Map myPagesBeans = new HashMap();
            SitePagesBean generalBean = new SitePagesBean(); // for things not in sites
            for (int i = 0; i < files.length; i++)
            {
                CSFile file = files[i];
                // Hole entries are skipped and appear in no bean.
                if (file instanceof CSHole)
                    continue;

                String vpath = file.getVPath().toString();
                String siteDirVPath = VPathHelper.getInstance().getSiteVPath(vpath);

                SitePagesBean bean;
                if (siteDirVPath != null) // the file is under a site dir
                {
                    bean = (SitePagesBean) myPagesBeans.get(siteDirVPath);
                    if (bean == null)
                    {
                        bean = new SitePagesBean();
                        // When the file is the site folder itself, it is used directly; otherwise
                        // the folder is looked up from its vpath, once per site, because later
                        // files find the bean in the map.
                        if (siteDirVPath.equals(vpath)) // this is the site dir
                        {
                            if (file instanceof CSDir)
                                bean.setSiteDir((CSDir) file);
                            else
                                // failsafe in case the site vpath is not a directory
                                bean = generalBean;
                        }
                        else
                        { // read the CSDir based on its vpath from the file
                            CSDir dir = (CSDir) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(
                                    new CSVPath(siteDirVPath));
                            bean.setSiteDir(dir);
                        }
                        bean.setExpanded(Boolean.TRUE.equals(siteStates.get(siteDirVPath)));
                        myPagesBeans.put(siteDirVPath, bean);
                    }
                }
                else
                    // belongs in general
                    bean = generalBean;

                bean.getModifiedFiles().add(file);
            }

            // Site beans are sorted by their own ordering, and the general bean is always appended
            // last, even when empty, so the array has one more entry than there are sites.
            List beansList = new ArrayList(myPagesBeans.values());
            Collections.sort(beansList);
            beansList.add(generalBean); // the general bean is the last one
            SitePagesBean[] sitePagesBeans = (SitePagesBean[]) beansList
                    .toArray(new SitePagesBean[myPagesBeans.size()]);

            return sitePagesBeans;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to calculate site resources.", e);
        }
    }

    /**
     * Determine whether the given vpath represents a site
     * 
     * @param siteVPath
     * @return
     */
    public boolean siteExists(String siteVPath)
    {
        try
        {
            // A vpath that VPathHelper doesn't recognise as a site folder gives false before the
            // site file is checked.
            if (!VPathHelper.getInstance().isSiteDir(siteVPath)) return false;

            return NodeHelper.fileExists(VPathHelper.getInstance().getSiteFileVPath(siteVPath),
                                         mLiveSiteContext.getCSClient());
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "error checking for site file");
        }
    }

    public Map<String, Site> getEditableSitesById(String workareaVpath)
    {
        // The workarea's writable sites, parsed and keyed by id.
        BeanList lvBeans = getEditableSites(workareaVpath);
        List<Site> sites = loadSites(lvBeans);
        return organizeSitesById(sites);
    }

    public Map<String, Site> getWritableSitesById()
    {
        // Writable sites across all stores, with no current store put first, keyed by id.
        List<Site> writableSites = loadAllWritableSites(null);
        return organizeSitesById(writableSites);
    }

    protected Map<String, Site> organizeSitesById(List<Site> sites)
    {
        // When two sites share an id, the later one in the list replaces the earlier one.
        Map<String, Site> sitesById = new HashMap<String, Site>();
        for (Site site : sites)
            sitesById.put(site.getId(), site);
        return sitesById;
    }

    public Map<String, Site> getAvailableSitesById()
    {
        // All readable sites across stores, keyed by id.
        return organizeSitesById(loadSites(getAvailableSites(null)));
    }
    
    public Set getAllSiteAliasConstraints(String workareaVpath){
        // Each site of the workarea gives one term built from its folder name, its name and the
        // type "siteName". This differs from the "site" type that validateSite compares against.
        Set siteAliasConstraints = new HashSet();
        SiteObjectPacker sitePacker = new SiteObjectPacker();
        getSites(workareaVpath, false, false, sitePacker);
        List sites = sitePacker.getPackage();
        Iterator iter = sites.iterator();
        while (iter.hasNext())
        {
          Site site = (Site) iter.next();
          ReservedAliasTerm nodeAlias = new ReservedAliasTerm(site.getDirectory(),
                      site.getName(), "siteName");
          siteAliasConstraints.add(nodeAlias);
        }
        return siteAliasConstraints;
    }

    public void reIdSite(String siteFileVpath, ReIdHelper helper)
    {
        try
        {
            // A missing site file is rejected before parsing. Saving through saveSiteFile also
            // rewrites the id attributes from the new values that reId assigned.
            CSSimpleFile siteFile = loadSiteFile(siteFileVpath);
            if (siteFile == null)
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Invalid site file vpath: " + siteFileVpath);
            Site site = loadSite(siteFile);
            site.reId(helper);
            saveSiteFile(site, siteFile);
        }
        catch (CSInvalidVPathException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Invalid site file vpath: " + siteFileVpath, e);
        }
        catch (CSObjectNotFoundException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Invalid site file vpath: " + siteFileVpath, e);
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error assigning new ID to site: " + siteFileVpath, e);
        }
    }
    
    public String getSiteFamilies(String path) throws Exception 
    {	
    	LiveSiteContextService lsContext = mLiveSiteContext;
		// A second BusinessSite on the same context does the lookups below.
		BusinessSite bizSite = new BusinessSite(lsContext);
		
		String workareaVPath = new VPathHelper().getAreaVPath(path);
		// allSites holds what getMasterSites returns for the workarea, and defaultSite holds the
		// name of the master for path, or an empty string when none is found.
		SitePacker<Site> masterSites = bizSite.getMasterSites(workareaVPath);

		List<Site> masterSite = bizSite.getMasterSite(path).getPackage();

		// Stays an empty string when path has no master site, and is serialized that way.
		String selectedSiteName = "";
		
		if (masterSite.size() > 0) {
			selectedSiteName = masterSite.get(0).getName();
		} else {
			if(LOGGER.isDebugEnabled())	LOGGER.debug("no site families in WORKAREA for " + path);
		}

		Map sitesDataModel = new HashMap();
		sitesDataModel.put("allSites", masterSites.getPackage());
		sitesDataModel.put("defaultSite", selectedSiteName);
		
		String sitesJSON = JsonUtils.toJson(sitesDataModel, JSON_CONFIG_SITES);
		return sitesJSON;
	}
    
    public String getSiteFamilyLocales(String path, boolean setSelectedLocale) throws Exception
    {
    	// Display names use the JVM's default locale.
    	return getSiteFamilyLocales(path, setSelectedLocale, Locale.getDefault());
    }
    
    public String getSiteFamilyLocales(String path, boolean setSelectedLocale, Locale displayLocale) throws Exception 
    {
    	LiveSiteContextService lsContext = mLiveSiteContext;
		BusinessSite bizSite = new BusinessSite(lsContext);
		
		SiteObjectPacker allLocales = new SiteObjectPacker();
		// The master of path comes first, then its renditions, each given displayLocale.
		List<Site> masterSiteList = bizSite.getMasterSite(path).getPackage();
		
		if (masterSiteList.size() > 0) {
			String siteVpath = masterSiteList.get(0).getVPath();
			// The master is loaded again through getCurrentSite from its vpath rather than reused
			// from the packer, and it gets the branch master locale when its file has none.
			Site masterSite = bizSite.getCurrentSite(siteVpath);
			masterSite.setDisplayLocale(displayLocale);
			if(masterSite.getLocale() == null)//fall back to getting the locale from the branch
            {
            	BranchConfigProviderIfc blc = BranchConfigProviderFactory.getProvider();
            	CSBranch branch = mLiveSiteContext.getCSClient().getBranch(
            			new CSVPath(VPathHelper.getInstance().getBranchVPath(siteVpath)), true);
            	Locale masterLocale = blc.getMasterLocale(mLiveSiteContext.getCSClient(), branch);
            	if(masterLocale != null)
            	{
            		masterSite.setLocale(masterLocale.toString());
            	}
            }
			allLocales.addSite(masterSite);
			
			SitePacker<Site> childSites = bizSite.getChildSites(siteVpath);
			
			for(int i = 0; i < childSites.getPackage().size(); i++) {
				Site site = childSites.getPackage().get(i);
				site.setDisplayLocale(displayLocale);
				allLocales.addSite(site);
			}
		} else {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("No site family found for " + path);
		}
		
		Map localesDataModel = new HashMap();
		localesDataModel.put("allLocalesByContext", allLocales.getPackage());

		if(setSelectedLocale == true) {
			// selectedLocale is the locale code of the site that contains path, which is null
			// outside a site.
			String selectedLocale = bizSite.getSiteLocale(path).getValue();
			localesDataModel.put("selectedLocale", selectedLocale);
			
		}
		
		String localesJSON = JsonUtils.toJson(localesDataModel, JSON_CONFIG_SITE_LOCALES);
		return localesJSON;
	}
    
    public List<Site> getSiteFamilySites(Site site) throws BusinessException
    {
        List familySites = new ArrayList();
        
        
        // A master gives itself plus its renditions. A legacy site gives only itself. Any other
        // site is resolved to its master through getMasterSite, and the family is that master plus
        // the master's renditions.
        if (site.isMasterSite())
        {
            String siteVpath = site.getPath();
            
            familySites.add(site);
            SitePacker<Site> childSites = getChildSites(siteVpath);
            familySites.addAll(childSites.getPackage());
        }
        else if(site.isLegacySite())
        {
            familySites.add(site);
        }
        else
        {
            String siteVpath = site.getPath();
            
            SitePacker<Site> masterSite = getMasterSite(siteVpath);
            if (masterSite.getPackage().size()<=0)
                LOGGER.warn("Site has no family: " + site.getVPath());
            familySites.add(masterSite.getPackage().get(0));
            SitePacker<Site> childSites = getChildSites(masterSite.getPackage().get(0).getPath());
            familySites.addAll(childSites.getPackage());            
        }

        return familySites;
    }
    
    public void updateSiteAssetDependencies(CSDir root)
    {
        try
        {    
            CSClient client = mLiveSiteContext.getCSClient();    
            // Reworks the dependency data of every folder found under the sites folder of root's
            // area. For each one, the site file is loaded and saved again, its site-map id is
            // checked against the site id, and every page is updated. The old dependent-URIs
            // attribute is deleted from each file after the rewrite.
            String sd = VPathHelper.getInstance().getSitesDirVPath(root.getVPath().toString());
            CSDir sitesDir = (CSDir) mLiveSiteContext.getCSClient().getFile(new CSVPath(sd));    
            
            // An area without a sites folder is skipped with an info message instead of an error.
            if (sitesDir == null){
                mLogger.info("no sites skipping " + sd);
                return;
            }
            
            CSSelector attrSelector = new CSSelector(null);
            attrSelector.addAttribute(new CSSelectorAttribute("vpath", null, null, -1));
            CSComparisonConstraint dirConstraint =
                new CSComparisonConstraint(
                    "kind",
                    null,
                    null,
                    null,
                    null,
                    CSOperator.EQUALS,
                    Integer.toString(2));
            CSQuery query = new CSQuery(attrSelector, dirConstraint, null);
            CSIterator sites = sitesDir.getFiles(query.toString(), 0, -1);
            
            AssociationVersion associationVersion = AssociationVersion.getInstance();
            
            // The total size is used only for logging; the loop itself runs on hasNext.
            if (sites.getTotalSize() == 0){
                mLogger.info("no sites under sites folder " + sitesDir.getVPath());
            }
            else{
                mLogger.info("processing " + sites.getTotalSize() + " sites under " + sitesDir.getVPath());
            }
            
            // process each site
            while (sites.hasNext()){
                
                try{
                    CSDir siteDir = ((CSDir) sites.next());
                    CSVPath siteDirPath = siteDir.getVPath();
                    
                    String[] depEA = {"TeamSite/LiveSite/DependentURIs"};
                    
                    // process site.file
                    Site site = mLiveSiteContext.getBusinessSite().getSite(siteDirPath.concat("default.site").toString());
                    CSSimpleFile siteFile = (CSSimpleFile) client.getFile(siteDirPath.concat("default.site"));
                    mLogger.info("processing " + siteFile.getVPath());
                    
                    // Saving again re-registers the site's dependencies and resets its id
                    // attributes; the old attribute is removed only afterwards.
                    mLiveSiteContext.getBusinessSite().saveSiteFile(site, siteFile);
                    siteFile.deleteExtendedAttributes(depEA);
                    
                    // process site.map
                    CSSimpleFile siteMapFile = (CSSimpleFile) client.getFile(siteDirPath.concat("default.sitemap"));
                    mLogger.info("processing " + siteMapFile.getVPath());
                    
                    SiteMapXml siteMap = mLiveSiteContext.getBusinessSiteMap().getSiteMapXml(siteDirPath.concat("default.sitemap").toString());
                    // The site id goes through convert10to36 before it is compared with the
                    // site-map id. On a mismatch, the site map takes that converted value. The
                    // site map is saved in either case.
                    String siteId36 = UniqueIDGenerator.convert10to36(site.getId());
                    
                    if(!siteMap.getId().equals(siteId36))
                    {
                        mLogger.warn("SiteMap id: " + siteMap.getId() + " does not match site id: " + siteId36 + " for siteMap vpath: " + siteMapFile.getVPath());
                        mLogger.warn("Updated SiteMap id: " + siteId36);
                        siteMap.setId(UniqueIDGenerator.convert10to36(site.getId()));
                    }
                    
                    mLiveSiteContext.getBusinessSiteMap().updateSiteMapXml(siteMap);
                    siteMapFile.deleteExtendedAttributes(depEA);
                    
                    // process pages
                    BusinessPage bp = mLiveSiteContext.getBusinessPage();
                    // Page files matching ".*\\.page" are searched under the site folder, with no
                    // practical limit on the number of results.
                    CSIterator pages = siteDir.getFiles(4, 
                                                        null,
                                                        4, 
                                                        ".*\\.page",
                                                        0, 
                                                        Integer.MAX_VALUE, 
                                                        true);
                    
                    if (pages.getTotalSize() == 0) {
                        mLogger.info("no pages under site folder " + siteDir.getVPath());
                    } else {
                        mLogger.info("processing " + pages.getTotalSize() + " pages under " + siteDir.getVPath());
                    }
                    
                    while (pages.hasNext()) {
                        CSSimpleFile s = null;
                        try {
                            s = ((CSSimpleFile) pages.next());
                            
                            // Locked pages are unlocked first and are not locked again afterwards.
                            if(s.isLocked()){
                                s.unlock();
                            }
                            
                            mLogger.info("processing " + s.getVPath());
                            Page p = bp.getPage(s.getVPath().toString());
                            
                            // Each page is updated against the reloaded site. Then the old
                            // attribute is removed and the association version is stamped on the
                            // file.
                            bp.updatePage(p, site, false);
                            s.deleteExtendedAttributes(depEA);
                            associationVersion.setAssociationVersion(s);
                        }
                        catch(Exception e){
                            // A failure on one page is logged, and the loop goes on with the next
                            // page.
                            mLogger.error("Site Asset - Failed file : " + s.getVPath() + ", ", e);
                        }
                    }
    
                }
                catch(Exception e){
                    // A failure for one site, such as a missing site file or site map, is logged
                    // without its stack trace, and the next site is processed.
                    mLogger.error("Site Asset - Failed  : , "  + e);
                }
            }
        }
        catch (BusinessException e) {
            throw e;
        }
        catch (Exception e) {
            // Only failures before the site loop, such as the folder lookup or the query, end the
            // call.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to update asset deps", e);
        }
    }    

    public boolean isSiteInMigration(String siteVPath) throws CSException {
        // The argument is used directly as the site file's vpath; no default.site is appended
        // here.
        CSSimpleFile simpleFile = loadSiteFile(siteVPath);
        CSExtendedAttribute isInSitepubMigration = (CSExtendedAttribute) simpleFile.getExtendedAttribute("TeamSite/LiveSite/SitePubMigration/status");
        // True only when the migration status attribute equals "InProgress", ignoring case.
        return (isInSitepubMigration.getValue() != null && "InProgress".equalsIgnoreCase(isInSitepubMigration.getValue()));

    }

    /**
     * @param csClient
     * @param siteTemplatespath
     */
    public Map<String, String> copyTemplatesToSite(CSClient csClient, CSVPath siteTemplatespath, List<String> templatesPathList)
    {
        CSVPath templatePath = null;
        CSVPath templatePngPath = null;
        CSSimpleFile templateFile = null;
        CSSimpleFile templatePngFile = null;
        String templatePathStr = "";
        String frameworkName="";
        Map<String,String> frameworkMap = new HashMap<String,String>();

        try
        {
            for(String path: templatesPathList)
            {
                // Each entry has the form "template vpath#framework name". An entry without "#"
                // fails at strArray[1] and ends in the wrapped exception below.
                String strArray[] = path.split("#");
                templatePathStr = strArray[0];
                frameworkName = strArray[1];
                templatePath = new CSVPath(templatePathStr);
                // The preview image path replaces ".template" with ".png": "/x/a.template#fw"
                // gives "/x/a.png" and maps "fw" to "/x/a.template". Entries that share a
                // framework name keep the last path.
                templatePngPath = new CSVPath(templatePathStr.replace(".template", ".png"));
                templateFile = CSSimpleFile.class.cast(csClient.getFile(templatePath));
                templatePngFile = (CSSimpleFile) csClient.getFile(templatePngPath);

                //populate the map with framework name and template vpath
                frameworkMap.put(frameworkName, templatePathStr);
                // In a store named "default", files are copied with the repository copy call. In
                // any other store, empty files are created in the target folder and the content is
                // then copied into them. A missing preview image is skipped either way.
                if (siteTemplatespath.getStoreName().equals("default"))
                {
                    templateFile.copy(siteTemplatespath, true);
                    if (templatePngFile != null)
                        templatePngFile.copy(siteTemplatespath, true);
                } else {

                    // Create the files in the site templates folder, then copy the content into them
                    CSDir siteTemplatesDir = (CSDir)csClient.getFile(new CSVPath(siteTemplatespath));

                    CSSimpleFile templateCSSimpleFile = NodeHelper.createFile(siteTemplatesDir, templateFile.getName());
                    NodeHelper.copy(templateFile, templateCSSimpleFile);

                    if (templatePngFile != null) {
                        CSSimpleFile templatePngCSSimpleFile = NodeHelper.createFile(siteTemplatesDir, templatePngFile.getName());
                        NodeHelper.copy(templatePngFile, templatePngCSSimpleFile);
                    }
                }
            }
        }catch(Exception e)
        {
            // The first failure ends the loop. Templates copied before it stay in place, and the
            // error is logged and rethrown wrapped.
            LOGGER.error("Failed to import selected templates to site template directory",e);
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to copy the templates to the site templates directory", e);
        }
        return frameworkMap;
    }
}
