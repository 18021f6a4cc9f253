/*
 * Brings pages and templates up to date with the upstream components, templates, modules and
 * end-user forms they were built from. The permission and location checks decide whether a node
 * may be updated at all, and the info methods ask MetadataBuilder for a SiteInfo or PageInfo
 * describing what is out of date. buildPageUpdates turns that SiteInfo, or "page|id" strings, into
 * PageUpdate objects, and updatePages hands them to a single shared UpdateTask on its own thread.
 * updatePage applies one PageUpdate through the component, template, module and form helpers, and
 * saves the page only if something changed. Direct updates lock on the user's session, while the
 * shared task is guarded by a class-wide lock.
 */
package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.update.BaseComponentCache;
import com.melvaza.livesite.business.update.BaseEUFormCache;
import com.melvaza.livesite.business.update.BaseModuleCache;
import com.melvaza.livesite.business.update.PageUpdate;
import com.melvaza.livesite.business.update.TemplateCache;
import com.melvaza.livesite.business.update.UpdateTask;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.SimpleTimeProfiler;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.embeddedlayout.AddComponentToPlaceHolderOperation;
import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;
import com.melvaza.livesite.model.metadata.MetadataBuilder;
import com.melvaza.livesite.model.metadata.PageComponentInfo;
import com.melvaza.livesite.model.metadata.PageEUFormInfo;
import com.melvaza.livesite.model.metadata.PageInfo;
import com.melvaza.livesite.model.metadata.PageTemplateInfo;
import com.melvaza.livesite.model.metadata.SiteInfo;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.BaseEUForm;
import com.melvaza.livesite.model.page.BaseModule;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageEUForm;
import com.melvaza.livesite.model.page.PageModule;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.page.Placeholder;
import com.melvaza.livesite.model.page.Stylesheet;
import com.melvaza.livesite.model.rendering.Layout;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.rendering.RenderingEngine;
import com.melvaza.livesite.runtime.controller.RuntimeController;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.xml.sax.SAXParseException;

/**
 * Updater for out-of-date page and template components.
 *
 */
public class BusinessComponentUpdater extends BaseBusiness {

  /**
   * Collaborators fetched once from the context in the constructor; mBusinessPage loads, edits and
   * saves pages, and mBusinessSite resolves sites and whether a path belongs to the master site.
   */
  protected final BusinessPage mBusinessPage;
  protected final BusinessSite mBusinessSite;
  protected final BusinessComponent mBusinessComponent;

  /**
   * One task shared by every instance in the JVM, read and written only inside synchronized
   * (BusinessComponentUpdater.class) blocks. It stays set after the task finishes, until
   * finishUpdate clears it or a later updatePages replaces it.
   */
  protected static UpdateTask sUpdateTask = null;

  /**
   * profiler for timing the update steps
   */
  protected final SimpleTimeProfiler mProfiler = new SimpleTimeProfiler();


  /**
   * The profiler only records when info logging is on, so the timings that updatePages logs at
   * info level cost nothing otherwise.
   */
  public BusinessComponentUpdater(LiveSiteContextService liveSiteContext) {
    super(liveSiteContext);

    mBusinessPage = mLiveSiteContext.getBusinessPage();
    mBusinessSite = mLiveSiteContext.getBusinessSite();
    mBusinessComponent = mLiveSiteContext.getBusinessComponent();
    //record only when info logging is enabled
    mProfiler.setRecording(mLogger.isInfoEnabled());
  }

  /**
   * The same profiler instance is reused across calls; updatePages resets it at the start of each
   * request, so earlier timings are lost then.
   */
  public SimpleTimeProfiler getProfiler() {
    return mProfiler;
  }

  /**
   * Check if we can do a get latest components to this node
   *
   * @param   csnode node to check if they have the rights
   * @return  true if permitted, otherwise false
   */
  public boolean canGetLatestComponents(final CSNode csnode) throws BusinessException {

    // Captured only to log the duration at debug level; it does not affect the result.
    final long time = System.currentTimeMillis();
    boolean canEdit = false;
    final String vPath = csnode.getVPath().toString();

    if (mLogger.isDebugEnabled()) {
      mLogger.debug(csnode.getVPath().toString());
    }

    // The permission check runs first; if it fails the method returns false without touching the
    // node or the file system.
    if (!mLiveSiteContext.isPermitted("iw.cmd.livesite.get.latest.components", vPath)) {

      if (mLogger.isDebugEnabled()) {
        mLogger.debug("Not permitted");
      }

    } else {

      canEdit = doesNodeSupportGetLatestComponents(csnode);
    }

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Duration: " + (System.currentTimeMillis() - time));
    }
    return canEdit;
  }

  /**
   * Check whether the node's location and contents support get latest components,
   * without checking permissions.
   *
   */

  public boolean doesNodeSupportGetLatestComponents(final CSNode csnode) throws BusinessException {

    // Returns false unless every condition holds: work-area path outside the test branch, a
    // resolvable directory, read and write access, and at least one matching file in the template
    // branch or under an existing site.
    boolean canEdit = false;
    final String vPath = csnode.getVPath().toString();

    try {

      final VPathHelper vh = VPathHelper.getInstance();

      // Paths outside a work area, or inside the test branch, fall straight through to false.
      if (vh.isInWorkarea(vPath) && !vh.isInTestBranch(vPath)) {

        if (mLogger.isDebugEnabled()) {
          mLogger.debug("in work area not test branch");
        }

        // A null directory leaves canEdit false; no exception is raised for it.
        final CSDir dir = NodeHelper.getDir(csnode);
        if (dir != null) {

          // Both read and write access are required, since the update writes the pages back.
          if (dir.isReadable() && dir.isWritable()) {

            if (mLogger.isDebugEnabled()) {
              mLogger.debug("can read and write");
            }

            // Each getFiles result is only tested with hasNext, so one hit is enough. The first
            // call filters names with a pattern of non-dot characters followed by ".template", and
            // the second call uses other numeric arguments and no pattern.
            if (vh.isInTemplateBranch(vPath)) {

              if (mLogger.isDebugEnabled()) {
                mLogger.debug("template");
              }

              // If the selected node we are at its either a template or a folder that contains
              // templates we need to look in the folder, getting files with a filter '.template'

              canEdit =
                      dir.getFiles(4, null, 4, "[^\\.]+\\.template", 0,
                              1).hasNext() || (
                              dir.getFiles(1, null, 0, null, 0, 1).hasNext());
            }

            // This is a separate if, not an else-if, so for a path that counts as both template
            // branch and site, the site result overwrites the template result.
            if (vh.isInSite(vPath)) {

              if (mLogger.isDebugEnabled()) {
                mLogger.debug("site");
              }

              // The site folder only qualifies when its site file exists; otherwise a warning is
              // logged and canEdit keeps whatever the template check set.
              final String fileVPath = vh.getSiteFileVPath(vPath);

              if (NodeHelper.fileExists(fileVPath, mLiveSiteContext.getCSClient())) {

                canEdit =
                        dir.getFiles(4, null, 4, "[^\\.]+\\.page", 0, 1).
                                hasNext() || (dir.getFiles(1, null, 0, null, 0, 1).
                                hasNext());

              } else {

                mLogger.warn("empty site folder " + vPath);
              }
            }
          }
        }
      }
    } catch (final CSException cse) {

      // Every CSException from the checks is wrapped with code -1 and kept as the cause.
      throw new BusinessException(-1, "error checking get latest", cse);
    }

    return canEdit;
  }

  /**
   * Get information on updates to selected pages.
   */
  public SiteInfo getComponentUpdateInfo(String[] pageVPaths) {
    // Only page, component and base-component metadata is requested for the selected pages.
    // pageVPaths[0] picks the site, so callers must pass at least one path, or indexing fails
    // before any work.
    try {
      // Initialize the builder to find all the metadata needed to build the page information
      MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
      builder.setBuildPages(true);
      builder.setBuildSelectedPages(pageVPaths);
      builder.setBuildPageComponents(true);
      builder.setBuildBaseComponents(true);
      return builder.buildSiteInfo(pageVPaths[0]);
    }
    catch (SAXParseException ex) {
      throw new BusinessException(-1, "Unable to get parse a page", ex);
    }
    catch (CSException ex) {
      throw new BusinessException(-1, "Unable to access files", ex);
    }
  }

  /**
   * Get information on updates to selected pages.
   */
  public SiteInfo getTemplateUpdateInfo(String[] pageVPaths) {
    // Same as getComponentUpdateInfo, but it requests page-template and base-template metadata
    // instead of component data.
    try {
      // Initialize the builder to find all the metadata needed to build the page information
      MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
      builder.setBuildPages(true);
      builder.setBuildSelectedPages(pageVPaths);
      builder.setBuildPageTemplates(true);
      builder.setBuildBaseTemplates(true);
      return builder.buildSiteInfo(pageVPaths[0]);
    }
    catch (SAXParseException ex) {
      throw new BusinessException(-1, "Unable to get parse a page", ex);
    }
    catch (CSException ex) {
      throw new BusinessException(-1, "Unable to access files", ex);
    }
  }

  /**
   * Get information on updates to selected pages.
   */
  public SiteInfo getPreliminaryUpdateInfo(String[] pageVPaths) {
    // Enables every flag the two methods above set, plus setBuildBreakIfUpdate; the first path
    // again selects the site.
    try {
      // Initialize the builder to find all the metadata needed to build the page information
      MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
      builder.setBuildPages(true);
      builder.setBuildSelectedPages(pageVPaths);
      builder.setBuildPageComponents(true);
      builder.setBuildBaseComponents(true);
      builder.setBuildPageTemplates(true);
      builder.setBuildBaseTemplates(true);
      builder.setBuildBreakIfUpdate(true);
      return builder.buildSiteInfo(pageVPaths[0]);
    }
    catch (SAXParseException ex) {
      throw new BusinessException(-1, "Unable to get parse a page", ex);
    }
    catch (CSException ex) {
      throw new BusinessException(-1, "Unable to access files", ex);
    }
  }

  /**
   * Get information on updates to selected pages.
   */
  public SiteInfo getComponentAndTemplateUpdateInfo(String[] pageVPaths, boolean isPushTemplates) {
    // When isPushTemplates is true, the component flags stay off and only template differences are
    // collected; otherwise both kinds are built.
    try {
      // Initialize the builder to find all the metadata needed to build the page information
      MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
      builder.setBuildPages(true);
      builder.setBuildSelectedPages(pageVPaths);
      if (!isPushTemplates) {
        builder.setBuildPageComponents(true);
        builder.setBuildBaseComponents(true);
      }
      builder.setBuildPageTemplates(true);
      builder.setBuildBaseTemplates(true);
      return builder.buildSiteInfo(pageVPaths[0]);
    }
    catch (SAXParseException ex) {
      throw new BusinessException(-1, "Unable to get parse a page", ex);
    }
    catch (CSException ex) {
      throw new BusinessException(-1, "Unable to access files", ex);
    }
  }

  /**
   * Get information on out-of-date components and templates in the given page.
   */
  public PageInfo getOutofDateInfo(Page page) {
    // Works on an in-memory Page rather than paths, so only CSException is caught; it requests
    // component and template metadata for that one page.
    try {
      // Initialize the builder to find all the metadata needed to build the page information
      MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
      builder.setBuildPageComponents(true);
      builder.setBuildBaseComponents(true);
      builder.setBuildPageTemplates(true);
      builder.setBuildBaseTemplates(true);
      return builder.buildPageInfo(page);
    }
    catch (CSException ex) {
      throw new BusinessException(-1, "Unable to access files", ex);
    }
  }

  /**
   * Update out-of-date page components.
   */
  public void updatePageComponent(String vPath, String componentID, boolean overwrite)
          throws BusinessException {
    // Locking on the session keeps two requests from one user from loading and saving the same
    // page at once.
    synchronized (mLiveSiteContext.getSession()) {
      // The true argument is the flag that updatePageComponents passes as noCache; the page is
      // then marked with a "version" action naming the component and saved without the flag set to
      // true that updatePage uses.
      Page p = mBusinessPage.getPage(vPath, true);
      final boolean isLocalized = !mBusinessSite.isMasterSite(vPath);
      updatePageComponent(p, componentID, overwrite, new BaseComponentCache(mLiveSiteContext), isLocalized);
      p.setAction("version", componentID);
      mBusinessPage.updatePage(p, mBusinessSite.getSite(p.getSiteVPath()), false);
    }
  }

  /**
   * Update out-of-date page module
   */
  public void updatePageModule(Page p, boolean overwrite) throws BusinessException {
    // Locks on the session like the other direct updates. The protected overload saves the page
    // itself when the module changed, so this wrapper only records the action afterwards.
    synchronized (mLiveSiteContext.getSession()) {
      final boolean isLocalized = !mBusinessSite.isMasterSite(p.getVPath());
      // The init component id is read before the update, because the protected overload may
      // replace the page's module object.
      String componentId = p.getModule().getInitComponentId();
      updatePageModule(p, overwrite, new BaseModuleCache(mLiveSiteContext), isLocalized);
      p.setAction("version", componentId);
    }

  }

  /**
   * Update out-of-date page EUForm
   */
  public boolean updatePageEUForm(Page p, String eUFormID, boolean overwrite, String baseEUFormVPath, String projectId)
          throws BusinessException {
    // The base form is loaded here only to decide whether to record the "version" action. The same
    // cache instance is passed on, so the protected overload gets the form through the same
    // object. The page is saved whether or not anything changed.
    boolean isUpdated = false;
    synchronized (mLiveSiteContext.getSession()) {
      final boolean isLocalized = !mBusinessSite.isMasterSite(p.getVPath());
      BaseEUFormCache cache = new BaseEUFormCache(mLiveSiteContext);
      BaseEUForm baseEUForm = cache.getBaseEUForm(baseEUFormVPath);
      isUpdated =
              updatePageEUForm(p, eUFormID, overwrite, cache, baseEUFormVPath, isLocalized,
                      projectId);
      if (baseEUForm != null) {
        p.setAction("version", eUFormID);
      }
      mBusinessPage.updatePage(p, mBusinessSite.getSite(p.getSiteVPath()), false);
    }
    return isUpdated;
  }

  /**
   * Update out-of-date page components.
   *
   * @param overwrite Whether to overwrite upstream component changes or not
   */
  public void updatePageComponents(String vPath, String[] componentIDs, boolean overwrite)
          throws BusinessException {
    // Delegates with noCache false, so the page is written through writePage rather than
    // mBusinessPage.updatePage.
    updatePageComponents(vPath, componentIDs, overwrite, false);
  }

  /**
   * Update out-of-date page components.
   *
   * @param overwrite Whether to overwrite upstream component changes or not
   */
  public void updatePageComponents(String vPath, String[] componentIDs, boolean overwrite, boolean noCache)
          throws BusinessException {
    // An empty array does nothing at all: no page load, no lock and no save.
    if (componentIDs.length > 0) {
      try {
        synchronized (mLiveSiteContext.getSession()) {
          Page p = mBusinessPage.getPage(vPath, noCache);
          final boolean isLocalized = !mBusinessSite.isMasterSite(vPath);
          for (int i = 0; i < componentIDs.length; i++) {
            // Each component gets its own new BaseComponentCache, so nothing loaded for one
            // component is shared with the next.
            updatePageComponent(p, componentIDs[i], overwrite, new BaseComponentCache(mLiveSiteContext), isLocalized);
          }

          // With noCache the page goes through mBusinessPage.updatePage; otherwise writePage
          // stores it, and its IOException becomes a BusinessException without the cause.
          if (noCache) {
            mBusinessPage.updatePage(p, mBusinessSite.getSite(p.getSiteVPath()), false);
          }
          else {
            writePage(p);
          }
        }
      }
      catch (IOException ex) {
        throw new BusinessException(-1, "Unable to save page.");
      }
    }
  }

  /**
   * Update out-of-date page templates.
   *
   * @param overwrite Whether to overwrite upstream component changes or not
   */
  public void updatePageTemplates(String vPath, String[] templateIDs, boolean overwrite)
          throws BusinessException {
    updatePageTemplates(vPath, templateIDs, overwrite, false);
  }

  /**
   * Update out-of-date page templates.
   *
   * @param overwrite Whether to overwrite upstream component changes or not
   */
  public void updatePageTemplates(String vPath, String[] templateIDs, boolean overwrite, boolean noCache)
          throws BusinessException {
    // Same structure as updatePageComponents. Each selected template id is resolved to the page's
    // PageTemplate, whose vPath drives the component and form updates.
    if (templateIDs.length > 0) {
      try {
        synchronized (mLiveSiteContext.getSession()) {
          Page p = mBusinessPage.getPage(vPath, noCache);

          // Update selected templates
          for (int i = 0; i < templateIDs.length; i++) {
            PageTemplate template = p.getPageTemplate(templateIDs[i]);
            // Template properties are refreshed only when exactly one template is selected and
            // that template lives in a site; for two or more ids this step is skipped for all of
            // them.
            if (templateIDs.length == 1 && VPathHelper.getInstance().isInSite(template.getVPath())) {
              updateTemplateProperties(p, template.getVPath(), new TemplateCache(mLiveSiteContext), overwrite);
            }

            final boolean isLocalized = !mBusinessSite.isMasterSite(vPath);
            // Each call gets a new TemplateCache, so the component and form updates each load the
            // template separately.
            updateTemplateComponents(p, template.getVPath(), overwrite, new TemplateCache(mLiveSiteContext),
                    isLocalized);
            updateTemplateEUForms(p, template.getVPath(), overwrite, new TemplateCache(mLiveSiteContext),
                    isLocalized);
          }

          if (noCache) {
            mBusinessPage.updatePage(p, mBusinessSite.getSite(p.getSiteVPath()), false);
          }
          else {
            writePage(p);
          }
        }
      }
      catch (IOException ex) {
        throw new BusinessException(-1, "Unable to save page.");
      }
    }
  }

  /**
   * Update page component with the latest upstream base component.
   *
   * @return true if changed.
   */
  protected boolean updatePageComponent(Page page, String componentID, boolean overwrite, BaseComponentCache cache,
                                        boolean isLocalized) {
    // The profiler is stopped on every return path; a missing component id returns false early
    // with nothing changed.
    mProfiler.start("updatePageComponent");
    boolean result = false;
    BaseComponent baseComponent = null;
    PageComponent pageComponent = page.getComponent(componentID);
    if (pageComponent == null) {
      mProfiler.stop("updatePageComponent");
      return false;
    }

    // Read before any deletion, so the placeholder membership check below sees the layout as it
    // was on entry.
    final PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();


    mProfiler.start("updatePageComponent (loading base)");
    String componentVPath = null;
    // Paths ending in ".component" are mapped to their component staging path before lookup; any
    // other path, or a null one, is used as is.
    if (null != pageComponent.getVPath() && pageComponent.getVPath().endsWith(".component"))
      componentVPath = VPathHelper.getInstance().toComponentStaging(pageComponent.getVPath());
    else
      componentVPath = pageComponent.getVPath();

    // Only component paths are compared with a base; for other paths result stays false and only
    // the skin step below runs.
    if (VPathHelper.getInstance().isComponent(componentVPath)) {
      if (pageComponent != null) {
        baseComponent = cache.getBaseComponent(componentVPath);
      }
      mProfiler.stop("updatePageComponent (loading base)");
      // A missing base means the component no longer exists upstream. It is removed from its
      // placeholder when the layout places it in one, or deleted from the page otherwise, and the
      // method reports a change.
      if (baseComponent == null) {
        mProfiler.start("updatePageComponent (deleting component)");
        // If the component no longer exists in the template branch,
        // delete it from the page.

        if (mBusinessPage.isComponentInPlaceholder(componentID, existingConfig)) {
          mBusinessPage
                  .deleteComponentFromPlaceHolder(page, componentID,
                          mBusinessPage.getParentPlaceholder(page.getVPath(), componentID).getId());
        } else {
          mBusinessPage.deleteComponent(page, componentID, false);
        }
        result = true;
        mProfiler.stop("updatePageComponent (deleting component)");
      }
      else {
        mProfiler.start("updatePageComponent (updating component)");
        // updateFromBase decides and reports whether anything changed; overwrite and isLocalized
        // are passed through unchanged.
        result = pageComponent.updateFromBase(baseComponent, overwrite, isLocalized);

        mProfiler.stop("updatePageComponent (updating component)");
      }
    }
    // This step and the skin precompile run whenever the component existed on entry, including
    // right after it was deleted above or when its path was not a component path.
    RenderingEngine.getRenderingEngine(
            pageComponent.getSelectedStylesheet().getSkinRenderingEngine());
    precompileComponentSkin(pageComponent);
    mProfiler.stop("updatePageComponent");
    return result;
  }

  /**
   * Update page module with the latest details from upstream base module
   *
   * @return true if changed.
   */
  protected boolean updatePageModule(Page page, boolean overwrite, BaseModuleCache cache, boolean isLocalized)
          throws BusinessException {

    // Returns true when the module was deleted or replaced. On replacement the page is saved here,
    // which is why updatePage reloads it afterwards.
    mProfiler.start("updatePageModule");
    boolean result = false;
    PageModule pageModule = page.getModule();
    String componentId = pageModule.getInitComponentId();
    mProfiler.start("updatePageModule (loading base)");
    // The module's stored base path is mapped to its staging path before it is used for the cache
    // lookup and for the file lookup.
    String baseModuleVPath = VPathHelper.getInstance().toModuleStaging(pageModule.getBaseModuleVpath());
    BaseModule baseModule = cache.getBaseModule(baseModuleVPath);
    mProfiler.stop("updatePageModule (loading base)");

    int baseModuleVersion = -1;
    try {
      // The version is the file's revision number cast to int, for example revision 42 gives 42.
      // It stays -1 when the file is missing, is a CSHole, or no base module loaded.
      CSFile moduleFile =
              mLiveSiteContext.getCSClient().getFile(new CSVPath(baseModuleVPath));
      if (moduleFile != null && !(moduleFile instanceof CSHole) && baseModule != null) {
        baseModuleVersion = (int) moduleFile.getRevisionNumber();
        baseModule.setVersion(baseModuleVersion);
      }
    }
    catch (CSException ex) {
      // The CSException is not attached, and the code is 1 rather than the -1 used elsewhere.
      throw new BusinessException(1, "Failed to fetch version of module");
    }

    // The base module is gone, so the init component is found by a case-insensitive id match
    // across placeholders. break only ends the inner loop, so a later match overwrites; with no
    // match a null placeholder id is passed.
    if (baseModule == null) {
      mProfiler.start("updatePageModule (deleting module)");
      String placeHolderId = null;
      Map<Placeholder, List<PageComponent>> placeHolderMap = mBusinessPage.getComponentPlaceHolderMap(page.getVPath());
      for (Placeholder placeHolder : placeHolderMap.keySet()) {
        for (PageComponent component : placeHolderMap.get(placeHolder)) {
          if (componentId.equalsIgnoreCase(component.getId())) {
            placeHolderId = placeHolder.getId();
            break;
          }
        }
      }
      mBusinessPage.deleteModuleFromPlaceHolder(page.getVPath(), componentId, placeHolderId);
      result = true;
      mProfiler.stop("updatePageModule (deleting module)");
    } else if (pageModule.needsUpdate(baseModule)) {
      mProfiler.start("updatePageModule (updating module)");

      PageModule newPageModule = new PageModule(baseModule);
      newPageModule.setInitComponentId(componentId);
      newPageModule.setVersion(baseModuleVersion);
      page.setModule(newPageModule);
      PageComponent pageComponent = page.getComponent(componentId);
      pageComponent.updateFromBase(baseModule.getBaseComponent(), overwrite, isLocalized);

      page.putPageComponent(pageComponent);
      mBusinessPage.updatePage(page, mBusinessSite.getSite(page.getSiteVPath()), false);
      result = true;
      mProfiler.stop("updatePageModule (updating module)");
    }
    mProfiler.stop("updatePageModule");
    return result;
  }

  /**
   * Update page EUForm with the latest details from upstream base EUForm
   *
   * @return true if changed.
   */
  protected boolean updatePageEUForm(Page page, String eUFormID, boolean overwrite,
                                     BaseEUFormCache cache, String baseEUFormVPath, boolean isLocalized,
                                     String projectId) throws BusinessException {

    // Same shape as updatePageModule: read the revision, delete when the base is gone, rebuild
    // when needsUpdate says so. The form must exist on the page, because its init component id is
    // read without a null check.
    mProfiler.start("updatePageEUForm");
    boolean result = false;
    PageEUForm pageEUForm = page.getEUForm(eUFormID);
    String componentId = pageEUForm.getInitComponentId();
    mProfiler.start("updatePageEUForm (loading base)");
    BaseEUForm baseEUForm = cache.getBaseEUForm(baseEUFormVPath);
    mProfiler.stop("updatePageEUForm (loading base)");

    int baseEUFormVersion = -1;
    try {
      CSFile eUFormFile =
              mLiveSiteContext.getCSClient().getFile(new CSVPath(baseEUFormVPath));
      // Version stays -1 unless both the file and the base form were found; on success it is also
      // written onto the base form.
      if (eUFormFile != null && baseEUForm != null) {
        baseEUFormVersion = (int) eUFormFile.getRevisionNumber();
        baseEUForm.setVersion(baseEUFormVersion);
      }
    }
    catch (CSException ex) {
      throw new BusinessException(1, "Failed to fetch version of EUForm");
    }

    // Finds the form's placeholder the same way as updatePageModule. A page path ending in
    // ".template" has the form deleted outright, while other pages remove it from its placeholder.
    if (baseEUForm == null) {
      mProfiler.start("updatePageEUForm (deleting EUForm)");
      String placeHolderId = null;
      Map<Placeholder, List<PageComponent>> placeHolderMap = mBusinessPage.getComponentPlaceHolderMap(page.getVPath());
      for (Placeholder placeHolder : placeHolderMap.keySet()) {
        for (PageComponent component : placeHolderMap.get(placeHolder)) {
          if (componentId.equalsIgnoreCase(component.getId())) {
            placeHolderId = placeHolder.getId();
            break;
          }
        }
      }

      boolean isTemplate = page.getVPath().endsWith(".template");
      if (isTemplate) {
        mBusinessPage.deleteEUForm(page, componentId);
      } else {
        mBusinessPage.deleteEUFormFromPlaceHolder(page, componentId, placeHolderId);
      }

      result = true;
      mProfiler.stop("updatePageEUForm (deleting EUForm)");
    } else if (pageEUForm.needsUpdate(baseEUForm)) {
      mProfiler.start("updatePageEUForm (updating EUForm)");

      PageEUForm newPageEUForm = new PageEUForm(baseEUForm);
      // The project-sharing check applies only to global-scope forms used from a project outside
      // the global branch; local forms and global-branch projects skip it.
      if (newPageEUForm.getScope().equals(PageEUForm.FormScope.global) &&
              !VPathHelper.getInstance().isInGlobalBranch(projectId)) {
        try {
          // Only the last path segment names the project, for example "a/b/shop" becomes "shop";
          // an id without '/' is kept unchanged.
          projectId = (projectId.indexOf('/') != -1) ?
                  projectId.substring(projectId.lastIndexOf('/') + 1) : projectId;
          final CSVPath eUFormVPath = new CSVPath(baseEUFormVPath);
          CSFile csFile = mLiveSiteContext.getCSClient().getFile(eUFormVPath);
          // A missing file turns the form into an error notice keyed "FormDeleted", but the page
          // still receives the rebuilt form.
          if (csFile != null) {
            // Only when getKind returns 1 is the file cast to CSSimpleFile and its "Projects"
            // attribute read; other kinds skip the check.
            if (csFile.getKind() == 1) {
              CSSimpleFile csSimpleFile = (CSSimpleFile) csFile;
              CSExtendedAttribute taggedProjectsEA = csSimpleFile.getExtendedAttribute("Projects");

              // An absent or empty "Projects" attribute places no restriction. Otherwise it is a
              // semicolon list matched exactly and case-sensitively: "alpha;beta" with project
              // "beta" passes, while project "gamma" gets the "NotSharedToLocalProject" notice.
              if (taggedProjectsEA != null && !taggedProjectsEA.value.equals("")) {
                boolean matched = false;
                String taggedProjects[] = taggedProjectsEA.value.split(";");
                for (String project : taggedProjects) {
                  if (project.equals(projectId)) {
                    matched = true;
                    break;
                  }
                }

                if (!matched) {
                  replaceFormContentWithErrorTag(newPageEUForm, "Component.EUForm.NotSharedToLocalProject");
                }
              }
            }
          } else {
            replaceFormContentWithErrorTag(newPageEUForm, "Component.EUForm.FormDeleted");
          }
        } catch (CSException ex) {
          throw new BusinessException(1, "Failed to fetch form file");
        }
      }

      // The rebuilt form keeps the page's init component id and takes the base revision, then
      // replaces the old form on the page.
      newPageEUForm.setInitComponentId(componentId);
      newPageEUForm.setVersion(baseEUFormVersion);
      page.putPageEUForm(newPageEUForm);
      PageComponent pageComponent = page.getComponent(componentId);
      // The base component is given the base form path and stylesheets computed for this page
      // before the page component is refreshed from it.
      baseEUForm.getBaseComponent().setVPath(baseEUFormVPath);
      BaseComponent baseComponent = baseEUForm.getBaseComponent();
      Map<String, Stylesheet> mStyleSheets =
              mBusinessPage.getFormComponentStylesheets(page, baseComponent);
      baseComponent.setStylesheets(mStyleSheets);
      pageComponent.updateFromBase(baseComponent, overwrite, isLocalized);
      // Only with overwrite are default datum values filled in, using the page name; result is
      // true whatever updateFromBase returned.
      if (overwrite) {
        pageComponent.populateDefaultDatumValues(page.getName());
      }
      page.putPageComponent(pageComponent);

      result = true;
      mProfiler.stop("updatePageEUForm (updating EUForm)");
    }
    mProfiler.stop("updatePageEUForm");
    return result;
  }

  /**
   * Update selected pages with new component and template information.
   */
  public void updatePages(String vPath, SiteInfo siteInfo, boolean overwrite, boolean manual)
          throws BusinessException {
    // Only building the updates and launching the task run here; the page updates themselves run
    // on another thread, so the logged timings do not include them.
    mProfiler.reset();
    mProfiler.start("updatePages");
    Collection updates = buildPageUpdates(siteInfo);
    updatePages(vPath, updates, overwrite, manual);
    mProfiler.stop("updatePages");
    mLogger.info(mProfiler);
  }

  /**
   * Update selected pages with new component and template information.
   */
  public void updatePages(String vPath, String[] componentUpdates, String[] templateUpdates, boolean overwrite,
                          boolean manual) throws BusinessException {
    mProfiler.reset();
    mProfiler.start("updatePages");
    // Goes through the string-parsing builder, which records only components and templates, not
    // modules or forms.
    Collection updates = buildPageUpdates(componentUpdates, templateUpdates);
    updatePages(vPath, updates, overwrite, manual);
    mProfiler.stop("updatePages");
    mLogger.info(mProfiler);
  }

  protected void updatePages(String vPath, Collection updates, boolean overwrite, boolean manual)
          throws BusinessException {
    mProfiler.start("updatePages (internal)");
    // The class lock makes check-and-replace atomic across all instances; a finished task is
    // simply replaced, and an unfinished one causes an exception.
    synchronized (BusinessComponentUpdater.class) {
      // Make sure there is no pending update job running
      if (sUpdateTask != null && !sUpdateTask.isFinished()) {
        throw new BusinessException(-1, "Only one UpdateTask at a time");
      }

      Site site = mBusinessSite.getCurrentSite(vPath);
      String username = mLiveSiteContext.getCSClient().getCurrentUser().getName();
      // The task is told whether the target lies in the template branch, based on the vPath given
      // here rather than on each page.
      final boolean isTemplates = VPathHelper.getInstance().isInTemplateBranch(vPath);
      mProfiler.start("updatePages (UpdateTask)");
      sUpdateTask = new UpdateTask(site, username, overwrite, manual, isTemplates, updates,
              mLiveSiteContext);
      // The task runs on a plain new thread and this method returns at once. The session records
      // the task so getCurrentUpdateTask returns it to this user.
      new Thread(sUpdateTask).start();
      mLiveSiteContext.getSession().setLastUpdate(sUpdateTask);
      mProfiler.stop("updatePages (UpdateTask)");
    }
    mProfiler.stop("updatePages (internal)");
  }

  /**
   * Update a single page with new component and template information from its templates
   * and/or components as selected.
   * Returns true if page was modified.
   */
  public boolean updatePage(PageUpdate pageUpdate, Site site, boolean overwrite,
                            BaseComponentCache baseComponentCache, TemplateCache templateCache) {
    // Returns whether the page was changed and saved. Components and forms are handled for any
    // path, but template and module steps only for paths that isPage accepts.
    mProfiler.start("updatePage");

    mProfiler.start("updatePage (loading page)");
    // Load the selected pages
    Page page = mBusinessPage.getPage(pageUpdate.getVPath(), site.getVPath(), true);
    mProfiler.stop("updatePage (loading page)");

    // If anything is changed, the page is dirty
    boolean dirty = false;

    // Determine if the site is localized, i.e. not the master site
    final boolean isLocalized = !site.isMasterSite();

    // Iterate through components
    for (Iterator it2 = pageUpdate.getComponentIDs().iterator(); it2.hasNext(); ) {
      // Component ids arrive as Long objects from buildPageUpdates and become strings here for the
      // page lookup.
      String pageComponentID = it2.next().toString();

      if (updatePageComponent(page, pageComponentID, overwrite, baseComponentCache, isLocalized)) {
        dirty = true;
      }
    }

    final boolean isPage = VPathHelper.getInstance().isPage(pageUpdate.getVPath());

    if (isPage) {
      // check the template update and Grid Layout
      if (!pageUpdate.getTemplateVPaths().isEmpty() && page.getProperties().getPageLayoutConfigInfo()
              .isEmbeddedGridLayout()) {
        String templateVPath = (String) pageUpdate.getTemplateVPaths().iterator().next();
        updateTemplateProperties(page, templateVPath, templateCache, overwrite);
        if (updateTemplateComponents(page, templateVPath, overwrite, templateCache, isLocalized)) {
          dirty = true;
        }
        if (updateTemplateEUForms(page, templateVPath, overwrite, templateCache, isLocalized)) {
          dirty = true;
        }
      }
      // Iterate through templates
      else {
        // updateTemplateEUForms returns true on every path, so each listed template marks the page
        // dirty and forces a save.
        for (Iterator it2 = pageUpdate.getTemplateVPaths().iterator(); it2.hasNext(); ) {
          String templateVPath = (String) it2.next();

          if (updateTemplateComponents(page, templateVPath, overwrite, templateCache, isLocalized)) {
            dirty = true;
          }
          if (updateTemplateEUForms(page, templateVPath, overwrite, templateCache, isLocalized)) {
            dirty = true;
          }
        }
      }

      // A module update needs both a listed module path and a module on the page. Because
      // updatePageModule saves when it changes something, the page is reloaded so later steps
      // start from the saved copy.
      if (!pageUpdate.getModuleVPaths().isEmpty() && page.getModule() != null) {
        if (updatePageModule(page, overwrite, new BaseModuleCache(mLiveSiteContext), isLocalized)) {
          dirty = true;
          page = mBusinessPage.getPage(pageUpdate.getVPath(), site.getVPath(), true);
        }
      }
    }
    // Form ids absent from the page are skipped silently.
    for (Iterator it2 = pageUpdate.getEUFormIDs().iterator(); it2.hasNext(); ) {
      String euFormId = (String) it2.next();
      PageEUForm pageEUForm = page.getEUForm(euFormId);
      if (pageEUForm == null) {
        continue;
      }
      // Both candidate paths are built by appending the form's base path to a staging root, the
      // global staging or the site's project staging. Scope then picks the global one for global
      // forms and the local one for the rest.
      String globalProjectFormPath =
              VPathHelper.getInstance().getGlobalStaging().concat(pageEUForm.getBaseEUFormVpath()).toString();
      String localProjectFormPath =
              VPathHelper.getInstance().getProjectStaginVpath(new CSVPath(site.getVPath()))
                      .concat(pageEUForm.getBaseEUFormVpath()).toString();

      String baseEUFormVPath = pageEUForm.getScope().equals(PageEUForm.FormScope.global) ?
              globalProjectFormPath : localProjectFormPath;
      // This goes through the public overload, which locks the session and saves the page itself
      // for each form, besides the final save below.
      if (updatePageEUForm(page, euFormId, overwrite, baseEUFormVPath, site.getProject())) {
        dirty = true;
      }
    }

    // Save the updated page if it changed.
    if (dirty) {
      mProfiler.start("updatePage (saving page)");
      mBusinessPage.updatePage(page, site, true);
      mProfiler.stop("updatePage (saving page)");
    }

    mProfiler.stop("updatePage");
    return dirty;
  }

  /**
   * Update the template portion of the passed-in page, by updating its properties from the template.
   */
  public boolean updateTemplateProperties(Page page, String templateVPath) {
    // Public entry that always overwrites and uses a fresh TemplateCache.
    return updateTemplateProperties(page, templateVPath, new TemplateCache(mLiveSiteContext), true);
  }

  /**
   * Returns true on every path. It saves the page-owned settings, reconciles placeholders,
   * replaces the properties with a copy of the template's, then puts the page settings back. If
   * the page has no template for this path, nothing changes.
   */
  protected boolean updateTemplateProperties(Page page, String templateVPath, TemplateCache cache,
                                             boolean overwrite) {
    mProfiler.start("updateTemplateProperties");

    PageTemplate pageTemplate = page.getPageTemplateFromVpath(templateVPath);
    if (pageTemplate != null) {
      mProfiler.start("updateTemplateProperties (loading base)");
      Page template = cache.getTemplate(templateVPath, page.getVPath());

      // These values belong to the page rather than the template and would be lost when the
      // properties element is replaced below.
      String pageTitle = page.getProperties().getTitle();
      String keywords = page.getProperties().getKeywords();
      String urls = page.getProperties().getUrls();
      String enableCanonicalURL = page.getProperties().getEnableCanonicalUrl();
      String allowContentType = page.getProperties().getAllowedContentType();
      boolean isPermaLinkAllowed = page.getProperties().getAllowPermalink();
      String pageAlias = page.getProperties().getPageAlias();
      boolean isPrivate = page.getIsPrivate();
      String description = page.getProperties().getDescription();
      List<PageMetaTag> pageTags = new ArrayList<PageMetaTag>();
      // Only meta tags and controllers that did not come from the template are kept; the
      // template's own come back with its properties and are appended after these, so page-owned
      // ones come first.
      for (PageMetaTag metaTag : page.getProperties().getMetaTags()) {
        if (!metaTag.getIsTemplateMetaTag())
          pageTags.add(metaTag);
      }

      List<RuntimeController> precontrollers = new ArrayList<RuntimeController>();
      for (RuntimeController precontroller : page.getProperties().getPreControllers()) {
        if (!precontroller.getIsTemplateController())
          precontrollers.add(precontroller);
      }

      List<RuntimeController> postcontrollers = new ArrayList<RuntimeController>();
      for (RuntimeController postcontroller : page.getProperties().getPostControllers()) {
        if (!postcontroller.getIsTemplateController())
          postcontrollers.add(postcontroller);
      }

      Map<String, Placeholder> pagePlaceholders = page.getProperties().getPlaceholders();
      Map<String, Placeholder> templatePlaceholders = template.getProperties().getPlaceholders();
      // Built from the page before the properties are replaced, so it still maps the page's
      // original placeholders to their components.
      Map<Placeholder, List<PageComponent>> componentPlaceholder =
              mLiveSiteContext.getBusinessPage().getComponentPlaceHolderMap(page.getVPath());
      // A placeholder in both takes the template's definition. A page-only placeholder has its
      // components removed, with modules, forms plus their components, and plain components each
      // handled their own way. It is then dropped through the iterator, which avoids a
      // concurrent-modification failure.
      for (Iterator<Map.Entry<String, Placeholder>> it = pagePlaceholders.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, Placeholder> entry = it.next();
        if (templatePlaceholders.containsKey(entry.getKey())) {
          entry.setValue(templatePlaceholders.get(entry.getKey()));
        } else {
          Placeholder p = pagePlaceholders.get(entry.getKey());
          if (componentPlaceholder.containsKey(p)) {
            for (PageComponent component : componentPlaceholder.get(p)) {
              if (VPathHelper.getInstance().isModule(component.getVPath())) {
                page.deleteModule();
              } else if (VPathHelper.getInstance().isEndUserForm(component.getVPath())) {
                page.deleteEUForm(component.getId());
                page.deleteComponent(component.getId());
              } else {
                page.deleteComponent(component.getId());
              }
            }
          }
          it.remove();
        }
      }

      // Placeholders that exist only in the template are added, so the page ends with exactly the
      // template's placeholder ids.
      for (String placeholderId : templatePlaceholders.keySet()) {
        if (!pagePlaceholders.containsKey(placeholderId)) {
          pagePlaceholders.put(placeholderId, templatePlaceholders.get(placeholderId));
        }
      }

      // The template's root element is cloned, which in dom4j is a deep copy, so later edits to
      // the page do not touch the cached template.
      page.setProperties(new PageProperties((Element) template.getProperties().getRootElement().clone()));

      //Grid Layout
      final PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
      String pageLayout = page.getProperties().getPageLayoutConfigInfo().getEmbeddedGridLayout();
      GridLayoutConfiguration layoutConfiguration =
              Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();
      page.getProperties().setPlaceholders(pagePlaceholders);
      // Without overwrite, each component that sat in a placeholder is added back into the layout.
      // Every call receives the layout returned by the previous one, so additions build on each
      // other.
      if (!overwrite) {
        for (Placeholder placeholder : pagePlaceholders.values()) {
          if (componentPlaceholder.get(placeholder) != null) {
            for (PageComponent component : componentPlaceholder.get(placeholder)) {
              AddComponentToPlaceHolderOperation info = mLiveSiteContext.getBusinessGridLayout()
                      .addComponentToPlaceHolder(pageLayout, layoutConfiguration, component.getId(), placeholder.getId(), placeholder.getPermissions().getAction(), null);
              pageLayout = info.getUpdatedLayout();
            }
          }
        }
      } else {
        // With overwrite, components in placeholders are removed from the page instead, following
        // the same module, form and component rules as above.
        for (Placeholder placeholder : pagePlaceholders.values()) {
          if (componentPlaceholder.get(placeholder) != null) {
            for (PageComponent component : componentPlaceholder.get(placeholder)) {
              if (VPathHelper.getInstance().isModule(component.getVPath())) {
                page.deleteModule();
              } else if (VPathHelper.getInstance().isEndUserForm(component.getVPath())) {
                page.deleteEUForm(component.getId());
                page.deleteComponent(component.getId());
              } else {
                page.deleteComponent(component.getId());
              }
            }
          }
        }
      }
      // The resulting layout is stored first, then the page-owned settings saved earlier are
      // restored over the template's values.
      existingConfig.setEmbeddedGridLayout(pageLayout);
      page.getProperties().setPageLayoutConfigInfo(existingConfig);
      page.getProperties().setTitle(pageTitle);
      page.getProperties().setKeywords(keywords);
      page.getProperties().setUrls(urls);
      page.getProperties().setAllowedContentType(allowContentType);
      page.getProperties().setAllowPermalink(isPermaLinkAllowed);
      page.getProperties().setPageAlias(pageAlias);
      page.getProperties().setEnableCanonicalUrl(enableCanonicalURL);
      page.setIsPrivate(isPrivate);
      page.getProperties().setDescription(description);
      pageTags.addAll(page.getProperties().getMetaTags());
      page.getProperties().setMetaTags(pageTags);
      precontrollers.addAll(page.getProperties().getPreControllers());
      page.getProperties().setPreControllers(precontrollers);
      postcontrollers.addAll(page.getProperties().getPostControllers());
      page.getProperties().setPostControllers(postcontrollers);
      // The UI framework flag comes from the page's own PageTemplate record, not from the loaded
      // template page.
      page.getProperties().getPageLayoutConfigInfo().setIncludeUIFramework(
              pageTemplate.getPageLayoutConfigInfo().getIncludeUIFramework());

      // Make sure these property elements exist
      if (page.getProperties().getRootElement().element("AllowedContentType") == null)
        page.getProperties().getRootElement().addElement("AllowedContentType");
      // Adds empty AllowedContentType, InheritPagePermalink and AllowPermalink elements when the
      // template's properties lack them, so each element exists after the update.
      if (page.getProperties().getRootElement().element("InheritPagePermalink") == null)
        page.getProperties().getRootElement().addElement("InheritPagePermalink");
      if (page.getProperties().getRootElement().element("AllowPermalink") == null)
        page.getProperties().getRootElement().addElement("AllowPermalink");
    }
    return true;
  }


  /**
   * Update the template portion of the passed-in page, by updating its template component elements from the template.
   */
  protected boolean updateTemplateComponents(Page page, String templateVPath, boolean overwrite,
                                             TemplateCache cache, boolean isLocalized) {
    // Returns false only when the page has no template for this path. A template still in the
    // cache is synchronized; one that is gone is purged from the page.
    mProfiler.start("updateTemplateComponents");

    PageTemplate pageTemplate = page.getPageTemplateFromVpath(templateVPath);
    if (pageTemplate != null) {
      mProfiler.start("updateTemplateComponents (loading base)");
      Page template = cache.getTemplate(templateVPath, page.getVPath());
      mProfiler.stop("updateTemplateComponents (loading base)");

      if (template != null) {
        Map<String, String> newToOldComponentIds = new HashMap<String, String>();
        // Process each of the differences.
        // Use template id as synchronization point.
        for (Iterator<PageComponent> it = pageTemplate.getComponents().iterator(); it.hasNext(); ) {
          PageComponent pageComponent = it.next();
          // Page and template components are matched through the stored template component id. The
          // template's copy has its changed state cleared and its name reset to the display name
          // before the page component is refreshed from it.
          if (template.containsComponentID(pageComponent.getTemplateComponentID())) {
            PageComponent baseComponent = template.getComponent(pageComponent.getTemplateComponentID());
            baseComponent.clearChanged();
            baseComponent.setName(baseComponent.getDisplayName());
            mProfiler.start("updateTemplateComponents (updating component)");
            pageComponent.updateFromTemplate(baseComponent, overwrite, isLocalized);
            mProfiler.stop("updateTemplateComponents (updating component)");

            // In a grid layout, a page component whose id differs from its template id is recorded
            // with the template id as key and the current page id as value, for example T1 to A7,
            // for the layout rewrite after the loop.
            if (page.hasEmbeddedGridLayout() && !pageComponent.getId().equals(pageComponent.getTemplateComponentID())) {
              // Collect the id mapping; the layout is updated after the loop
              newToOldComponentIds.put(pageComponent.getTemplateComponentID(), pageComponent.getId());
            }
          } else if (!mLiveSiteContext.getBusinessPage().isComponentInPlaceholder(page.getVPath(), pageComponent.getId())) {
            mProfiler.start("updateTemplateComponents (deleting component)");
            page.deleteComponent(pageComponent.getId());
            mProfiler.stop("updateTemplateComponents (deleting component)");
          }
        }

        // Update the layout with new ids instead of the old
        if (page.hasEmbeddedGridLayout()) {
          PageLayoutConfigInfo pageLayoutConfig = page.getProperties().getPageLayoutConfigInfo();
          String oldLayout = pageLayoutConfig.getEmbeddedGridLayout();
          // updateComponentIds receives the layout and the collected id map in one call, after all
          // components are processed.
          String updatedLayout =
                  mLiveSiteContext.getBusinessGridLayout().updateComponentIds(oldLayout, newToOldComponentIds);
          pageLayoutConfig.setEmbeddedGridLayout(updatedLayout);
          page.getProperties().setPageLayoutConfigInfo(pageLayoutConfig);
        }

        // Template components whose id is not yet a key of the page template's component map are
        // new. Grid layouts keep the template id so the layout can reference it; other pages get a
        // fresh id from UniqueIDGenerator.
        Map<String, PageComponent> components = pageTemplate.getComponentMap();
        List<PageComponent> l = new ArrayList<PageComponent>();
        for (Iterator<PageComponent> i = template.getComponents().iterator(); i.hasNext(); ) {
          PageComponent templateComponent = i.next();
          if (!components.containsKey(templateComponent.getId())) {
            templateComponent.clearChanged();
            PageComponent pageComponent = new PageComponent(templateComponent);
            if (page.hasEmbeddedGridLayout()) {
              pageComponent.setId(templateComponent.getId());
            } else {
              pageComponent.setId(UniqueIDGenerator.newStringID10());
            }
            pageComponent.setTemplateComponentID(templateComponent.getId());
            l.add(pageComponent);
          }
        }
        page.putTemplateComponents(templateVPath, l);
        // The page template then takes the template's version, area-relative path and name, so
        // later checks compare against the current template.
        pageTemplate.setVersion(template.getVersion());
        pageTemplate.setVPath(VPathHelper.getInstance().toTemplateRelative(template.getVPath()));
        pageTemplate.setName(template.getName());
        mProfiler.stop("updateTemplateComponents");
        return true;
      } else if (template == null) {
        // The template no longer loads, so the page template is purged by its area-relative path
        // and the change is reported.
        mProfiler.start("updateTemplateComponents (deleting template)");
        CSVPath vPath = new CSVPath(templateVPath);
        String relativeVPath = vPath.getAreaRelativePath().toString();
        page.purgePageTemplate(relativeVPath);
        mProfiler.stop("updateTemplateComponents (deleting template)");
        mProfiler.stop("updateTemplateComponents");
        return true;
      }
    }
    mProfiler.stop("updateTemplateComponents");
    return false;
  }


  /**
   * Update the template portion of the passed-in page, by updating its EUForm elements from the template.
   */
  protected boolean updateTemplateEUForms(Page page, String templateVPath, boolean overwrite,
                                          TemplateCache cache, boolean isLocalized) {
    // Returns true on every path, including when nothing matched. It refreshes or deletes the
    // forms the page template already has, then adds the template's new ones.
    mProfiler.start("updateTemplateEUForms");

    PageTemplate pageTemplate = page.getPageTemplateFromVpath(templateVPath);
    if (pageTemplate != null) {
      mProfiler.start("updateTemplateEUForms (loading base)");
      Page template = cache.getTemplate(templateVPath, page.getVPath());
      mProfiler.stop("updateTemplateEUForms (loading base)");

      if (template != null) {
        for (Iterator<PageEUForm> it = pageTemplate.getEndUserForms().values().iterator(); it.hasNext(); ) {
          PageEUForm pageEUForm = it.next();
          // A form still in the template is rebuilt from the template's copy, keeping its init
          // component id and taking that copy's version; one that is gone is deleted unless it
          // sits in a placeholder.
          if (template.containsComponentID(pageEUForm.getInitComponentId())) {
            mProfiler.start("updateTemplateEUForms (updating EUForm)");
            PageEUForm baseEUForm = template.getEUForm(pageEUForm.getInitComponentId());
            PageEUForm newPageEUForm = new PageEUForm(baseEUForm);
            newPageEUForm.setInitComponentId(pageEUForm.getInitComponentId());
            newPageEUForm.setVersion(baseEUForm.getVersion());
            page.putPageEUForm(newPageEUForm);
            mProfiler.stop("updateTemplateEUForms (updating EUForm)");
          } else if (!mLiveSiteContext.getBusinessPage().isComponentInPlaceholder(page.getVPath(), pageEUForm.getInitComponentId())) {
            mProfiler.start("updateTemplateEUForms (deleting EUForm)");
            page.deleteEUForm(pageEUForm.getInitComponentId());
            mProfiler.stop("updateTemplateEUForms (deleting EUForm)");
          }
        }
        // Template forms whose init component id is not yet a key among the page template's forms
        // are added as new PageEUForm copies.
        Map<String, PageEUForm> eUForms = pageTemplate.getEndUserForms();
        for (PageEUForm templateEUForm : template.getEUForms()) {
          if (!eUForms.containsKey(templateEUForm.getInitComponentId())) {
            mProfiler.start("updateTemplateEUForms (adding EUForm)");
            PageEUForm baseEUForm = template.getEUForm(templateEUForm.getInitComponentId());
            PageEUForm newPageEUForm = new PageEUForm(baseEUForm);
            newPageEUForm.setInitComponentId(templateEUForm.getInitComponentId());
            newPageEUForm.setVersion(baseEUForm.getVersion());
            page.putPageEUForm(newPageEUForm);
            mProfiler.stop("updateTemplateEUForms (adding EUForm)");
          }
        }
      }
    }
    mProfiler.stop("updateTemplateEUForms");
    return true;
  }


  /**
   * Translate the SiteInfo structured collection of out-of-date information to collection of PageUpdate objects.
   */
  public Collection buildPageUpdates(SiteInfo siteInfo) {
    // One PageUpdate per page in the SiteInfo. Component ids are wrapped as Long, templates and
    // the module are kept as vPaths, and form ids are copied.
    mProfiler.start("buildPageUpdates");
    List pageUpdates = new ArrayList();

    // Find the selected pages, and iterate through them to find selected component updates and selected template updates.
    for (Iterator it = siteInfo.getAllPages().iterator(); it.hasNext(); ) {
      PageInfo pageInfo = (PageInfo) it.next();
      PageUpdate pageUpdate = new PageUpdate(pageInfo.getVPath());

      for (Iterator it2 = pageInfo.getComponentsForUpdate().iterator(); it2.hasNext(); ) {
        final PageComponentInfo pageComponentInfo = (PageComponentInfo) it2.next();
        pageUpdate.getComponentIDs().add(new Long(pageComponentInfo.getID()));
      }
      for (Iterator it2 = pageInfo.getTemplatesForUpdate().iterator(); it2.hasNext(); ) {
        PageTemplateInfo pageTemplateInfo = (PageTemplateInfo) it2.next();
        pageUpdate.getTemplateVPaths().add(pageTemplateInfo.getVPath());
      }
      if (pageInfo.getModuleForUpdate() != null) {
        pageUpdate.getModuleVPaths().add(pageInfo.getModuleForUpdate().getVPath());
      }
      for (Iterator it2 = pageInfo.getEUFormsForUpdate().iterator(); it2.hasNext(); ) {
        PageEUFormInfo pageEUFormInfo = (PageEUFormInfo) it2.next();
        pageUpdate.getEUFormIDs().add(pageEUFormInfo.getID());
      }
      // Only add the page if there is something to update.
      if (!(pageUpdate.getComponentIDs().isEmpty() && pageUpdate.getTemplateVPaths().isEmpty() &&
              pageUpdate.getModuleVPaths().isEmpty() && pageUpdate.getEUFormIDs().isEmpty())) {
        pageUpdates.add(pageUpdate);
      }
    }
    mProfiler.stop("buildPageUpdates");
    return pageUpdates;
  }


  /**
   * Translate the array collection of component updates and template updates to a collection of grouped PageUpdate
   * objects.
   */
  protected Collection buildPageUpdates(String[] componentUpdates, String[] templateUpdates) {
    // Each entry is "pageVPath|value" split on the literal pipe, for example "/s/home.page|123"
    // gives page "/s/home.page" and component 123. A non-numeric component id fails when the Long
    // is built, and a null array is skipped.
    mProfiler.start("buildPageUpdates");
    Map updateMap = new HashMap();

    // First collect components for update, grouped by page.
    if (componentUpdates != null) {
      for (int i = 0; i < componentUpdates.length; i++) {
        final String[] updateSpec = componentUpdates[i].split("\\|");
        final String vpath = updateSpec[0];
        final String componentID = updateSpec[1];

        // Entries for the same page merge into one PageUpdate, and the HashMap leaves the output
        // order undefined.
        PageUpdate pageUpdate = (PageUpdate) updateMap.get(vpath);
        if (pageUpdate == null) {
          pageUpdate = new PageUpdate(vpath);
          updateMap.put(vpath, pageUpdate);
        }
        pageUpdate.getComponentIDs().add(new Long(componentID));
      }
    }

    // Next add templates for update.
    if (templateUpdates != null) {
      for (int i = 0; i < templateUpdates.length; i++) {
        final String[] updateSpec = templateUpdates[i].split("\\|");
        final String vpath = updateSpec[0];
        final String templateVPath = updateSpec[1];

        PageUpdate pageUpdate = (PageUpdate) updateMap.get(vpath);
        if (pageUpdate == null) {
          pageUpdate = new PageUpdate(vpath);
          updateMap.put(vpath, pageUpdate);
        }
        pageUpdate.getTemplateVPaths().add(templateVPath);
      }
    }

    List results = new ArrayList(updateMap.values());
    mProfiler.stop("buildPageUpdates");
    return results;
  }

  /**
   * Get the currently running UpdateTask, or the last UpdateTask performed by this user on this server.
   */
  public UpdateTask getCurrentUpdateTask() {
    // The user's own last task wins. Only when the session has none is a snapshot of the shared
    // task returned, so another user's task is seen as a copy rather than the live object.
    synchronized (BusinessComponentUpdater.class) {

      // Get the last update by this user.
      UpdateTask currentTask = mLiveSiteContext.getSession().getLastUpdate();

      // If this user has no update, fall back to a snapshot of the shared update task.
      if (currentTask == null && sUpdateTask != null) {
        currentTask = sUpdateTask.getSnapshot();
      }

      return currentTask;
    }
  }

  /**
   * Translate the PageUpdate objects in the collection to sorted list of page nodes.
   */
  protected List getResultsPages(List updates) {
    // Each PageUpdate path is looked up from the file-system root and the nodes are sorted by
    // NodeHelper.VPATH_ORDER. Any CSException becomes a BusinessException without the cause.
    try {

      List nodes = new ArrayList(updates.size());
      for (Iterator it = updates.iterator(); it.hasNext(); ) {
        PageUpdate pageUpdate = (PageUpdate) it.next();
        nodes.add(mLiveSiteContext.getCSClient().getRoot()
                .lookupByVPath(new CSVPath(pageUpdate.getVPath())));
      }
      Collections.sort(nodes, NodeHelper.VPATH_ORDER);
      return nodes;
    }
    catch (CSException ex) {
      throw new BusinessException(-1, "Unable to load nodes.");
    }
  }

  /**
   * Return pages that have been successfully updated.
   */
  public List getUpdatedPages(UpdateTask task) {
    // Pages the task has finished updating, sorted by path.
    return getResultsPages(task.getCompletedUpdates());
  }

  /**
   * Return pages that encountered errors in being updated.
   */
  public List getErrorPages(UpdateTask task) {
    // Pages whose update failed, sorted by path.
    return getResultsPages(task.getErrorUpdates());
  }

  /**
   * Return pages still to be updated.
   */
  public List getPendingPages(UpdateTask task) {
    // Pages the task has not reached yet, sorted by path.
    return getResultsPages(task.getPendingUpdates());
  }


  /**
   * Cancel the current page update.
   */
  public void cancelUpdate() {
    // Only asks the shared task to cancel and returns at once; without a task it does nothing.
    synchronized (BusinessComponentUpdater.class) {
      if (sUpdateTask != null) {
        sUpdateTask.cancel();
      }
    }
  }

  /**
   * Flush the UpdateTask. Run this when there are no further pages to be updated and the UpdateTask will
   * not be required any longer.
   */
  public void finishUpdate() {
    // Clearing the shared task means users without a task in their session get null from
    // getCurrentUpdateTask afterwards.
    synchronized (BusinessComponentUpdater.class) {
      sUpdateTask = null;
    }
  }

  /**
   * Replaces a form's whole content with one text item that shows the form name and a localized
   * message in bold red.
   */
  public void replaceFormContentWithErrorTag(PageEUForm pageEUForm, String messageKey) {
    if (pageEUForm.getFormName() == null) {
      // Without a form name, it is taken from the base path between the last '/' and the last '.',
      // so "/forms/contact.form" gives "contact".
      String baseEuFormVpath = pageEUForm.getBaseEUFormVpath();
      pageEUForm.setFormName(
              baseEuFormVpath.substring(baseEuFormVpath.lastIndexOf('/') + 1,
                      baseEuFormVpath.lastIndexOf('.')));
    }
    Element rootContainer = pageEUForm.getFormDefinition().element("root-container");
    List<Element> children = rootContainer.elements();
    // Every existing child of the root container is detached, so only the error item added below
    // remains.
    for (Element child : children) {
      child.detach();
    }
    Element item = rootContainer.addElement("item");
    item.addAttribute("name", "form_share_error_name");
    item.addAttribute("pathid", "form_share_error_id");
    item.addAttribute("type", "text");
    Element label = item.addElement("label");
    // The label text is HTML built from the form name and the localized message for the given key.
    label.addText("<b style='color:red'>'" + pageEUForm.getFormName() + "' "
            + mLiveSiteContext.getMessageResourcesHelper()
            .getMessage(messageKey) + "</b>");
  }
}
