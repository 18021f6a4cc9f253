package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.update.BaseComponentCache;
import com.melvaza.livesite.business.update.BaseModuleCache;
import com.melvaza.livesite.business.update.PageUpdate;
import com.melvaza.livesite.business.update.TemplateCache;
import com.melvaza.livesite.business.update.UpdateTask;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.SimpleTimeProfiler;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.embeddedlayout.AddComponentToPlaceHolderOperation;
import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;
import com.melvaza.livesite.model.metadata.MetadataBuilder;
import com.melvaza.livesite.model.metadata.PageComponentInfo;
import com.melvaza.livesite.model.metadata.PageInfo;
import com.melvaza.livesite.model.metadata.PageTemplateInfo;
import com.melvaza.livesite.model.metadata.SiteInfo;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.BaseModule;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageModule;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.page.Placeholder;
import com.melvaza.livesite.model.rendering.Layout;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.runtime.controller.RuntimeController;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXParseException;

/**
 * Provides the business rules regarding the updating of page/modules/templates
 * and base components/templates.
 *
 */
public class BusinessComponentUpdater extends BaseBusiness {

    /**
     * Shared by every instance and session, so at most one update task runs per JVM. Every read
     * and write of it holds the BusinessComponentUpdater.class lock.
     */
    protected static UpdateTask sUpdateTask = null;

    protected final BusinessPage mBusinessPage;
    protected final BusinessSite mBusinessSite;
    protected final BusinessComponent mBusinessComponent;
    protected final SimpleTimeProfiler mProfiler = new SimpleTimeProfiler();

    /**
     * Constructor
     * @param liveSiteContext - the LiveSiteContext
     */
    public BusinessComponentUpdater(LiveSiteContext liveSiteContext) {
        super(liveSiteContext);
        mBusinessPage = mLiveSiteContext.getBusinessPage();
        mBusinessSite = mLiveSiteContext.getBusinessSite();
        mBusinessComponent = mLiveSiteContext.getBusinessComponent();
        // Timings are recorded only when info logging is on, since the profile is only ever logged
        // at info level.
        mProfiler.setRecording(mLogger.isInfoEnabled());
    }

    /**
     * Returns the profiler used to time the updates.
     * @return the profiler
     */
    public SimpleTimeProfiler getProfiler(){
        return mProfiler;
    }

    /**
     * Determines if the passed node can have the latest components
     * gotten for it.
     * @param node - the node to test
     * @return true if the node supports getting the latest version
     * of the underlying components
     * @throws BusinessException - on error
     */
    public boolean canGetLatestComponents(CSNode node) throws BusinessException {
        boolean canEdit = false;
        long time = System.currentTimeMillis();
        String vPath = node.getVPath().toString();
        if (mLogger.isDebugEnabled())
            mLogger.debug(node.getVPath().toString());
        // Permission is checked first. A denied user returns false without touching the node's
        // directory.
        if (!mLiveSiteContext.isPermitted("iw.cmd.livesite.get.latest.components", vPath)) {
            if (mLogger.isDebugEnabled())
                mLogger.debug("Not permitted");
        } else
            canEdit = doesNodeSupportGetLatestComponents(node);
        if (mLogger.isDebugEnabled())
            mLogger.debug("Duration: " + (System.currentTimeMillis() - time));
        return canEdit;
    }

    /**
     * Determines if this particular node supports "get latest components".
     * To support this feature, we have to be able to read and write
     * this node and be in the work area or template work area and that
     * there are pages.
     * @param node - the node to test
     * @return true if this node supports get latest components
     */
    public boolean doesNodeSupportGetLatestComponents(CSNode node) throws BusinessException {
        boolean canEdit = false;
        String vPath = node.getVPath().toString();
        try {
            VPathHelper vh = VPathHelper.getInstance();
            // Only work areas qualify, and test branches are excluded even when they are inside a
            // work area.
            if (vh.isInWorkarea(vPath) && !vh.isInTestBranch(vPath)) {
                if (mLogger.isDebugEnabled())
                    mLogger.debug("in work area not test branch");
                CSDir dir = NodeHelper.getDir(node);
                if (dir != null && dir.isReadable() && dir.isWritable()) {
                    if (mLogger.isDebugEnabled())
                        mLogger.debug("can read and write");

                    if (vh.isInTemplateBranch(vPath)) {
                        if (mLogger.isDebugEnabled())
                            mLogger.debug("template");
                        // has template files or directories below it!...
                        canEdit = dir.getFiles(4, null, 4, "[^\\.]+\\.template", 0, 1).hasNext()
                                || dir.getFiles(1, null, 0, null, 0, 1).hasNext();
                    }
                    // Checked independently of the template branch. For a path in both, this
                    // result replaces the template result.
                    if (vh.isInSite(vPath)) {
                        if (mLogger.isDebugEnabled())
                            mLogger.debug("site");
                        // in site... make sure we don't have an empty folder...
                        if (!NodeHelper.fileExists(vh.getSiteFileVPath(vPath), mLiveSiteContext.getCSClient()))
                            mLogger.warn("empty site folder " + vPath);
                        else {
                            // has page files or directories below it!...
                            canEdit = dir.getFiles(4, null, 4, "[^\\.]+\\.page", 0, 1).hasNext()
                                    || dir.getFiles(1, null, 0, null, 0, 1).hasNext();
                        }
                    }
                }
            }
            return canEdit;
        } catch (CSException e) {
            // CSExceptions surface only as BusinessException with code -1.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "error checking get latest", e);
        }
    }

    /**
     * Returns a representation of 1 or more pages out-of-date components.
     * @param pageVPaths
     * @return PageInfo - the representation of the page(s)
     */
    public SiteInfo getComponentUpdateInfo(String[] pageVPaths){
        try {
            MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
            builder.setBuildPages(true);
            builder.setBuildSelectedPages(pageVPaths);
            builder.setBuildPageComponents(true);
            builder.setBuildBaseComponents(true);
            // The first vpath is used to locate the site, so an empty array fails with
            // ArrayIndexOutOfBoundsException before anything is built.
            return builder.buildSiteInfo(pageVPaths[0]);
        } catch (SAXParseException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get parse a page", e);
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access files", e);
        }
    }

    /**
     * Returns a representation of 1 or more pages with out-of-date templates.
     * @param pageVPaths
     * @return PageInfo - the representation of the page(s)
     */
    public SiteInfo getTemplateUpdateInfo(String[] pageVPaths){
        try {
            MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
            builder.setBuildPages(true);
            builder.setBuildSelectedPages(pageVPaths);
            builder.setBuildPageTemplates(true);
            builder.setBuildBaseTemplates(true);
            return builder.buildSiteInfo(pageVPaths[0]);
        } catch (SAXParseException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get parse a page", e);
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access files", e);
        }
    }

    /**
     * Returns a representation of 1 or more pages components and templates.
     * @param pageVPaths
     * @return PageInfo - the representation of the page(s)
     */
    public SiteInfo getPreliminaryUpdateInfo(String[] pageVPaths){
        try {
            MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
            builder.setBuildPages(true);
            builder.setBuildSelectedPages(pageVPaths);
            builder.setBuildPageComponents(true);
            builder.setBuildBaseComponents(true);
            builder.setBuildPageTemplates(true);
            builder.setBuildBaseTemplates(true);
            // This is the only setting that differs from getComponentAndTemplateUpdateInfo.
            builder.setBuildBreakIfUpdate(true);
            return builder.buildSiteInfo(pageVPaths[0]);
        } catch (SAXParseException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get parse a page", e);
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access files", e);
        }
    }

    /**
     * Returns a representation of 1 or more pages components and templates.
     * @param pageVPaths
     * @return PageInfo - the representation of the page(s)
     */
    public SiteInfo getComponentAndTemplateUpdateInfo(String[] pageVPaths){
        try {
            MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
            builder.setBuildPages(true);
            builder.setBuildSelectedPages(pageVPaths);
            builder.setBuildPageComponents(true);
            builder.setBuildBaseComponents(true);
            builder.setBuildPageTemplates(true);
            builder.setBuildBaseTemplates(true);
            return builder.buildSiteInfo(pageVPaths[0]);
        } catch (SAXParseException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get parse a page", e);
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access files", e);
        }
    }

    /**
     * Get information on updates to selected pages.
     */
    public SiteInfo getComponentAndTemplateUpdateInfo(String[] pageVPaths, boolean isPushTemplates) {
        try {
            // Initialize the builder to find all the metadata needed to build the page information
            MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
            builder.setBuildPages(true);
            builder.setBuildSelectedPages(pageVPaths);
            // When pushing templates, component data is not built, so only template updates are
            // reported.
            if (!isPushTemplates) {
                builder.setBuildPageComponents(true);
                builder.setBuildBaseComponents(true);
            }
            builder.setBuildPageTemplates(true);
            builder.setBuildBaseTemplates(true);
            return builder.buildSiteInfo(pageVPaths[0]);
        } catch (SAXParseException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get parse a page", e);
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access files", e);
        }
    }

    /**
     * Returns a representation of the passed page, giving complete
     * status information about the page, components, templates,
     * and their Content Center statuses.  This method is different from
     * the other get info methods in this class in that it does NOT
     * lazy load pages.  If the page was not parsed prior to this
     * call, it will stay unparsed.
     *
     * @param page the page to populate with the Content Center information
     * @return PageInfo - information regarding every component and template
     * such as name, description, and its status in the Content Center
     */
    public PageInfo getOutofDateInfo(Page page){
        try {
            MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
            builder.setBuildPageComponents(true);
            builder.setBuildBaseComponents(true);
            builder.setBuildPageTemplates(true);
            builder.setBuildBaseTemplates(true);
            // No page selection is set; only the page passed in is described.
            return builder.buildPageInfo(page);
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access files", e);
        }
    }

    /**
     * Updates the contents of a single page component to the latest version.
     * The page component may or may not be part of a template.  This
     * method requires a vpath based upon the master repository. When the
     * site was overwritten after the page was checked out, a lock can occur
     * and subsequently fail if getPage is called. Failing at this level.
     *
     * @param vPath - the master vpath of the page
     * @param componentID - the component id
     * @param overwrite - if true, will overwrite metadata (name, title, description)
     * of the page component.
     * @throws BusinessException if the page or component cannot be updated
     */
    public void updatePageComponent(String vPath, String componentID, boolean overwrite) throws BusinessException {
        // Serialises page updates within one session. Updates from other sessions are not held by
        // this lock.
        synchronized (mLiveSiteContext.getSession()) {
            // The second argument matches the noCache flag of the four-argument
            // updatePageComponents, so the page is read past the page cache here.
            Page p = mBusinessPage.getPage(vPath, true);
            boolean isLocalized = !mBusinessSite.isMasterSite(vPath);
            updatePageComponent(p, componentID, overwrite, new BaseComponentCache(mLiveSiteContext), isLocalized);
            // save the page even if the component was up-to-date... it is cheap and we might have addresed a template issue
            p.setAction("version", componentID);
            // TODO what about updating a localized page after updating the master page? or vice versa?
            mBusinessPage.updatePage(p, mBusinessSite.getSite(p.getSiteVPath()), false);
        }
    }

    /**
     * Updates the contents of a page module to a new base module - the call takes the vpath of the
     * new base module because we cache result and the page module itself may have the wrong URL int the case where it represents
     * a template or template module across Locales
     *
     * @param p the page to modify
     * @param overwrite - if true, will overwrite metadata (name, title, description) of the
     * component within the module.
     * @param baseModuleVPath the vpath of the new base module to update to - this may differ in locale
     */
    public void updatePageModule(Page p , boolean overwrite, String baseModuleVPath) throws BusinessException {
        synchronized (mLiveSiteContext.getSession()) {
            boolean isLocalized = !mBusinessSite.isMasterSite(p.getVPath());
            // The init component id is read before the module is replaced, so the version action
            // is recorded against the same component.
            String componentId = p.getModule().getInitComponentId();
            updatePageModule(p, overwrite, new BaseModuleCache(mLiveSiteContext), isLocalized, baseModuleVPath);
            p.setAction("version", componentId);
        }
    }

    /**
     * Updates the contents of multiple page components.  Suppose that the
     * page uses the same component multiple times, then it is updated multiple
     * times but the component itself should not mutate.  The component
     * is used for multiple placeholders, but the contents in all placeholders
     * should be identical after the update.
     * This method requires a vpath based upon the master repository.
     *
     * @param vPath - the master vpath of the page
     * @param componentIDs - the component ids to update
     * @param overwrite - if true, will overwrite metadata (name, title, description)
     * of the page component.
     * @throws BusinessException
     */
    public void updatePageComponents(String vPath, String[] componentIDs, boolean overwrite) throws BusinessException {
        updatePageComponents(vPath, componentIDs, overwrite, false);
    }

    /**
     * Updates the contents of multiple page components.  Suppose that the
     * page uses the same component multiple times, then it is updated multiple
     * times but the component itself should not mutate.  The component
     * is used for multiple placeholders, but the contents in all placeholders
     * should be identical after the update.
     * This method requires a vpath based upon the master repository.
     *
     * When the
     * site was overwritten after the page was checked out, a lock can occur and subsequently
     * fail if getPage is called. The Page but be purged first (noCache=true) if this is expscted.
     *
     * @param vPath - the master vpath of the page
     * @param componentIDs - the component ids to update
     * @param overwrite - if true, will overwrite metadata (name, title, description)
     * of the page component.
     * @param noCache - whether to bypass the page cache
     * @throws BusinessException
     */
    public void updatePageComponents(String vPath, String[] componentIDs, boolean overwrite, boolean noCache) throws BusinessException {
        // An empty array does nothing: no page is loaded and nothing is saved.
        if (componentIDs.length > 0) {
            Page p = null;
            try {
                synchronized (mLiveSiteContext.getSession()) {
                    p = mBusinessPage.getPage(vPath, noCache);
                    boolean isLocalized = !mBusinessSite.isMasterSite(vPath);
                    // A fresh BaseComponentCache is created per id, so base components are not
                    // shared between ids in one call.
                    for (int i = 0; i < componentIDs.length; i++) updatePageComponent(p, componentIDs[i], overwrite, new BaseComponentCache(mLiveSiteContext), isLocalized);
                    // With noCache the page is saved through updatePage. Otherwise writePage is
                    // used.
                    if (noCache)
                        mBusinessPage.updatePage(p, mBusinessSite.getSite(p.getSiteVPath()), false);
                    else
                        writePage(p);
                }
            } catch (IOException e) {
              // The IOException is not attached as the cause.
              throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to save page.");
            }
        }
    }

    /**
     * Updates the contents of one or more page templates on a page.
     * @param vPath - the vpath of the page
     * @param templateIDs - the template ids to update
     * @param overwrite - if true, will overwrite metadata (name, title, description)
     * of the template and all of its components.
     * @throws BusinessException
     */
    public void updatePageTemplates(String vPath, String[] templateIDs, boolean overwrite) throws BusinessException {
        updatePageTemplates(vPath, templateIDs, overwrite, false);
    }

    /**
     * Updates the contents of one or more page templates on a page.
     * When the
     * site was overwritten after the page was checked out, a lock can occur and subsequently
     * fail if getPage is called. The Page but be purged first (noCache=true) if this is expscted.
     *
     * @param vPath - the vpath of the page
     * @param templateIDs - the template ids to update
     * @param overwrite - if true, will overwrite metadata (name, title, description)
     * of the template and all of its components.
     * @param noCache - whether to bypass the page cache
     * @throws BusinessException
     */
    public void updatePageTemplates(String vPath, String[] templateIDs, boolean overwrite, boolean noCache) throws BusinessException {
        // An empty array does nothing: no page is loaded and nothing is saved.
        if (templateIDs.length > 0) {
            try {
                synchronized (mLiveSiteContext.getSession()) {
                    Page p = mBusinessPage.getPage(vPath, noCache);
                    for (int i = 0; i < templateIDs.length; i++) {
                        PageTemplate template = p.getPageTemplate(templateIDs[i]);
                        // TODO have waiting for base templates?
                        if (templateIDs.length == 1 && VPathHelper.getInstance().isInSite(template.getVPath())){
                            updateTemplateProperties(p, template.getVPath(), new TemplateCache(mLiveSiteContext), overwrite);
                        }
                        boolean isLocalized = !mBusinessSite.isMasterSite(vPath);
                        // A fresh TemplateCache is created on each pass, so nothing loaded for one
                        // template is reused for the next.
                        updateTemplateComponents(p, template.getVPath(), overwrite, new TemplateCache(mLiveSiteContext), isLocalized);
                    }
                    if (noCache)
                        mBusinessPage.updatePage(p, mBusinessSite.getSite(p.getSiteVPath()), false);
                    else
                        writePage(p);
                }
            } catch (IOException e) {
              throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to save page.");
            }
        }
    }

    /**
     * Updates a page component with the latest version.
     * Will delete a component if it was removed from the base module
     * assuming both the page and base module are from the master.
     * Can be used to purge components of templates.
     *
     * @param page the page in which to update
     * @param componentID the component placeholder id
     * @param overwrite if true, will use the base template's metadata
     * @param cache the component cache
     * @param isLocalized - whether the component being updated
     * is a master component (false) or from a localized repository (true)
     * @return true if the component was out-of-date and updated or deleted
     */
    protected boolean updatePageComponent(Page page, String componentID, boolean overwrite, BaseComponentCache cache,
                                          boolean isLocalized) {
        mProfiler.start("updatePageComponent");
        boolean result = false;

        // Get a reference to the page component
        // Get the page component's base component
        // If the base component does not exist, delete the page component
        // Update the page component
        PageComponent pageComponent = page.getComponent(componentID);
        if (pageComponent == null) {
            mProfiler.stop("updatePageComponent");
            return false;
        }
        mProfiler.start("updatePageComponent (loading base)");
        // A null base component, meaning the base no longer exists, deletes the page component and
        // returns true.
        BaseComponent baseComponent = cache.getBaseComponent(pageComponent.getVPath());
        mProfiler.stop("updatePageComponent (loading base)");

        if (baseComponent == null) {
            mProfiler.start("updatePageComponent (deleting component)");
            page.deleteComponent(componentID);
            result = true;
            mProfiler.stop("updatePageComponent (deleting component)");
        } else {
            mProfiler.start("updatePageComponent (updating component)");
            // Returns whatever updateFromBase reports, so an up-to-date component yields false and
            // does not make the page dirty.
            result = pageComponent.updateFromBase(baseComponent, overwrite, isLocalized);
            mProfiler.stop("updatePageComponent (updating component)");
        }

        mProfiler.stop("updatePageComponent");
        return result;
    }

    /**
     * Updates a page module with the latest version.
     *
     * @param page the page to update
     * @param overwrite if true, will use the base template's metadata
     * @param cache the module cache
     * @param isLocalized if the component is localized
     * @param baseModuleVPath the vpath of the module in the source site
     * from which to load the module
     * @return true if the module was deleted
     * @throws BusinessException
     */
    protected boolean updatePageModule(Page page, boolean overwrite, BaseModuleCache cache,
                                       boolean isLocalized, String baseModuleVPath) throws BusinessException {
        mProfiler.start("updatePageModule");
        boolean result = false;
        // Get a reference to the module
        // Get a reference to the page component inside the page module
        // If the base module does not exist, delete the module from its placeholder
        // Otherwise replace the module and update its component
        PageModule pageModule = page.getModule();
        String componentId = pageModule.getInitComponentId();

        mProfiler.start("updatePageModule (loading base)");
        BaseModule baseModule = cache.getBaseModule(baseModuleVPath);
        mProfiler.stop("updatePageModule (loading base)");

        // retrieve module version number here rather than using the module info from the cache:
        int baseModuleVersion = -1;
        try {
            CSFile moduleFile = mLiveSiteContext.getCSClient().getFile(new CSVPath(baseModuleVPath));
            if (moduleFile != null)
                baseModuleVersion = (int) moduleFile.getRevisionNumber();
        } catch (CSException e) {
            throw new BusinessException(1, "Failed to fetch version of module");
        }

        if (baseModule == null) {
            mProfiler.start("updatePageModule (deleting module)");
            // Locate the placeholder holding the module's init component
            String placeHolderId = null;
            // Finds the placeholder that holds the module's init component, comparing ids without
            // regard to case. The break leaves only the inner loop, so if several placeholders
            // match, the last one visited wins. If none matches, null is passed on.
            Map<Placeholder, List<PageComponent>> placeHolderMap = mBusinessPage.getComponentPlaceHolderMap(page.getVPath());
            for(Placeholder placeHolder : placeHolderMap.keySet()){
                for(PageComponent component : placeHolderMap.get(placeHolder)){
                    if(componentId.equalsIgnoreCase(component.getID())){
                        placeHolderId = placeHolder.getId();
                        break;
                    }
                }
            }

            mBusinessPage.deleteModuleFromPlaceHolder(page.getVPath(), componentId , placeHolderId);
            result = true;
            mProfiler.stop("updatePageModule (deleting module)");
        } else {
            mProfiler.start("updatePageModule (updating module)");
            // The replacement module keeps the old init component id, so the page's existing
            // component stays bound to it.
            PageModule newPageModule = new PageModule(baseModule);
            newPageModule.setInitComponentId(componentId);
            newPageModule.setVersion(baseModuleVersion);
            page.setModule(newPageModule);
            PageComponent pageComponent = page.getComponent(componentId);
            pageComponent.updateFromBase(baseModule.getBaseComponent(), overwrite, isLocalized);
            page.putPageComponent(pageComponent);
            // The update branch saves the page itself. The delete branch goes through
            // deleteModuleFromPlaceHolder instead.
            mBusinessPage.updatePage(page, mBusinessSite.getSite(page.getSiteVPath()), false);
            mProfiler.stop("updatePageModule (updating module)");
        }

        mProfiler.stop("updatePageModule");
        return result;
    }

    /**
     * Updates one or more pages while respecting updating restrictions.
     * Does the work in an seperate thread because we return before it finishes.
     * The task is stored in the session so that it can be retreived later for presentation
     * by the client once the task finishes
     * @param vPath - the vpath of the site from which all updated pages are drawn
     * @param siteInfo - information about the site so we know which page to update, segmented by page
     * @param overwrite - whether to overwrite metadata
     * @param manual - whether this is a manual update
     * @throws BusinessException on error
     */
    public void updatePages(String vPath, SiteInfo siteInfo, boolean overwrite, boolean manual) throws BusinessException {
        // Reset so the logged profile covers only this call.
        mProfiler.reset();
        mProfiler.start("updatePages");
        Collection updates = buildPageUpdates(siteInfo);
        updatePages(vPath, updates, overwrite, manual);
        mProfiler.stop("updatePages");
        mLogger.info(mProfiler);
    }

    /**
     * Updates one or more pages while respecting updating restrictions.
     * Does the work in an seperate thread because we return before it finishes.
     * The task is stored in the session so that it can be retreived later for presentation
     * by the client once the task finishes
     * @param vPath - the vpath of a file in the vpath from which all updated pages are drawn
     * @param componentUpdates the component updates pages_vpath|componentId representing components in one or more pages
     * @param templateUpdates the template updates pages_vpath|vpaths representing templates in one or more pages
     * @param overwrite - whether to overwrite metadata
     * @param manual - whether this is a manual update
     * @throws BusinessException on error
     */
    public void updatePages(String vPath, String[] componentUpdates, String[] templateUpdates,
                            boolean overwrite, boolean manual) throws BusinessException {
        mProfiler.reset();
        mProfiler.start("updatePages");
        Collection updates = buildPageUpdates(componentUpdates, templateUpdates);
        updatePages(vPath, updates, overwrite, manual);
        mProfiler.stop("updatePages");
        mLogger.info(mProfiler);
    }

    /**
     * Updates one or more pages while respecting updating restrictions.
     * Does the work in an seperate thread because we return before it finishes.
     * The task is stored in the session so that it can be retreived later for presentation
     * by the client once the task finishes
     *
     * @param vPath - the vpath of a file in the vpath from which all updated pages are drawn
     * @param updates - a collection of PageUpdates representing the components/templates to update and their corresponding pages
     * @param overwrite - whether to overwrite metadata
     * @param manual - whether this is a manual update
     * @throws BusinessException on error
     */
    protected void updatePages(String vPath, Collection updates, boolean overwrite, boolean manual) throws BusinessException {
        mProfiler.start("updatePages (internal)");
        //Only allow one update at a time

        synchronized(BusinessComponentUpdater.class) {
            // A new task is refused while any task, started from any session, is still unfinished.
            // A finished task, or one cleared by finishUpdate, lets the next one start.
            if(sUpdateTask != null && !sUpdateTask.isFinished())
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Only one UpdateTask at a time");

            Site site = mBusinessSite.getCurrentSite(vPath);

            String username = mLiveSiteContext.getCSClient().getCurrentUser().getName();
            boolean isTemplates = VPathHelper.getInstance().isInTemplateBranch(vPath);
            mProfiler.start("updatePages (UpdateTask)");
            sUpdateTask = new UpdateTask(site, username, overwrite, manual, isTemplates, updates, mLiveSiteContext);
            (new Thread(sUpdateTask)).start();
            // The task is also kept on the session, so the session that started it can still see
            // it after finishUpdate clears the shared field.
            mLiveSiteContext.getSession().setLastUpdate(sUpdateTask);
            mProfiler.stop("updatePages (UpdateTask)");
        }
        mProfiler.stop("updatePages (internal)");
    }

    /**
     * Handles the updation of multiple page/component pages
     * for a single page.  We only write if we updated any of
     * the components or templates.
     *
     * @param pageUpdate
     * @param site
     * @param overwrite
     * @param baseComponentCache
     * @param templateCache
     * @return true if the page was updated and written
     */
    public boolean updatePage(PageUpdate pageUpdate, Site site, boolean overwrite,
                    BaseComponentCache baseComponentCache, TemplateCache templateCache) {
        mProfiler.start("updatePage");
        mProfiler.start("updatePage (loading page)");
        Page page = mBusinessPage.getPage(pageUpdate.getVPath(), site.getVPath(), true);
        mProfiler.stop("updatePage (loading page)");

        boolean dirty = false;
        boolean isLocalized = !site.isMasterSite();
        for (Iterator j = pageUpdate.getComponentIDs().iterator(); j.hasNext(); ) {
            // Ids are stored as Long by buildPageUpdates and turned back into strings here, since
            // the page looks components up by string id.
            String pageComponentID = j.next().toString();
            if (updatePageComponent(page, pageComponentID,overwrite, baseComponentCache, isLocalized) ) dirty = true;
        }

        // Template updates apply only when the update's vpath is a page. Component updates above
        // apply to any vpath.
        if(VPathHelper.getInstance().isPage(pageUpdate.getVPath())){
            // Pages with embedded grid layouts only use the first template vpath
            if(pageUpdate.getTemplateVPaths().isEmpty() || !page.getProperties().getPageLayoutConfigInfo().isEmbeddedGridLayout()){
                for (Iterator j = pageUpdate.getTemplateVPaths().iterator(); j.hasNext(); ) {
                    String templateVPath = (String) j.next();
                    if (updateTemplateComponents(page, templateVPath, overwrite, templateCache, isLocalized)) dirty = true;
                }
            }else{
                String templateVPath = (String) pageUpdate.getTemplateVPaths().iterator().next();;
                updateTemplateProperties(page, templateVPath, templateCache, overwrite);
                if (updateTemplateComponents(page, templateVPath, overwrite, templateCache, isLocalized)) dirty = true;
            }
        }

        // The page is saved only when at least one component or template update reported a change.
        if (dirty) {
            mProfiler.start("updatePage (saving page)");
            mBusinessPage.updatePage(page, site, true);
            mProfiler.stop("updatePage (saving page)");
        }

        mProfiler.stop("updatePage");
        return dirty;
    }

    /**
     * Updates the page properties and all its components with the latest template components.
     * @param page - the page beign updated
     * @param templateVPath - the master vpath of the template being updated
     * @return true if the template was updated
     */
    public boolean updateTemplateProperties(Page page, String templateVPath){
        return updateTemplateProperties(page, templateVPath, new TemplateCache(mLiveSiteContext), true);
    }

    /**
     * Updates the page properties and all its components with the latest template components.
     * @param page - the page beign updated
     * @param templateVPath - the master vpath of the template being updated
     * @param cache - the TemplateCache
     * @param overwrite - if true, will overwrite metadata (name, title, description)
     * of the template and all of its components.
     * @return true if the template was updated
     */
    protected boolean updateTemplateProperties(Page page, String templateVPath, TemplateCache cache, boolean overwrite){
        mProfiler.start("updateTemplateProperties");

        PageTemplate pageTemplate = page.getPageTemplateFromVpath(templateVPath);

        if (pageTemplate != null) {
            mProfiler.start("updateTemplateProperties (loading base)");
            Page template = cache.getTemplate(templateVPath, page.getVPath());

            // Page-owned values are saved here because setProperties below replaces the whole
            // property set with the template's. They are restored after that.
            String pageTitle = page.getProperties().getTitle();
            String keywords = page.getProperties().getKeywords();
            String urls = page.getProperties().getUrls();
            boolean isPrivate = page.getIsPrivate();
            String description = page.getProperties().getDescription();

            List<PageMetaTag> pageTags = new ArrayList<PageMetaTag>();
            for(PageMetaTag metaTag : page.getProperties().getMetaTags()){
                // Only meta tags that did not come from the template are kept. The template's own
                // tags arrive fresh with its properties, so keeping them here would add them
                // twice.
                if(!metaTag.getIsTemplateMetaTag()){
                    pageTags.add(metaTag);
                }
            }

            List<RuntimeController> precontrollers = new ArrayList<RuntimeController>();
            for(RuntimeController precontroller : page.getProperties().getPreControllers()){
                if(!precontroller.getIsTemplateController()){
                    precontrollers.add(precontroller);
                }
            }

            List<RuntimeController> postcontrollers = new ArrayList<RuntimeController>();
            for(RuntimeController postcontroller : page.getProperties().getPostControllers()){
                if(!postcontroller.getIsTemplateController()){
                    postcontrollers.add(postcontroller);
                }
            }

            Map<String, Placeholder> pagePlaceholders = page.getProperties().getPlaceholders();
            Map<String, Placeholder> templatePlaceholders = template.getProperties().getPlaceholders();
            // Built before any placeholder is replaced or removed, so it maps the page's original
            // placeholders to their components.
            Map<Placeholder, List<PageComponent>> componentPlaceholder =  mLiveSiteContext.getBusinessPage().getComponentPlaceHolderMap(page.getVPath());

            // Iterate through the page placeholder ids.
            // If the placeholder is also present in the template, overload the placeholder.
            // If not, delete the components used in the placeholder from the page and delete the placeholder.
            Iterator it = pagePlaceholders.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, Placeholder> entry = (Map.Entry<String, Placeholder>) it.next();
                if(templatePlaceholders.containsKey(entry.getKey())){
                    // A placeholder id the template shares is swapped for the template's
                    // placeholder object. The page's own definition of it is dropped.
                    entry.setValue(templatePlaceholders.get(entry.getKey()));
                }else{
                    Placeholder p = pagePlaceholders.get(entry.getKey());
                    // A placeholder the template no longer has takes its components with it. They
                    // are deleted from the page before the placeholder is removed.
                    if(componentPlaceholder.containsKey(p)){
                        for(PageComponent component : componentPlaceholder.get(p)){
                            page.deleteComponent(component.getId());
                        }
                    }
                    it.remove();
                }
            }

            // Add the template placeholders that the page does not have yet.
            for(String placeholderId : templatePlaceholders.keySet()){
                if(!pagePlaceholders.containsKey(placeholderId)){
                    pagePlaceholders.put(placeholderId, templatePlaceholders.get(placeholderId));
                }
            }

            // Overwrite the page properties with the template.
            // Add back in the page properties that were persisted above.
            page.setProperties(template.getProperties());
            // After setProperties this is the template's layout config, not the page's old one.
            // The layout id used below and the layout written back at the end both go through this
            // object.
            PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
            // The layout starts from the template's grid layout. In the non-overwrite branch, each
            // kept component is then added to it one at a time.
            String pageLayout = template.getProperties().getPageLayoutConfigInfo().getEmbeddedGridLayout();
            GridLayoutConfiguration layoutConfiguration =
                Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

            page.getProperties().setPlaceholders(pagePlaceholders);

            // If not overwritting metdata, keep the components on the page but set them to the placeholders as defined by the template.
            // Otherwise, delete the components.
            if(!overwrite){
                for(Placeholder placeholder : pagePlaceholders.values()){
                    if(componentPlaceholder.get(placeholder) != null){
                        for(PageComponent component : componentPlaceholder.get(placeholder)){
                            AddComponentToPlaceHolderOperation info = mLiveSiteContext.getBusinessGridLayout()
                                    .addComponentToPlaceHolder(pageLayout, layoutConfiguration, component.getId(),
                                    placeholder.getId(), placeholder.getPermissions().getAction(), null);
                            // Each addition builds on the layout returned by the previous one.
                            // Using pageLayout from before the loop would lose every addition but
                            // the last.
                            pageLayout = info.getUpdatedLayout();
                        }
                    }
                }
            }else{
                // When overwriting, every component found in a remaining placeholder is deleted
                // instead of being placed into the layout.
                for(Placeholder placeholder : pagePlaceholders.values()){
                    if(componentPlaceholder.get(placeholder) != null){
                        for(PageComponent component : componentPlaceholder.get(placeholder)){
                            page.deleteComponent(component.getId());
                        }
                    }
                }
            }

            existingConfig.setEmbeddedGridLayout(pageLayout);
            page.getProperties().setPageLayoutConfigInfo(existingConfig);

            page.getProperties().setTitle(pageTitle);
            page.getProperties().setKeywords(keywords);
            page.getProperties().setUrls(urls);
            page.setIsPrivate(isPrivate);
            page.getProperties().setDescription(description);
            // Saved page-only entries are appended after the template's, so template entries come
            // first.
            page.getProperties().getMetaTags().addAll(pageTags);
            page.getProperties().getPreControllers().addAll(precontrollers);
            page.getProperties().getPostControllers().addAll(postcontrollers);
        }

        // Returns true in every case, including when the page does not use the template and
        // nothing was changed.
        return true;
    }

    /**
     * Updates the page template and all its component with the latest template components.
     * @param page - the page beign updated
     * @param templateVPath - the master vpath of the template being updated
     * @param overwrite - if true, will overwrite metadata (name, title, description)
     * of the template and all of its components.
     * @param cache - the TemplateCache
     * @param isLocalized - whether the template being updated
     * is a master template (false) or localized template (true)
     * @return true if the template was updated
     */
    protected boolean updateTemplateComponents(Page page, String templateVPath, boolean overwrite,
                                               TemplateCache cache, boolean isLocalized) {
        mProfiler.start("updateTemplateComponents");
        boolean result = false;

        PageTemplate pageTemplate = page.getPageTemplateFromVpath(templateVPath);
        if (pageTemplate != null) {
            mProfiler.start("updateTemplateComponents (loading base)");
            Page template = cache.getTemplate(templateVPath, page.getVPath());
            mProfiler.stop("updateTemplateComponents (loading base)");

            // If the template exists, replace the page template with the base template.
            // If the base template no longer exists, delete the page template and its components.
            if (template!= null) {
                // Result is true whenever the base template exists, whether or not any component
                // differs.
                result = true;
                Map<String, String> newToOldComponentIds = new HashMap<String, String>();
                for (Iterator i = pageTemplate.getComponents().iterator(); i.hasNext(); ) {
                    result = true;
                    PageComponent pageComponent = (PageComponent) i.next();
                    if (template.containsComponentID(pageComponent.getTemplateComponentID())) {
                        PageComponent baseComponent = template.getComponent(pageComponent.getTemplateComponentID());
                        // Must be identical to the structure of the base component
                        baseComponent.clearChanged();
                        baseComponent.setName(baseComponent.getDisplayName());
                        mProfiler.start("updateTemplateComponents (updating component)");
                        pageComponent.updateFromTemplate(baseComponent, overwrite, isLocalized);
                        mProfiler.stop("updateTemplateComponents (updating component)");

                        // Only with an embedded grid layout, and only when the ids differ: keys
                        // are template component ids and values are the page's ids. The layout's
                        // component ids are rewritten from this map after the loop.
                        if(page.hasEmbeddedGridLayout() && !pageComponent.getId().equals(pageComponent.getTemplateComponentID())){
                            newToOldComponentIds.put(pageComponent.getTemplateComponentID(), pageComponent.getId());
                        }
                    }
                    // delete the component unless it is in use in a placeholder on the page
                    else if ( !mLiveSiteContext.getBusinessPage().isComponentInPlaceholder(page.getVPath(), pageComponent.getId())){
                        mProfiler.start("updateTemplateComponents (deleting component)");
                        page.deleteComponent(pageComponent.getId());
                        mProfiler.stop("updateTemplateComponents (deleting component)");
                    }
                }

                if(page.hasEmbeddedGridLayout()){
                    PageLayoutConfigInfo pageLayoutConfig = page.getProperties().getPageLayoutConfigInfo();
                    String oldLayout = pageLayoutConfig.getEmbeddedGridLayout();
                    String updatedLayout = mLiveSiteContext.getBusinessGridLayout().updateComponentIds(oldLayout, newToOldComponentIds);
                    pageLayoutConfig.setEmbeddedGridLayout(updatedLayout);
                    page.getProperties().setPageLayoutConfigInfo(pageLayoutConfig);
                }

                // Now add any new components that exist in the base template but not on the page
                Map<String, PageComponent> components = pageTemplate.getComponentMap();
                List<PageComponent> newComponents = new ArrayList<PageComponent>();
                for (Iterator i = template.getComponents().iterator(); i.hasNext(); ) {
                    result = true;
                    PageComponent templateComponent = (PageComponent) i.next();
                    if (!components.containsKey(templateComponent.getId())) {
                        //This template component is not on the page so add to newComponents
                        templateComponent.clearChanged();
                        PageComponent pageComponent = new PageComponent(templateComponent);
                        // With an embedded grid layout, the new component keeps the template's id,
                        // so the template's layout references it unchanged. Otherwise it gets a
                        // newly generated id.
                        if(page.hasEmbeddedGridLayout()){
                            pageComponent.setId(templateComponent.getId());
                        }else{
                            pageComponent.setId(UniqueIDGenerator.newStringID10());
                        }
                        pageComponent.setTemplateComponentID(templateComponent.getId());
                        newComponents.add(pageComponent);
                    }
                }
                // New components are added in one batch after the template's list has been read.
                page.putTemplateComponents(templateVPath, newComponents);

                pageTemplate.setVersion(template.getVersion());
                // The vpath is stored relative to the template area.
                pageTemplate.setVPath(VPathHelper.getInstance().toTemplateRelative(template.getVPath()));
                pageTemplate.setName(template.getName());
            } else if (template== null) {
                mProfiler.start("updateTemplateComponents (deleting template)");
                CSVPath vPath = new CSVPath(templateVPath);
                String relativeVPath = vPath.getAreaRelativePath().toString();
                page.purgePageTemplate(relativeVPath);
                result = true;
                mProfiler.stop("updateTemplateComponents (deleting template)");
            }
        }

        mProfiler.stop("updateTemplateComponents");
        return result;
    }

    /**
     * Creates update lists from the supplied site info
     * @param siteInfo - information about the site so we know which page to update, segmented by page
     * @return the PageUpdates of the pages that have components or templates to update
     */
    public Collection buildPageUpdates(SiteInfo siteInfo) {
        mProfiler.start("buildPageUpdates");
        PageUpdate pageUpdate;
        PageComponentInfo pageComponentInfo;
        PageTemplateInfo pageTemplateInfo;

        List pageUpdates = new ArrayList();
        // Pages with nothing to update are left out, so the result may be empty.
        for (Iterator i = siteInfo.getAllPages().iterator(); i.hasNext(); ) {
            PageInfo pageInfo = (PageInfo) i.next();
            pageUpdate = new PageUpdate(pageInfo.getVPath());
            for (Iterator j = pageInfo.getComponentsForUpdate().iterator(); j.hasNext(); ) {
                pageComponentInfo = (PageComponentInfo) j.next();
                // Ids are stored as Long, the same form buildPageUpdates(String[], String[])
                // produces.
                pageUpdate.getComponentIDs().add(new Long(pageComponentInfo.getID()));
            }
            for (Iterator j = pageInfo.getTemplatesForUpdate().iterator(); j.hasNext(); ) {
                pageTemplateInfo = (PageTemplateInfo) j.next();
                pageUpdate.getTemplateVPaths().add(pageTemplateInfo.getVPath());

            }
            if (!pageUpdate.getComponentIDs().isEmpty() || !pageUpdate.getTemplateVPaths().isEmpty())
                pageUpdates.add(pageUpdate);
        }
        mProfiler.stop("buildPageUpdates");
        return pageUpdates;
    }

    /**
     * Parses the update info supplied by the client to create a list of {@link PageUpdate}
     * @param componentUpdates - the page/component ids
     * @param templateUpdates  - the page/template vpaths
     * @return List of {@link PageUpdate}
     */
    protected Collection buildPageUpdates(String[] componentUpdates, String[] templateUpdates) {
        mProfiler.start("buildPageUpdates");
        Map updateMap = new HashMap();
        String componentID, templateVPath, vpath;
        PageUpdate pageUpdate;

        // Build the component updates
        if (componentUpdates != null) {
            for (int i=0; i < componentUpdates.length; i++) {
                // Each entry is "pageVPath|id". The pipe is escaped because split takes a regex,
                // so "x.page|42" gives ["x.page", "42"]. An entry with no pipe throws
                // ArrayIndexOutOfBoundsException, and a non-numeric id throws
                // NumberFormatException.
                String[] updateSpec = componentUpdates[i].split("\\|");
                vpath = updateSpec[0];
                componentID = updateSpec[1];
                // Entries for the same page vpath merge into one PageUpdate, across both arrays.
                pageUpdate = (PageUpdate) updateMap.get(vpath);
                if (pageUpdate ==null) {
                    pageUpdate = new PageUpdate(vpath);
                    updateMap.put(vpath, pageUpdate);
                }
                pageUpdate.getComponentIDs().add(new Long(componentID));
            }
        }

        // Build the template updates
        if (templateUpdates != null) {
            for (int i=0; i < templateUpdates.length; i++) {
                // Each entry is "pageVPath|templateVPath", split the same way as the component
                // entries.
                String[] updateSpec = templateUpdates[i].split("\\|");
                vpath = updateSpec[0];
                templateVPath = updateSpec[1];
                pageUpdate = (PageUpdate) updateMap.get(vpath);
                if (pageUpdate ==null) {
                    pageUpdate = new PageUpdate(vpath);
                    updateMap.put(vpath, pageUpdate);
                }
                pageUpdate.getTemplateVPaths().add(templateVPath);
            }
        }

        // Taken from a HashMap, so the order of pages is unspecified.
        List results = new ArrayList(updateMap.values());
        mProfiler.stop("buildPageUpdates");
        return results;
    }

    /**
     * Returns the last update worker for this client session.
     * @return the session's last update task, or a snapshot of the running task
     */
    public UpdateTask getCurrentUpdateTask(){
        synchronized(BusinessComponentUpdater.class) {
            // The session's own last task comes first. Only when the session has none is a
            // snapshot of the shared task returned, so other sessions never get the live task
            // object.
            UpdateTask currentTask = mLiveSiteContext.getSession().getLastUpdate();
            if(currentTask == null && sUpdateTask != null)
                currentTask = sUpdateTask.getSnapshot();
            return currentTask;
        }
    }


    /**
     * Looks up the nodes of the pages in the passed updates, sorted by vpath.
     * @param updates the calculated updates
     * @return List<CSNode> of the updated pages
     */
    protected List getResultsPages(List updates) {
        try {
            List nodes = new ArrayList(updates.size());
            for (Iterator i = updates.iterator(); i.hasNext(); ) {
                PageUpdate pageUpdate = (PageUpdate) i.next();
                nodes.add(mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(pageUpdate.getVPath())));
            }
            // Sorted by vpath, so the order does not depend on the order of the updates.
            Collections.sort(nodes, NodeHelper.VPATH_ORDER);
            return nodes;
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load nodes.");
        }
    }

    /**
     * Retrieves those nodes that were updated in the last update task.
     * @param task
     * @return the updated page nodes
     */
    public List getUpdatedPages(UpdateTask task) {
        return getResultsPages(task.getCompletedUpdates());
    }

    /**
     * Retrieves those nodes that were in error as of the last update task
     * @param task
     * @return the page nodes in error
     */
    public List getErrorPages(UpdateTask task) {
        return getResultsPages(task.getErrorUpdates());
    }

    /**
     * Retrieves those nodes that were pending in the last update task
     * @param task
     * @return the pending page nodes
     */
    public List getPendingPages(UpdateTask task) {
        return getResultsPages(task.getPendingUpdates());
    }

    /**
     * Handles the cancellation of the last update
     */
    public void cancelUpdate() {
        synchronized(BusinessComponentUpdater.class) {
                // Cancelling leaves the field set. The task stays visible until finishUpdate
                // clears it.
                if(sUpdateTask != null) sUpdateTask.cancel();
        }
    }

    /**
     * Clears the current update task.
     */
    public void finishUpdate() {
        synchronized(BusinessComponentUpdater.class) {
            // Clearing the field lets the next updatePages call start even if the previous task
            // has not finished.
            sUpdateTask = null;
        }
    }

}
