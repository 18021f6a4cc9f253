package com.melvaza.livesite.model.metadata;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSInvalidNameException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.SimpleTimeProfiler;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.page.PageEUForm;
import com.melvaza.livesite.model.page.PageModule;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.model.sitemap.ReservedAliasTerm;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.util.NodeFilter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.NodeFilters;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXParseException;

/**
 * Metadata Builder captures all the dependencies for a Site, Page, Components, and Templates.
 * It also provides the comparison between the current state of the Staging Assets and
 * the version the Assets are based on.
 * It saves this information in a programmatic structure of {@link SiteInfo}.  Previously
 * stored page information is read back from a well known Extended Attribute when available.
 */
public class MetadataBuilder {

    protected final LiveSiteContextService mContext;

    // modes
    protected boolean mBuildPages = false;
    /**
     * Null means the whole site or area is looked up as one node. A non-null array replaces that
     * lookup with one lookup per VPath.
     */
    protected String[] mBuildSelectedPages = null;

    protected boolean mBuildPageComponents = false;
    protected boolean mBuildPageTemplates = false;

    /**
     * The base component, module and form steps read the lists filled by the page steps, so they
     * find nothing unless page components are also captured. Base templates likewise need page
     * templates.
     */
    protected boolean mBuildBaseComponents = false;
    protected boolean mBuildBaseTemplates = false;

    /**
     * When set, the first asset found needing an update flags the site brokeForUpdate, and later
     * steps and pages are skipped.
     */
    protected boolean mBuildBreakIfUpdate = false;

    protected final Log mLogger = LogFactory.getLog(this.getClass());

    protected SimpleTimeProfiler mProfiler = new SimpleTimeProfiler();

    /**
     * Creates a new MetadataBuilder
     * @param context The encompasing {@link LiveSiteContextService}
     */
    public MetadataBuilder(LiveSiteContextService context) {
        this.mContext = context;
        // Recording is decided once, here, from the log level. Raising the level later leaves the
        // profiler off.
        this.mProfiler.setRecording(this.mLogger.isDebugEnabled());
    }

    /**
     * Returns true if OOTB Component information is to be captured.
     * @return true if OOTB Component information is to be captured.
     */
    public boolean isBuildPageComponents() {
        return mBuildPageComponents;
    }

    /**
     * Sets if OOTB Component information is to be captured.
     * @param buildPageComponents If OOTB Component information is to be captured.
     */
    public void setBuildPageComponents(boolean buildPageComponents) {
        this.mBuildPageComponents = buildPageComponents;
    }

    /**
     * Returns true if Page information is to be captured.
     * @return true if Page information is to be captured.
     */
    public boolean isBuildPages() {
        return mBuildPages;
    }

    /**
     * Sets Page information is to be captured.
     * @param buildPages Page information is to be captured.
     */
    public void setBuildPages(boolean buildPages) {
        this.mBuildPages = buildPages;
    }

    /**
     * Returns true if OOTB Template information is to be captured.
     * @return true if OOTB Template information is to be captured.
     */
    public boolean isBuildPageTemplates() {
        return mBuildPageTemplates;
    }

    /**
     * Sets if OOTB Template information is to be captured.
     * @param buildPageTemplates if OOTB Template information is to be captured.
     */
    public void setBuildPageTemplates(boolean buildPageTemplates) {
        this.mBuildPageTemplates = buildPageTemplates;
    }

    /**
     * Gets the Selected Page VPaths that should be loaded.
     * @return The Selected Page VPaths that should be loaded.
     */
    public String[] getBuildSelectedPages() {
        return mBuildSelectedPages;
    }

    /**
     * Sets the Selected Page VPaths that should be loaded.
     * @param pageVPaths The Selected Page VPaths that should be loaded.
     */
    public void setBuildSelectedPages(String[] pageVPaths) {
        this.mBuildSelectedPages = pageVPaths;
    }

    /**
     * Returns true if the Build process should break when the first Asset is found that needs to be updated.
     * @return true if the Build process should break when the first Asset is found that needs to be updated.
     */
    public boolean isBuildBreakIfUpdate() {
        return mBuildBreakIfUpdate;
    }

    /**
     * Sets the Build process should break when the first Asset is found that needs to be updated.
     * @param buildBreakIfUpdate the Build process should break when the first Asset is found that needs to be updated.
     */
    public void setBuildBreakIfUpdate(boolean buildBreakIfUpdate) {
        this.mBuildBreakIfUpdate = buildBreakIfUpdate;
    }

    /**
     * Returns true if OOTB Base Component information is to be captured.
     * @return true if OOTB Base Component information is to be captured.
     */
    public boolean isBuildBaseComponents() {
        return mBuildBaseComponents;
    }

    /**
     * Sets if OOTB Base Component information is to be captured.
     * @param buildBaseComponents if OOTB Base Component information is to be captured.
     */
    public void setBuildBaseComponents(boolean buildBaseComponents) {
        this.mBuildBaseComponents = buildBaseComponents;
    }

    /**
     * Returns true if OOTB Base Template information is to be captured.
     * @return true if OOTB Base Template information is to be captured.
     */
    public boolean isBuildBaseTemplates() {
        return mBuildBaseTemplates;
    }

    /**
     * Sets if OOTB Base Template information is to be captured.
     * @param buildBaseTemplates if OOTB Base Template information is to be captured.
     */
    public void setBuildBaseTemplates(boolean buildBaseTemplates) {
        this.mBuildBaseTemplates = buildBaseTemplates;
    }

    /**
     * Builds the Site Information for a given Site.
     * @param vPath The VPath of Site to Build.
     * @return The metadata for the Site.
     * @throws CSException In case of exception
     * @throws SAXParseException In case of exception
     */
    public SiteInfo buildSiteInfo(String vPath) throws CSException, SAXParseException {

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(vPath);
        }

        // The reset makes each public build report only its own timings. buildPageInfo(Page)
        // resets as well.
        this.mProfiler.reset();
        this.mProfiler.start("buildSiteInfo");

        SiteInfo siteInfo = this.buildBasicSiteInfo(vPath);

        if (this.mBuildPages) {
            this.buildPageInfos(siteInfo);
        }

        this.mProfiler.stop("buildSiteInfo");

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug("Completed");
            this.mLogger.debug(this.mProfiler);
        }

        return siteInfo;
    }

    /**
     * Builds basic information for the Site.  This includes name and VPath.
     * @param vPath The VPath to build information for.
     * @return The basic Site information.
     */
    protected SiteInfo buildBasicSiteInfo(String vPath) {
        this.mProfiler.start("buildBasicSiteInfo");

        SiteInfo siteInfo = new SiteInfo();

        String siteVPath = VPathHelper.getInstance().getSiteVPath(vPath);
        // When the path lies under no site, the area stands in for the site and the result is
        // flagged as a template branch. That flag selects the node filter in buildPageInfos.
        if (siteVPath != null) {
            siteInfo.setVPath(siteVPath);
            siteInfo.setName(VPathHelper.getInstance().getName(siteVPath));
        } else {
            String areaVPath = VPathHelper.getInstance().getAreaVPath(vPath);
            siteInfo.setVPath(areaVPath);
            siteInfo.setName(VPathHelper.getInstance().getName(areaVPath));

            siteInfo.setTemplateBranch(true);
        }

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(siteInfo);
        }

        this.mProfiler.stop("buildBasicSiteInfo");

        return siteInfo;
    }

    /**
     * Builds the metadata for a given Page.
     * @param page The page to build the metadata for.
     * @return The information about the Page.
     * @throws CSException In case of exception
     */
    public PageInfo buildPageInfo(Page page) throws CSException {
        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(page.getVPath());
        }

        this.mProfiler.reset();
        this.mProfiler.start("buildPageInfo");

        SiteInfo siteInfo = this.buildBasicSiteInfo(page.getVPath());

        // Add It to the Site
        PageInfo pageInfo = new PageInfo();
        pageInfo.setName(VPathHelper.getInstance().getName(page.getVPath()));
        pageInfo.setVPath(page.getVPath());
        pageInfo.setSite(siteInfo);
        siteInfo.getPages().put(page.getVPath(), pageInfo);

        // Build Components and Templates
        if (this.mBuildPageComponents || this.mBuildPageTemplates) {
            if (this.mBuildPageComponents) {
                this.buildPageComponentInfos(page, pageInfo);
                this.buildPageModuleInfo(page, pageInfo);
                this.buildPageEUFormsInfo(page, pageInfo);
            }
            if (this.mBuildBaseComponents) {
                this.buildBaseComponentInfos(pageInfo);
                this.buildBaseModuleInfo(pageInfo);
                this.buildBaseEUFormsInfo(pageInfo);
            }
            // The SiteInfo is new in this call, so the flag can only have been set by the base
            // component, module or form steps just above.
            if (this.mBuildPageTemplates && (!siteInfo.isBrokeForUpdate())) {
                this.buildPageTemplateInfos(page, pageInfo);
            }
            if (this.mBuildBaseTemplates && (!siteInfo.isBrokeForUpdate())) {
                this.buildBaseTemplateInfos(pageInfo);
            }
        }

        this.mProfiler.stop("buildPageInfo");

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(this.mProfiler);
        }

        return pageInfo;
    }

    /**
     * Build information data for all Pages in the Site.
     * @param siteInfo The Site
     * @throws CSException In case of exception
     * @throws SAXParseException In case of exception
     */
    protected void buildPageInfos(SiteInfo siteInfo) throws CSException, SAXParseException {

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(siteInfo.getName());
        }

        this.mProfiler.start("buildPageInfos");

        CSNode[] nodes;
        this.mProfiler.start("buildPageInfos (get nodes)");
        // Each selected VPath is looked up on its own and kept in the given order. An empty array
        // leaves nothing to filter, so no pages are built. The site VPath is not used in this
        // branch.
        if (this.mBuildSelectedPages != null) {
            nodes = new CSNode[this.mBuildSelectedPages.length];
            for (int i = 0; i < this.mBuildSelectedPages.length; i++) {
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Loading Node: " + this.mBuildSelectedPages[i]);
                }
                CSNode node = this.mContext.getCSClient().getRoot().lookupByVPath(new CSVPath(this.mBuildSelectedPages[i]));

                nodes[i] = node;
            }
        } else {
            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("Loading Node: " + siteInfo.getVPath());
            }
            CSNode node = this.mContext.getCSClient().getRoot().lookupByVPath(new CSVPath(siteInfo.getVPath()));

            nodes = new CSNode[] { node };
        }
        this.mProfiler.stop("buildPageInfos (get nodes)");

        this.mProfiler.start("buildPageInfos (filter nodes)");
        final NodeFilter filter;
        // A template branch (no site found, area used instead) gets the template filter; a site
        // gets the site-page-template filter.
        if (siteInfo.isTemplateBranch()) {
            filter = NodeFilters.TEMPLATE_FILTER;
        } else {
            filter = NodeFilters.SITE_PAGE_TEMPLATE_FILTER;
        }

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug("Filtering " + nodes.length + " Nodes");
        }

        // Filtering can change the array length, so the loop below iterates over the filtered
        // result, not the looked-up nodes.
        nodes = filter.filter(nodes, true);
        this.mProfiler.stop("buildPageInfos (filter nodes)");

        // The loop halts as soon as any page marks the site broke-for-update. Pages after it are
        // not built and do not appear in the site's page map.
        for (int i = 0; (i < nodes.length) && (!siteInfo.isBrokeForUpdate()); i++) {
            // The cast relies on the filter passing only simple files; any other node type would
            // throw ClassCastException here.
            CSSimpleFile file = (CSSimpleFile) nodes[i];
            this.buildPageInfo(file, siteInfo);
        }

        this.mProfiler.stop("buildPageInfos");
    }

    /**
     * Builds the Page information for a specific pageFile.
     * @param page The pageFile to build information for.
     * @param siteInfo The SiteInfo.
     * @throws SAXParseException In case of exception.
     * @throws CSException In case of exception.
     */
    protected void buildPageInfo(CSSimpleFile page, SiteInfo siteInfo) throws SAXParseException, CSException {
        this.mProfiler.start("buildPageInfo");
        String pageVPath = page.getVPath().toString();
        if (this.mLogger.isDebugEnabled()) {

            this.mLogger.debug(pageVPath);
        }

        PageInfo pageInfo;
        // Try and grab the Stored Meta Data and return it in the pageInfo
        // If deserialize fails for any reason, build the data manually
        try {
            this.mProfiler.start("buildPageInfo (deserialize info)");
            // If the attribute yields null, the next line throws NullPointerException and the
            // catch below rebuilds the page. A missing attribute is therefore handled the same way
            // as an unreadable one.
            pageInfo = (PageInfo) NodeHelper.getObjectEA(page, "TeamSite/LiveSite/VersionInfo");
            // Identity fields are always taken from the file being scanned, never from the stored
            // object. The site link is re-pointed to this run's SiteInfo.
            pageInfo.setVPath(pageVPath);
            pageInfo.setName(VPathHelper.getInstance().getName(pageVPath));
            pageInfo.setSite(siteInfo);
            siteInfo.getPages().put(pageVPath, pageInfo);
            this.mProfiler.stop("buildPageInfo (deserialize info)");
        } catch (Exception e) {
            // Cleared because the cast may have succeeded before a later line threw. Null is what
            // sends the page into the rebuild below.
            pageInfo = null;
            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("Unable to deserialize EA: TeamSite/LiveSite/VersionInfo. Correcting the issue.", e);
            }
            this.mProfiler.stop("buildPageInfo (deserialize info)");
        }

        // If no Page Info was pre-saved, create based on what we are looking to build
        if ((pageInfo == null) || (!this.mBuildPageComponents)) {

            pageInfo = new PageInfo();
            pageInfo.setName(VPathHelper.getInstance().getName(pageVPath));
            pageInfo.setVPath(pageVPath);
            pageInfo.setSite(siteInfo);
            siteInfo.getPages().put(pageVPath, pageInfo);

            if (this.mBuildPageComponents || this.mBuildPageTemplates) {

                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Parsing Page");
                }

                this.mProfiler.start("buildPageInfo (parsing page)");
                // Page XML is parsed only when the page is being rebuilt and a page flag is set. A
                // reused stored page is never parsed.
                final Page parsedPage = PageConverter.convertXMLToPage(NodeHelper.readFileData(page));
                parsedPage.setVPath(pageVPath);
                parsedPage.setSiteVPath(siteInfo.getVPath());
                this.mProfiler.stop("buildPageInfo (parsing page)");
                if (this.mBuildPageComponents) {
                    this.buildPageComponentInfos(parsedPage, pageInfo);
                    this.buildPageModuleInfo(parsedPage, pageInfo);
                    this.buildPageEUFormsInfo(parsedPage, pageInfo);
                }
                if (this.mBuildPageTemplates) {
                    this.buildPageTemplateInfos(parsedPage, pageInfo);
                }
            }
        }
        // Runs for reused stored info as well as rebuilt info, so base versions are always read
        // fresh from staging while page-level entries may come from the attribute. Unlike the
        // template step below, this is not gated on the break flag.
        if (this.mBuildBaseComponents) {
            this.buildBaseComponentInfos(pageInfo);
            this.buildBaseModuleInfo(pageInfo);
            this.buildBaseEUFormsInfo(pageInfo);
        }
        if (this.mBuildBaseTemplates && (!siteInfo.isBrokeForUpdate())) {
            this.buildBaseTemplateInfos(pageInfo);
        }

        this.mProfiler.stop("buildPageInfo");
    }

    /**
     * Builds the Page Component information for a Page.
     * @param page The Page to search within.
     * @param pageInfo The PageInfo to add the Components to.
     * @throws CSException In case of exception.
     */
    protected void buildPageComponentInfos(Page page, PageInfo pageInfo) throws CSException {
        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(pageInfo.getVPath());
        }

        this.mProfiler.start("buildPageComponentInfos");

        Iterator<PageComponent> it = page.getComponents().iterator();
        while (it.hasNext()) {
            PageComponent pageComponent = it.next();

            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("Page Component: " + pageComponent.getDisplayName());
            }

            this.mProfiler.start("buildPageComponentInfos (build pageComponentInfo)");

            // Components that belong to the template are not recorded, so they never reach base
            // lookup or update checks.
            if (!pageComponent.isTemplateComponent()) {

                PageComponentInfo pageComponentInfo = new PageComponentInfo();
                pageComponentInfo.setName(pageComponent.getDisplayName());
                pageComponentInfo.setID(pageComponent.getId());
                pageComponentInfo.setVersion(pageComponent.getVersion());
                pageComponentInfo.setVPath(pageComponent.getVPath());

                SummaryProperty summaryComponent = pageComponent.fetchSummaryElement();
                // A missing or empty summary means a full prerender check against the component's
                // site. Otherwise only a summary prerender can be flagged.
                if ((summaryComponent == null) || StringUtils.isEmpty(summaryComponent.getValue())) {
                    pageComponentInfo.setNeedsPrerender(pageComponent.needsPrerender(this.mContext.getCSClient(),
                          this.mContext.getBusinessSite().getSite(pageComponent.getPage().getSiteVPath())));
                } else {
                    boolean hasSourceChanged = pageComponent.needsSourcePrerender(this.mContext.getCSClient());
                    boolean hasSummaryChanged = pageComponent.needsSummaryPrerender(this.mContext.getCSClient());
                    if (hasSourceChanged || hasSummaryChanged) {
                        pageComponentInfo.setNeedsSummaryPrerender(true);
                        // Source wins when both changed: source true and summary true gives
                        // "source"; only summary true gives "summary". Both checks always run
                        // before this line.
                        String type = hasSourceChanged ? "source" : "summary";
                        pageComponentInfo.setSummaryPrerenderType(type);
                    }
                }

                pageComponentInfo.setPage(pageInfo);

                pageInfo.getComponents().add(pageComponentInfo);

                this.mProfiler.stop("buildPageComponentInfos (build pageComponentInfo)");
            }
        }

        this.mProfiler.stop("buildPageComponentInfos");
    }

    /**
     * Build the Base Component Information for all Components on a Page.
     * @param pageInfo The Page to build the Base Component Information for.
     * @throws CSException In case of exception
     */
    protected void buildBaseComponentInfos(PageInfo pageInfo) throws CSException {
        this.mProfiler.start("buildBaseComponentInfos");

        // The component list is empty unless page components were collected in this pass or
        // restored from the stored attribute.
        Iterator<PageComponentInfo> it = pageInfo.getComponents().iterator();
        while (it.hasNext()) {
            PageComponentInfo pageComponentInfo = it.next();

            BaseComponentInfo baseComponentInfo = this.buildBaseComponentInfo(pageComponentInfo.getVPath(),
                  pageInfo.getSite());
            if (baseComponentInfo != null) {
                pageComponentInfo.setBaseComponent(baseComponentInfo);
                // The back-link goes onto the shared base entry, so after a full site build it
                // lists every page component in the site that uses this base.
                baseComponentInfo.getPageComponents().add(pageComponentInfo);

                // The version VPath is computed only when the base is not reported as moved or
                // renamed; otherwise it stays unset.
                if (!pageComponentInfo.isBaseMovedOrRenamed()) {
                    try {
                        this.mProfiler.start("buildBaseComponentInfos (calculate version vpath)");
                        if (this.mLogger.isDebugEnabled()) {
                            this.mLogger.debug("Calculating Page Version VPath");
                        }
                        String baseVersionVPath = NodeHelper.getVersionVPath(VPathHelper.getInstance()
                              .toComponentStaging(pageComponentInfo.getVPath()), pageComponentInfo.getVersion(),
                              this.mContext.getCSClient());
                        pageComponentInfo.setBaseVersionVPath(baseVersionVPath);
                    } catch (CSInvalidNameException cisne) {
                        // CSInvalidName, Item most likely deleted
                    } finally {
                        this.mProfiler.stop("buildBaseComponentInfos (calculate version vpath)");
                    }
                }

                // Returns at once, so components after this one get no base link, and the caller
                // sees brokeForUpdate on the site. The profiler section is stopped here because
                // this return skips the stop at the end of the method.
                if (this.mBuildBreakIfUpdate && pageComponentInfo.isNeedingUpdate()) {
                    this.mProfiler.stop("buildBaseComponentInfos");
                    pageInfo.getSite().setBrokeForUpdate(true);
                    return;
                }
            }
        }

        this.mProfiler.stop("buildBaseComponentInfos");
    }

    /**
     * Builds the Page Module information for a Page.
     * @param page The Page to search within.
     * @param pageInfo The PageInfo to add the Module to.
     * @throws CSException In case of exception.
     */
    protected void buildPageModuleInfo(Page page, PageInfo pageInfo) throws CSException {
        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(pageInfo.getVPath());
        }

        this.mProfiler.start("buildPageModuleInfos");

        if (null != page.getModule()) {
            PageModule pageModule = page.getModule();

            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("Page Module: " + pageModule);
            }

            this.mProfiler.start("buildPageModuleInfos (build pageModuleInfo)");

            PageModuleInfo pageModuleInfo = new PageModuleInfo();
            pageModuleInfo.setVersion(pageModule.getVersion());
            pageModuleInfo.setVPath(pageModule.getBaseModuleVpath());
            pageModuleInfo.setPage(pageInfo);

            pageInfo.setModule(pageModuleInfo);

            this.mProfiler.stop("buildPageModuleInfos (build pageModuleInfo)");
        }

        this.mProfiler.stop("buildPageModuleInfos");
    }

    /**
     * Build the Base Module Information for the Module on a Page.
     * @param pageInfo The Page to build the Base Module Information for.
     * @throws CSException In case of exception
     */
    protected void buildBaseModuleInfo(PageInfo pageInfo) throws CSException {
        this.mProfiler.start("buildBaseModuleInfos");

        PageModuleInfo pageModuleInfo = pageInfo.getModule();
        if (pageModuleInfo != null) {
            BaseModuleInfo baseModuleInfo = this.buildBaseModuleInfo(pageModuleInfo.getVPath(), pageInfo.getSite());
            if (baseModuleInfo != null) {
                pageModuleInfo.setBaseModule(baseModuleInfo);
                baseModuleInfo.setPageModule(pageModuleInfo);

                if (!pageModuleInfo.isBaseMovedOrRenamed()) {
                    try {
                        this.mProfiler.start("buildBaseModuleInfos (calculate version vpath)");
                        if (this.mLogger.isDebugEnabled()) {
                            this.mLogger.debug("Calculating Page Version VPath");
                        }
                        String baseVersionVPath = NodeHelper.getVersionVPath(VPathHelper.getInstance()
                              .toModuleStaging(pageModuleInfo.getVPath()), pageModuleInfo.getVersion(),
                              this.mContext.getCSClient());
                        pageModuleInfo.setBaseVersionVPath(baseVersionVPath);
                    } catch (CSInvalidNameException cisne) {
                        // CSInvalidName, Item most likely deleted
                    } finally {
                        this.mProfiler.stop("buildBaseModuleInfos (calculate version vpath)");
                    }
                }

                // As with components, the site is flagged and the method returns before the
                // closing profiler stop.
                if (this.mBuildBreakIfUpdate && pageModuleInfo.isNeedingUpdate()) {
                    this.mProfiler.stop("buildBaseModuleInfos");
                    pageInfo.getSite().setBrokeForUpdate(true);
                    return;
                }
            }
        }

        this.mProfiler.stop("buildBaseModuleInfos");
    }

    /**
     * Builds the Page End User Form information for a Page.
     * @param page The Page to search within.
     * @param pageInfo The PageInfo to add the End User Forms to.
     * @throws CSException In case of exception.
     */
    protected void buildPageEUFormsInfo(Page page, PageInfo pageInfo) throws CSException {
        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(pageInfo.getVPath());
        }

        this.mProfiler.start("buildPageEUFormsInfo");

        Iterator<PageEUForm> it = page.getEUForms().iterator();
        while (it.hasNext()) {
            final PageEUForm pageEUForm = it.next();

            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("Page EUForm: " + pageEUForm);
            }

            this.mProfiler.start("buildPageEndUserFormInfos (build pageEUFormInfo)");

            // The form is tied to the component whose ID it starts from. Forms on template
            // components are skipped, like template components themselves.
            final PageComponent formComponent = page.getComponent(pageEUForm.getInitComponentId());
            if (!formComponent.isTemplateComponent()) {
                final PageEUFormInfo pageEUFormInfo = new PageEUFormInfo();
                pageEUFormInfo.setVersion(pageEUForm.getVersion());

                String formVPath = pageEUForm.getBaseEUFormVpath();
                // Global forms resolve against global staging; any other scope resolves against
                // the project staging of the page's own VPath.
                if (pageEUForm.getScope().equals(PageEUForm.FormScope.global)) {
                    formVPath = VPathHelper.getInstance().getGlobalStaging().concat(formVPath).toString();
                } else {
                    formVPath = VPathHelper.getInstance().getProjectStaginVpath(new CSVPath(page.getVPath())).concat(
                          formVPath).toString();
                }

                pageEUFormInfo.setVPath(formVPath);
                pageEUFormInfo.setID(pageEUForm.getInitComponentId());
                pageEUFormInfo.setPage(pageInfo);

                pageInfo.getEndUserForms().add(pageEUFormInfo);
            }

            this.mProfiler.stop("buildPageEndUserFormInfos (build pageEUFormInfo)");
        }

        this.mProfiler.stop("buildPageEUFormsInfo");
    }

    /**
     * Build the Base End User Form Information for all End User Forms on a Page.
     * @param pageInfo The Page to build the Base End User Form Information for.
     * @throws CSException In case of exception
     */
    protected void buildBaseEUFormsInfo(PageInfo pageInfo) throws CSException {
        this.mProfiler.start("buildBaseEUFormsInfo");

        Iterator<PageEUFormInfo> it = pageInfo.getEndUserForms().iterator();
        while (it.hasNext()) {

            PageEUFormInfo pageEUFormInfo = it.next();
            BaseEUFormInfo baseEUFormInfo = this
                  .buildBaseEUFormInfo(pageEUFormInfo.getVPath(), pageInfo.getSite());

            if (baseEUFormInfo != null) {
                pageEUFormInfo.setBaseEndUserForm(baseEUFormInfo);
                // For forms the base version VPath is the form's current full VPath, not a path
                // built from a revision.
                pageEUFormInfo.setBaseVersionVPath(pageEUFormInfo.getVPath());
                baseEUFormInfo.getPageEndUserForms().add(pageEUFormInfo);

                // Forms after this one get no base link once the site is flagged.
                if (this.mBuildBreakIfUpdate && pageEUFormInfo.isNeedingUpdate()) {
                    this.mProfiler.stop("buildBaseEUFormsInfo");
                    pageInfo.getSite().setBrokeForUpdate(true);
                    return;
                }
            }
        }

        this.mProfiler.stop("buildBaseEUFormsInfo");
    }

    /**
     * Builds the Page Template information for a Page.
     * @param page The Page to search within.
     * @param pageInfo The PageInfo to add the Templates to.
     * @throws CSException In case of exception.
     */
    protected void buildPageTemplateInfos(Page page, PageInfo pageInfo) throws CSException {
        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(pageInfo.getVPath());
        }

        this.mProfiler.start("buildPageTemplateInfos");

        Iterator<PageTemplate> it = page.getPageTemplates().iterator();
        while (it.hasNext()) {
            PageTemplate pageTemplate = it.next();

            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("Page Template: " + pageTemplate.getDisplayName());
            }

            this.mProfiler.start("buildPageTemplateInfos (build pageTemplateInfo)");

            PageTemplateInfo pageTemplateInfo = new PageTemplateInfo();
            pageTemplateInfo.setName(pageTemplate.getDisplayName());
            pageTemplateInfo.setID(pageTemplate.getId());
            pageTemplateInfo.setVersion(pageTemplate.getVersion());
            pageTemplateInfo.setVPath(pageTemplate.getVPath());
            pageTemplateInfo.setPage(pageInfo);

            pageInfo.getTemplates().add(pageTemplateInfo);

            this.mProfiler.stop("buildPageTemplateInfos (build pageTemplateInfo)");
        }

        this.mProfiler.stop("buildPageTemplateInfos");
    }

    /**
     * Builds the Base Template Information for all Templates on the Page.
     * @param pageInfo The PageInfo to build the Base Template Information for.
     * @throws CSException In case of exception.
     */
    protected void buildBaseTemplateInfos(PageInfo pageInfo) throws CSException {
        this.mProfiler.start("buildBaseTemplateInfos");

        final VPathHelper vPathHelper = VPathHelper.getInstance();

        Iterator<PageTemplateInfo> it = pageInfo.getTemplates().iterator();
        while (it.hasNext()) {
            PageTemplateInfo pageTemplateInfo = it.next();

            BaseTemplateInfo baseTemplateInfo = this.buildBaseTemplateInfo(pageTemplateInfo.getVPath(),
                  pageInfo.getSite());
            if (baseTemplateInfo != null) {
                pageTemplateInfo.setBaseTemplate(baseTemplateInfo);
                baseTemplateInfo.getPageTemplates().add(pageTemplateInfo);

                if (!pageTemplateInfo.isBaseMovedOrRenamed()) {
                    try {
                        this.mProfiler.start("buildBaseTemplateInfos (calculate version vpath)");
                        if (this.mLogger.isDebugEnabled()) {
                            this.mLogger.debug("Calculating Page Version VPath");
                        }
                        final String templateStgVpath;
                        // Site templates resolve against this site's VPath, so the same relative
                        // path can point to different files in different sites.
                        if (vPathHelper.isSiteTemplate(pageTemplateInfo.getVPath())) {
                            templateStgVpath = vPathHelper.toSiteTemplateStaging(pageTemplateInfo.getVPath(), pageInfo
                                  .getSite().getVPath());
                        } else {
                            templateStgVpath = vPathHelper.toTemplateStaging(pageTemplateInfo.getVPath());
                        }
                        String baseVersionVPath = NodeHelper.getVersionVPath(templateStgVpath, pageTemplateInfo
                              .getVersion(), this.mContext.getCSClient());
                        pageTemplateInfo.setPageVersionVPath(baseVersionVPath);
                    } catch (CSInvalidNameException cisne) {
                        // CSInvalidName, Item most likely deleted
                    } finally {
                        this.mProfiler.stop("buildBaseTemplateInfos (calculate version vpath)");
                    }
                }
            }

            // Checked for every template, whether or not base info was found for it.
            if (this.mBuildBreakIfUpdate && pageTemplateInfo.isNeedingUpdate()) {
                this.mProfiler.stop("buildBaseTemplateInfos");
                pageInfo.getSite().setBrokeForUpdate(true);
                return;
            }
        }

        this.mProfiler.stop("buildBaseTemplateInfos");
    }

    /**
     * Builds the Base Component Information for a specific Component based on the relative VPath of the Component.  This is
     * independent of the Area or Site context.
     * @param baseComponentVPath The Relative VPath of the Component to build the Base Component Information for.
     * @param siteInfo The SiteInfo for which this Base Component is being built for.
     * @return The Component Information.
     * @throws CSException In case of exception.
     */
    protected BaseComponentInfo buildBaseComponentInfo(String baseComponentVPath, SiteInfo siteInfo) throws CSException {
        this.mProfiler.start("buildBaseComponentInfo");

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(baseComponentVPath);
        }

        // Only paths ending in ".component" or recognised as components are looked up. Anything
        // else returns null, and the caller leaves that page component without a base.
        if ((!baseComponentVPath.endsWith(".component"))
              && (!VPathHelper.getInstance().isComponent(baseComponentVPath))) {

            return null;
        }

        // Find the base component info for this page componentInfo instance.
        BaseComponentInfo baseComponentInfo = (BaseComponentInfo) siteInfo.getBaseComponents().get(baseComponentVPath);
        if (baseComponentInfo == null) {
            final BusinessComponent businessComponent = this.mContext.getBusinessComponent();
            if (businessComponent.componentExists(baseComponentVPath)) {
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Loading Base Component");
                }
                this.mProfiler.start("buildBaseComponentInfo (loading)");
                // Base Component exists in Staging Area
                String componentFullVPath = VPathHelper.getInstance().toComponentStaging(baseComponentVPath);

                CSFile componentFile = this.mContext.getCSClient().getFile(new CSVPath(componentFullVPath));

                baseComponentInfo = new BaseComponentInfo();
                baseComponentInfo.setName(VPathHelper.getInstance().getName(componentFullVPath));
                // The current staging revision is recorded as the base version.
                baseComponentInfo.setVersion(componentFile.getRevisionNumber());
                baseComponentInfo.setVPath(baseComponentVPath);
                this.mProfiler.stop("buildBaseComponentInfo (loading)");
            } else if (businessComponent.componentMoved(baseComponentVPath)) {
                // Get the new Component VPath
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Base Component Moved");
                }
                this.mProfiler.start("buildBaseComponentInfo (moved)");

                String newVPath = businessComponent.getMovedComponentVPath(baseComponentVPath);
                // The recursive call caches the result under the new relative path, and the put
                // after this branch stores the same object under the old path too. setMoved
                // therefore marks that shared object, so a later lookup by the new path also
                // returns an entry flagged as moved.
                baseComponentInfo = this.buildBaseComponentInfo(VPathHelper.getInstance().toComponentRelative(newVPath),
                      siteInfo);
                baseComponentInfo.setMoved(true);
                this.mProfiler.stop("buildBaseComponentInfo (moved)");
            } else {
                // Base Component has been deleted
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Base Component Deleted");
                }
                this.mProfiler.start("buildBaseComponentInfo (deleted)");

                baseComponentInfo = new BaseComponentInfo();
                baseComponentInfo.setName(VPathHelper.getInstance().getName(baseComponentVPath));
                // Version 0 marks a deleted base. The entry is still cached, so later pages reuse
                // it without another lookup.
                baseComponentInfo.setVersion(0);
                baseComponentInfo.setVPath(baseComponentVPath);
                this.mProfiler.stop("buildBaseComponentInfo (deleted)");
            }

            // Stored under the path that was asked for, so a moved base is reachable by both its
            // old and new relative paths.
            siteInfo.getBaseComponents().put(baseComponentVPath, baseComponentInfo);
        }

        this.mProfiler.stop("buildBaseComponentInfo");

        return baseComponentInfo;
    }

    /**
     * Builds the Base Module Information for a specific Module based on the relative VPath of the Module.  This is
     * independent of the Area or Site context.
     * @param baseModuleVPath The Relative VPath of the Module to build the Base Module Information for.
     * @param siteInfo The SiteInfo for which this Base Module is being built for.
     * @return The Module Information.
     * @throws CSException In case of exception.
     */
    protected BaseModuleInfo buildBaseModuleInfo(String baseModuleVPath, SiteInfo siteInfo) throws CSException {
        this.mProfiler.start("buildBaseModuleInfo");

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(baseModuleVPath);
        }

        // Find the base Module info for this page ModuleInfo instance.
        BaseModuleInfo baseModuleInfo = (BaseModuleInfo) siteInfo.getBaseModules().get(baseModuleVPath);
        if (baseModuleInfo == null) {
            final BusinessComponent businessComponent = this.mContext.getBusinessComponent();
            if (businessComponent.moduleExists(baseModuleVPath)) {
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Loading Base Module");
                }
                this.mProfiler.start("buildBaseModuleInfo (loading)");
                // Base Module exists in Staging Area
                String moduleFullVPath = VPathHelper.getInstance().toModuleStaging(baseModuleVPath);

                CSFile moduleFile = this.mContext.getCSClient().getFile(new CSVPath(moduleFullVPath));

                baseModuleInfo = new BaseModuleInfo();
                baseModuleInfo.setName(VPathHelper.getInstance().getName(moduleFullVPath));
                baseModuleInfo.setVersion(moduleFile.getRevisionNumber());
                baseModuleInfo.setVPath(baseModuleVPath);
                this.mProfiler.stop("buildBaseModuleInfo (loading)");
            } else if (businessComponent.moduleMoved(baseModuleVPath)) {
                // Get the new Module VPath
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Base Module Moved");
                }
                this.mProfiler.start("buildBaseModuleInfo (moved)");

                String newVPath = businessComponent.getMovedModuleVPath(baseModuleVPath);
                // As for components, the recursion caches the module under its new relative path,
                // and the moved flag set here lands on that shared entry.
                baseModuleInfo = this.buildBaseModuleInfo(VPathHelper.getInstance().toModuleRelative(newVPath), siteInfo);
                baseModuleInfo.setMoved(true);
                this.mProfiler.stop("buildBaseModuleInfo (moved)");
            } else {
                // Base Module has been deleted
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Base Module Deleted");
                }
                this.mProfiler.start("buildBaseModuleInfo (deleted)");

                baseModuleInfo = new BaseModuleInfo();
                baseModuleInfo.setName(VPathHelper.getInstance().getName(baseModuleVPath));
                baseModuleInfo.setVersion(0);
                baseModuleInfo.setVPath(baseModuleVPath);
                this.mProfiler.stop("buildBaseModuleInfo (deleted)");
            }

            siteInfo.getBaseModules().put(baseModuleVPath, baseModuleInfo);
        }

        this.mProfiler.stop("buildBaseModuleInfo");

        return baseModuleInfo;
    }

    /**
     * Builds the Base End User Form Information for a specific End User Form based on the VPath of the End User Form.
     * @param baseEndUserFormVPath The VPath of the End User Form to build the Base End User Form Information for.
     * @param siteInfo The SiteInfo for which this Base End User Form is being built for.
     * @return The End User Form Information.
     * @throws CSException In case of exception.
     */
    protected BaseEUFormInfo buildBaseEUFormInfo(String baseEndUserFormVPath, SiteInfo siteInfo) throws CSException {
        this.mProfiler.start("buildBaseEUFormInfo");

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(baseEndUserFormVPath);
        }

        // Find the base euform info for this page euform info instance.
        BaseEUFormInfo baseEUFormInfo = (BaseEUFormInfo) siteInfo.getBaseEUForms().get(baseEndUserFormVPath);
        if (baseEUFormInfo == null) {
            final BusinessComponent businessComponent = this.mContext.getBusinessComponent();
            if (businessComponent.euFormExists(baseEndUserFormVPath)) {
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Loading Base euform");
                }
                this.mProfiler.start("buildBaseEUFormInfo (loading)");

                CSFile euFormFile = this.mContext.getCSClient().getFile(new CSVPath(baseEndUserFormVPath));

                baseEUFormInfo = new BaseEUFormInfo();
                baseEUFormInfo.setName(VPathHelper.getInstance().getName(baseEndUserFormVPath));
                baseEUFormInfo.setVersion(euFormFile.getRevisionNumber());
                baseEUFormInfo.setVPath(baseEndUserFormVPath);
                this.mProfiler.stop("buildBaseEUFormInfo (loading)");
            } else if (businessComponent.euFormMoved(baseEndUserFormVPath)) {
                // Get the new End User Form VPath
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Base EUForm Moved");
                }
                this.mProfiler.start("buildBaseEUFormInfo (moved)");

                String newVPath = businessComponent.getMovedEUFormVPath(baseEndUserFormVPath);
                // As for components, the recursion caches the form under its new relative path,
                // and the moved flag set here lands on that shared entry.
                baseEUFormInfo = this.buildBaseEUFormInfo(VPathHelper.getInstance().toEndUserFormRelative(newVPath),
                      siteInfo);
                baseEUFormInfo.setMoved(true);
                this.mProfiler.stop("buildBaseEUFormInfo (moved)");
            } else {
                // Base End User Form has been deleted
                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("Base EUForm Deleted");
                }
                this.mProfiler.start("buildBaseEUFormInfo (deleted)");

                baseEUFormInfo = new BaseEUFormInfo();
                baseEUFormInfo.setName(VPathHelper.getInstance().getName(baseEndUserFormVPath));
                baseEUFormInfo.setVersion(0);
                baseEUFormInfo.setVPath(baseEndUserFormVPath);
                this.mProfiler.stop("buildBaseEUFormInfo (deleted)");
            }
            siteInfo.getBaseEUForms().put(baseEndUserFormVPath, baseEUFormInfo);
        }

        this.mProfiler.stop("buildBaseEUFormInfo");

        return baseEUFormInfo;
    }

    /**
     * Builds the Base Template Information for a specific Template based on the relative VPath of the Template.  This is
     * independent of the Area or Site context.
     * @param baseTemplateVPath The Relative VPath of the Template to build the Base Template Information for.
     * @param siteInfo The SiteInfo for which this Base Template is being built for.
     * @return The Template Information.
     * @throws CSException In case of exception.
     */
    protected BaseTemplateInfo buildBaseTemplateInfo(String baseTemplateVPath, SiteInfo siteInfo) throws CSException {

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(baseTemplateVPath);
        }

        this.mProfiler.start("buildBaseTemplateInfo");

        // Find the base Template info for this page TemplateInfo instance.
        BaseTemplateInfo baseTemplateInfo = (BaseTemplateInfo) siteInfo.getBaseTemplates().get(baseTemplateVPath);
        // Decided before the cache check because the existence, move and staging lookups all
        // differ for site templates.
        boolean isSiteTemplate = VPathHelper.getInstance().isSiteTemplate(baseTemplateVPath);
        if (baseTemplateInfo == null) {
            final BusinessPage businessPage = this.mContext.getBusinessPage();
            if (isSiteTemplate) {
                // Site template existence is per site and keyed on this SiteInfo's VPath.
                if (businessPage.siteTemplateExists(baseTemplateVPath, siteInfo.getVPath())) {
                    if (this.mLogger.isDebugEnabled()) {
                        this.mLogger.debug("Loading Base Template");
                    }
                    this.mProfiler.start("buildBaseTemplateInfo (loading)");
                    // Base Template exists in Staging Area
                    String templateFullVPath = VPathHelper.getInstance().toSiteTemplateStaging(
                          baseTemplateVPath,
                          siteInfo.getVPath());

                    CSFile templateFile = this.mContext.getCSClient().getFile(new CSVPath(templateFullVPath));

                    baseTemplateInfo = new BaseTemplateInfo();
                    baseTemplateInfo.setName(VPathHelper.getInstance().getName(templateFullVPath));
                    baseTemplateInfo.setVersion(templateFile.getRevisionNumber());
                    baseTemplateInfo.setVPath(baseTemplateVPath);
                    this.mProfiler.stop("buildBaseTemplateInfo (loading)");
                } else if (businessPage.siteTemplateMoved(baseTemplateVPath, siteInfo.getVPath())) {
                    // Get the new Template VPath
                    if (this.mLogger.isDebugEnabled()) {
                        this.mLogger.debug("Base Template Moved");
                    }
                    this.mProfiler.start("buildBaseTemplateInfo (moved)");

                    String newVPath = businessPage.getMovedSiteTemplateVPath(baseTemplateVPath, siteInfo.getVPath());
                    // The recursion caches the template under its new relative path, and the moved
                    // flag set here lands on that shared entry.
                    baseTemplateInfo = this.buildBaseTemplateInfo(VPathHelper.getInstance().toTemplateRelative(newVPath),
                          siteInfo);
                    baseTemplateInfo.setMoved(true);

                    this.mProfiler.stop("buildBaseTemplateInfo (moved)");
                } else {
                    // Base Template has been deleted
                    if (this.mLogger.isDebugEnabled()) {
                        this.mLogger.debug("Base Template Deleted");
                    }
                    this.mProfiler.start("buildBaseTemplateInfo (deleted)");

                    baseTemplateInfo = new BaseTemplateInfo();
                    baseTemplateInfo.setName(VPathHelper.getInstance().getName(baseTemplateVPath));
                    baseTemplateInfo.setVersion(0);
                    baseTemplateInfo.setVPath(baseTemplateVPath);
                    this.mProfiler.stop("buildBaseTemplateInfo (deleted)");
                }
            } else {
                if (businessPage.templateExists(baseTemplateVPath)) {
                    if (this.mLogger.isDebugEnabled()) {
                        this.mLogger.debug("Loading Base Template");
                    }
                    this.mProfiler.start("buildBaseTemplateInfo (loading)");
                    // Base Template exists in Staging Area
                    String templateFullVPath = VPathHelper.getInstance().toTemplateStaging(baseTemplateVPath);

                    CSFile templateFile = this.mContext.getCSClient().getFile(new CSVPath(templateFullVPath));

                    baseTemplateInfo = new BaseTemplateInfo();
                    baseTemplateInfo.setName(VPathHelper.getInstance().getName(templateFullVPath));
                    baseTemplateInfo.setVersion(templateFile.getRevisionNumber());
                    baseTemplateInfo.setVPath(baseTemplateVPath);
                    this.mProfiler.stop("buildBaseTemplateInfo (loading)");
                } else if (businessPage.templateMoved(baseTemplateVPath)) {
                    // Get the new Template VPath
                    if (this.mLogger.isDebugEnabled()) {
                        this.mLogger.debug("Base Template Moved");
                    }
                    this.mProfiler.start("buildBaseTemplateInfo (moved)");

                    String newVPath = businessPage.getMovedTemplateVPath(baseTemplateVPath);
                    // Same pattern as the site template move: the shared entry under the new path
                    // ends up flagged as moved.
                    baseTemplateInfo = this.buildBaseTemplateInfo(VPathHelper.getInstance().toTemplateRelative(newVPath),
                          siteInfo);
                    baseTemplateInfo.setMoved(true);

                    this.mProfiler.stop("buildBaseTemplateInfo (moved)");
                } else {
                    // Base Template has been deleted
                    if (this.mLogger.isDebugEnabled()) {
                        this.mLogger.debug("Base Template Deleted");
                    }
                    this.mProfiler.start("buildBaseTemplateInfo (deleted)");

                    baseTemplateInfo = new BaseTemplateInfo();
                    baseTemplateInfo.setName(VPathHelper.getInstance().getName(baseTemplateVPath));
                    baseTemplateInfo.setVersion(0);
                    baseTemplateInfo.setVPath(baseTemplateVPath);
                    this.mProfiler.stop("buildBaseTemplateInfo (deleted)");
                }
            }
            // Cached under the path that was asked for; after a move, the same object also sits
            // under the new relative path.
            siteInfo.getBaseTemplates().put(baseTemplateVPath, baseTemplateInfo);
        }

        this.mProfiler.stop("buildBaseTemplateInfo");

        return baseTemplateInfo;
    }

    /**
     * Builds the reserved alias information for a segment of a SiteMap.
     * @param siteMapVPath The SiteMap to query against.
     * @param segmentId The segment that is being published to.
     * @param currentNodeUiId The AliasTerm for the Destination Node being Published too.
     * @return a set of the segment aliases, each with its trailing slash equivalent.
     */
    public Set buildSegmentAliasInfo(String siteMapVPath, String segmentId, String currentNodeUiId) {
        this.mProfiler.start("buildSegmentAliasInfo");

        Set segmentAliases = null;
        Map segmentsAliasesMap = null;
        final BusinessSiteMap businessSiteMap = new BusinessSiteMap(this.mContext);
        try {
            CSSimpleFile siteMapFile = (CSSimpleFile) this.mContext.getCSClient().getRoot().lookupByVPath(
                    new CSVPath(siteMapVPath));
            // The stored map holds aliases for every segment of this site map, keyed by segment
            // id.
            segmentsAliasesMap = (Map) NodeHelper.getObjectEA(siteMapFile,
                  "TeamSite/LiveSite/SiteMap/SegmentsAliases");
        } catch (Exception e) {
            if (this.mLogger.isDebugEnabled()) {
                this.mLogger
                        .debug("Unable to deserialize EA: TeamSite/LiveSite/SiteMap/SegmentsAliases. Building the Set manually.");
            }
        }

        // Covers both a failed read and a missing attribute. The set is then built from the site
        // map for this segment only.
        if (segmentsAliasesMap == null) {
            // no stored map available, build the Set directly
            if (this.mLogger.isDebugEnabled()) {
                this.mLogger
                        .debug("Unable to serialize EA: TeamSite/LiveSite/SiteMap/SegmentsAliases. Building the Set manually.");
            }
            segmentAliases = businessSiteMap.getSegmentAliases(siteMapVPath, segmentId);
        } else {
            // get the Set from segmentsAliasesMap
            segmentAliases = (Set) segmentsAliasesMap.get(segmentId);
            if (segmentAliases == null) {
                segmentAliases = businessSiteMap.getSegmentAliases(siteMapVPath, segmentId);
            }
        }

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(segmentAliases);
        }

        // Without a node UI id, the aliases are passed on as found.
        if (currentNodeUiId != null) {
            businessSiteMap.setNodeTypeForAlias(currentNodeUiId, segmentAliases);
        }

        Set finalSegmentAliases = this.createEquivalentAliases(segmentAliases);

        this.mProfiler.stop("buildSegmentAliasInfo");
        return finalSegmentAliases;
    }

    /**
     * Builds the reserved alias information for all SiteMaps in a workarea.
     * @param excludedSiteMapVPaths The SiteMap VPaths that need to be excluded.
     * @param workareaVPath The resource area in which the Site Map VPaths are in.
     * @return a set of the site aliases, each with its trailing slash equivalent.
     */
    public Set buildSiteMapAliasInfo(String[] excludedSiteMapVPaths, String workareaVPath) {
        this.mProfiler.start("buildSiteMapAliasInfo");

        Set tempSiteAliases = new HashSet();
        final BusinessSiteMap businessSiteMap = new BusinessSiteMap(this.mContext);
        // The list is built in full before any attribute is read, so a listing failure throws
        // before any aliases are gathered.
        List<SiteMapXml> finalSiteMapList = new ArrayList<SiteMapXml>();
        try {
            List<SiteMapXml> siteMapList = businessSiteMap.getSiteMapsInWorkArea(workareaVPath);
            for (SiteMapXml siteMap : siteMapList) {
                // Exclusion is by exact string match on the site map VPath. A null or empty array
                // keeps every site map.
                if (null != excludedSiteMapVPaths && excludedSiteMapVPaths.length > 0) {
                    String siteMapVPath = siteMap.getVPath();
                    boolean foundMatch = false;
                    for (int i = 0; i < excludedSiteMapVPaths.length; i++) {
                        if (siteMapVPath.equals(excludedSiteMapVPaths[i])) {
                            foundMatch = true;
                            break;
                        }
                    }
                    if (!foundMatch) {
                        finalSiteMapList.add(siteMap);
                    }
                } else {
                    finalSiteMapList.add(siteMap);
                }
            }
        } catch (Exception e) {
            // Any failure while listing site maps, including unchecked ones, becomes a
            // BusinessException with code -1.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to communicate with file system.", e);
           }

        // One failing site map ends the loop. Aliases from earlier site maps are kept, and the
        // failure is logged only at debug level.
        try {
            Set siteAliases = null;
            for (SiteMapXml siteMap : finalSiteMapList) {

                // CS call to get the file from which the extended attribute
                // is to be read
                CSSimpleFile siteMapFile = (CSSimpleFile) this.mContext.getCSClient().getRoot().lookupByVPath(
                      new CSVPath(siteMap.getVPath()));

                siteAliases = (Set) NodeHelper.getObjectEA(siteMapFile, "TeamSite/LiveSite/SiteMap/SiteAliases");

                // A null attribute is replaced by aliases computed from the site map itself.
                if (siteAliases == null) {
                    if (this.mLogger.isDebugEnabled()) {
                        this.mLogger
                                .debug("Unable to serialize EA: TeamSite/LiveSite/SiteMap/SiteAliases. Building the Set manually.");
                    }
                    siteAliases = businessSiteMap.getSiteMapAliases(siteMap.getVPath());
                }

                tempSiteAliases.addAll(siteAliases);
            }
        } catch (Exception e) {
            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("Unable to deserialize EA: TeamSite/LiveSite/SiteMap/SiteAliases", e);
            }
        }
        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug(tempSiteAliases);
        }

        Set finalSegmentAliases = this.createEquivalentAliases(tempSiteAliases);

        this.mProfiler.stop("buildSiteMapAliasInfo");
        return finalSegmentAliases;
    }

    /**
     * Returns each non-blank alias plus a partner with the trailing slash toggled: "news/" adds
     * "news", and "about" adds "about/". Blank aliases are dropped with a warning. A lone "/" gets
     * a partner with an empty alias. The partner copies name, type and node ID from the original.
     */
    private Set createEquivalentAliases(Set currentAliasSet) {
        Set finalSegmentAliases = new HashSet();
        Iterator iter = currentAliasSet.iterator();
        while (iter.hasNext()) {

            final ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter.next();
            final String alias = reservedAliasTerm.getAlias();
            if (StringUtils.isEmpty(alias)) {
                this.mLogger.warn("blank alias " + reservedAliasTerm);
                continue;
            }

            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug(alias);
            }
            finalSegmentAliases.add(reservedAliasTerm);

            if (alias.endsWith("/")) {
                finalSegmentAliases.add(new ReservedAliasTerm(alias.substring(0, alias.length() - 1), reservedAliasTerm
                      .getName(), reservedAliasTerm.getType(), reservedAliasTerm.getNodeId()));
            } else {
                finalSegmentAliases.add(new ReservedAliasTerm(reservedAliasTerm.getAlias() + "/", reservedAliasTerm
                      .getName(), reservedAliasTerm.getType(), reservedAliasTerm.getNodeId()));
            }
        }
        return finalSegmentAliases;
    }

}
