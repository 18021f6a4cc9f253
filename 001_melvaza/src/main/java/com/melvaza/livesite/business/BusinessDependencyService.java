package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExternalAsset;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSVpathAssociatable;
import com.melvaza.livesite.business.linkvalidation.PageLinkValidationBean;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.euform.EUFormRenditionException;
import com.melvaza.livesite.euform.EUFormRenditionProcessor;
import com.melvaza.livesite.euform.EUFormRenditionProcessorFactory;
import com.melvaza.livesite.experiencecenter.impl.ECServiceImpl;
import com.melvaza.livesite.experiencecenter.service.ECService;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.LinkStatus;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.GlobalizationException;
import com.melvaza.ui.teamsite.tools.dependency.AssociationVersion;
import com.melvaza.wcm.service.g11n.GlobalizationService;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handles all dependency logic of deployment.
 * 
 */
public class BusinessDependencyService extends BaseBusiness {

    /**
     * Create the DependencyService.
     * 
     * @param ctx
     *            - livesite context
     */
    public BusinessDependencyService(final LiveSiteContextService ctx) {
        super(ctx);
    }

    /**
     * Creates the dependency associations for a given file.
     * 
     * This method deletes all existing Sitemap, Deployable and Nondeployable
     * associations prior to creating the dependencies
     * 
     * @param site
     * @param uriHolder
     * @param file
     * @throws BusinessException
     */
    public void registerDependency(final EndUserSite site,
            final DependantURIHolderIfc uriHolder, final CSSimpleFile file)
            throws BusinessException {

        registerDependency(uriHolder.getDependantURIs(site), file);
    }

    /**
     * Resolves each dependency to a vpath according to its type and attaches it to the file as a
     * parent association. Directory-style dependencies (modules, EU form folders) expand to one
     * association per contained file, never to the directory itself. A parent that is absent, a
     * hole or not kind 1 is logged and skipped rather than failing the call. Any CSException is
     * rethrown as a BusinessException with code -1.
     */
    public void registerDependency(final Set<DependentURI> dependencies,
            final CSSimpleFile file) throws BusinessException {

        try {

            if (mLogger.isDebugEnabled())
                mLogger.debug("Deleting existing associations of "
                        + file.getVPath().toString());
            // Only these three parent association types are cleared before rebuilding, so that
            // dependencies dropped from the set do not linger from an earlier registration.
            // Associations of any other type on the file stay untouched. An empty set therefore
            // just clears these three types and then stamps the version.
            file.deleteParentAssociations("Sitepub.Sitemap");
            file.deleteParentAssociations("Sitepub.Deployable");
            file.deleteParentAssociations("Sitepub.Nondeployable");

            Iterator<DependentURI> it = dependencies.iterator();

            while (it.hasNext()) {

                DependentURI du = it.next();
                CSVPath uri = null;

                if (du.isType(DependentURI.TYPE.EXTERNAL)
                        || du.isType(DependentURI.TYPE.SITEMAP_EXTERNAL)) {

                    // External dependencies are attached by URI as external assets, so no
                    // existence check is made for them.
                    CSExternalAsset externalAsset = mLiveSiteContext
                            .getCSClient().getExternalAsset(du.getURI(), 1);

                    CSAssociation[] extDependency = file
                            .createParentAssociations(
                                    new CSAssociatable[] { externalAsset },
                                    du.getDependencyType(), false);

                    // Checked only when assertions are enabled: one parent passed in should yield
                    // exactly one association.
                    assert (extDependency != null && extDependency.length == 1);
                    continue;
                } else if (du.isType(DependentURI.TYPE.COMPONENT)) {

                    // Modules and EU forms listed as components, and any component URI that is not
                    // recognised as a component, create no association here.
                    if (VPathHelper.getInstance().isModule(du.getURI())
                            || VPathHelper.getInstance().isEndUserForm(
                                    du.getURI())) {
                        /*
                         * project module and EU Form should not create
                         * a component dependency
                         */
                        continue;
                    } else if (VPathHelper.getInstance()
                            .isComponent(du.getURI())) {
                        // force to staging area
                        uri = new CSVPath(VPathHelper.getInstance()
                                .toComponentStaging(du.getURI()));

                        if (mLogger.isDebugEnabled())
                            mLogger.debug("detected component dependency uri="
                                    + uri);

                    } else {
                        continue;
                    }

                } else if (du.isType(DependentURI.TYPE.TEMPLATE)) {
                    // Site templates resolve under STAGING of the file's own branch. All other
                    // templates use the shared template staging path.
                    if (VPathHelper.getInstance().isSiteTemplate(du.getURI())) {
                        uri = new CSVPath(
                                VPathHelper
                                        .getInstance()
                                        .getBranchVPath(
                                                file.getVPath().toString())
                                        + "/STAGING" + "/")
                                .concat(du.getURI());
                    } else {
                        uri = new CSVPath(VPathHelper.getInstance()
                                .toTemplateStaging(du.getURI()));
                    }
                } else if (du.isType(DependentURI.TYPE.MODULE)) {

                    // MODULE: This can have multiple files in it.

                    boolean useLocalArea = VPathHelper.getInstance()
                            .isInGlobalBranch(file.getArea().getVPath()) ? true
                            : false;

                    // Module files come from the file's own area only when that area lies in the
                    // global branch; every other file takes them from global staging. The same
                    // base is reused for each contained file below, so both always come from one
                    // place.
                    uri = (useLocalArea) ? file.getArea().getVPath()
                            .concat(du.getURI()) : VPathHelper.getInstance()
                            .getGlobalStaging().concat(du.getURI());

                    // loop through and add in the dependencies...
                    CSDir depDir = (CSDir) mLiveSiteContext.getCSClient()
                            .getRoot().lookupByVPath(uri);
                    // The directory walk returns area-relative paths, so each one is re-rooted on
                    // the base chosen for the module before association.
                    Set<DependentURI> fileURIs = (depDir != null) ? getDirectoryFileDependencies(depDir)
                            : new HashSet<DependentURI>();
                    Iterator<DependentURI> fileIt = fileURIs.iterator();
                    while (fileIt.hasNext()) {

                        DependentURI depUri = fileIt.next();

                        CSVPath depUriVpath = (useLocalArea) ? file.getArea()
                                .getVPath().concat(depUri.getURI()) :

                        VPathHelper.getInstance().getGlobalStaging()
                                .concat(depUri.getURI());

                        createParentAssociation(file, depUriVpath, depUri
                                .getDependencyType().toString());
                    }

                    // skip bottom section, not a single item necessarily..
                    continue;

                } else if (du.isType(DependentURI.TYPE.EUFORM)) {
                    // EU form dependencies are first resolved in the file's own area. The suffix
                    // checks below are case-insensitive, so "X.FORM" is handled like "x.form".
                    uri = file.getArea().getVPath().concat(du.getURI());
                    if (uri.toString().toLowerCase().endsWith(".form")) {

                        // A .form present in the file's area is taken from the project staging
                        // path. Otherwise the EU form staging path is used. Either way the
                        // association is attempted, and a missing parent is only logged.
                        if (mLiveSiteContext.getCSClient().getRoot()
                                .lookupByVPath(uri) != null) {
                            // This is a local EUForm, use the project
                            // staging path.
                            uri = new CSVPath(VPathHelper.getInstance()
                                    .getProjectStaginVpath(file.getVPath()))
                                    .concat(du.getURI());
                        } else {
                            // This is a global EUForm, use its staging path.
                            uri = new CSVPath(VPathHelper.getInstance()
                                    .toEndUserFormStaging(du.getURI()));
                        }

                        createParentAssociation(file, uri,
                                du.getDependencyType().toString());
                        continue;

                    } else if (uri.toString().toLowerCase().endsWith(".messages")) {
                        // message files are associated directly
                        createParentAssociation(file, uri, du
                                .getDependencyType().toString());
                        continue;
                    } else if (uri.toString().toLowerCase()
                            .contains("iwov-resources/ui-frameworks")) {
                        // ui framework resources are associated directly
                        createParentAssociation(file, uri, du
                                .getDependencyType().toString());
                        continue;

                    } else {

                        // for directories the files are added, not the
                        // directory itself.
                        CSDir depDir = (CSDir) mLiveSiteContext.getCSClient()
                                .getRoot().lookupByVPath(uri);
                        // A folder that is not found in the area produces no association and no
                        // log entry.
                        if (depDir != null) {
                            Set<DependentURI> fileURIs = getDirectoryFileDependencies(depDir);
                            Iterator<DependentURI> fileIt = fileURIs.iterator();
                            while (fileIt.hasNext()) {

                                DependentURI depUri = fileIt.next();

                                // Unlike modules, EU form folder contents are always re-rooted on
                                // the file's own area.
                                CSVPath depUriVpath = file.getArea()
                                        .getVPath().concat(depUri.getURI());

                                createParentAssociation(file, depUriVpath, depUri
                                        .getDependencyType().toString());
                            }
                        }
                        // skip bottom section, not a single item necessarily..
                        continue;
                    }
                } else {
                    // Every other dependency type resolves relative to the file's own area.
                    uri = file.getArea().getVPath().concat(du.getURI());
                }

                if (mLogger.isDebugEnabled())
                    mLogger.debug(" adding association " + du.getDependencyType()
                            + "  for uri=" + uri);
                // Only component, template and default-type dependencies reach this point; every
                // other branch above ends with continue.
                createParentAssociation(file, uri, du.getDependencyType());
            }

            // Save the specification version to which the file's association
            // schema corresponds to.
            AssociationVersion associationVersion = AssociationVersion
                    .getInstance();
            // Reached only when every deletion and association call above completed without a
            // CSException, so the stamp is never written for a failed registration.
            associationVersion.setAssociationVersion(file);

        } catch (CSException e) {
            // Nothing in this method undoes the deletions or associations already made before the
            // failure, so a file can be left with a partial dependency set.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to register Deps for "
                    + file.getVPath(), e);
        }
    }

    /**
     * This method provides any file dependencies for a directory.
     * 
     * @param dir
     *            the directory to look for file dependencies on.
     * @return a Set of {@code DependentURI} objects of resource files
     * @throws CSException
     */
    private Set<DependentURI> getDirectoryFileDependencies(final CSDir dir)
            throws CSException {

        // Recursive walk. It collects every simple file at any depth as an area-relative file URI.
        // Directories contribute only their files, and other node types are ignored. An empty
        // directory yields an empty set, and the set has no defined order.
        Set<DependentURI> dependencies = new HashSet<DependentURI>();

        CSNode[] nodes = dir.getChildren();
        for (CSNode node : nodes) {

            if (node instanceof CSSimpleFile) {
                String relVpath = ((CSSimpleFile) node).getVPath()
                        .getAreaRelativePath().toString();
                dependencies.add(DependentURI.createFileURI(relVpath));

            } else if (node instanceof CSDir) {
                dependencies.addAll(getDirectoryFileDependencies((CSDir) node));
            }
        }

        return dependencies;
    }

    /**
     * Create the parent association for the specified dependency...
     * 
     * @param child
     *            the child {@code CSSimpleFile} for the dependency
     * @param parent
     *            the {@code CSVPath} to the parent dependency
     * @param type
     *            the association type.
     */
    private void createParentAssociation(final CSSimpleFile child,
            final CSVPath parent, final String type) throws CSException {
        // The parent counts as absent when the lookup returns null or a CSHole. Only kind 1
        // parents are cast and associated. Neither case throws, so missing dependencies never stop
        // a registration.
        CSFile file = mLiveSiteContext.getCSClient().getFile(parent);

        // File is not exists or if itshole means its not there in workarea
        boolean parentExists = file != null && !(file instanceof CSHole);

        if (parentExists && 1 == file.getKind()) {
            CSSimpleFile parentFile = (CSSimpleFile) file;

            if (mLogger.isDebugEnabled())
                mLogger.debug("Adding dependency parent\n"
                        + parentFile.getVPath().toString() + "\nchild\n"
                        + child.getVPath().toString());
            CSAssociation[] dependency = child.createParentAssociations(
                    new CSAssociatable[] { parentFile }, type, false);

            assert (dependency != null && dependency.length == 1);
        } else if (!parentExists) {
            mLogger.debug("missing parent file " + parent + "\nfor\n"
                    + child.getVPath().toString());
        } else {
            if (mLogger.isDebugEnabled())
                mLogger.debug("skipping parent association creation for "
                        + parent + " type=" + file.getKind());

        }
    }

    /**
     * Gets a list of missing link associations utlizing the supplied links.
     * 
     * @param page
     *            the current page to scan for the paths.
     * @param file
     *            current source file to evaluate.
     * @return PageLinkValidationBean bean of missing objects.
     * @throws BusinessException
     *             the exception thrown when not found or parsing fails.
     */
    public PageLinkValidationBean getMissingAssets(final EndUserSite site,
            final Page page, final CSSimpleFile file) throws BusinessException {

        // Reports, per page component, each non-external dependency whose target is null or of
        // kind 3. Components and templates are checked at their staging paths, and everything else
        // against the file's area. Modules, site templates and EU forms get no special resolution
        // here, unlike in registerDependency.
        try {

            PageLinkValidationBean plvb = new PageLinkValidationBean();
            plvb.setName(page.getName());
            plvb.setVpath(page.getVPath());
            CSVPath uri = null;

            Iterator<PageComponent> i = page.getComponents().iterator();

            while (i.hasNext()) {
                PageComponent pc = i.next();
                for (DependentURI du : pc.getDependantURIs(site)) {

                    if (du.isType(DependentURI.TYPE.EXTERNAL)
                            || du.isType(DependentURI.TYPE.SITEMAP_EXTERNAL)) {
                    } else {

                        if (du.isType(DependentURI.TYPE.COMPONENT)) {
                            uri = new CSVPath(VPathHelper.getInstance()
                                    .toComponentStaging(du.getURI()));
                        } else if (du.isType(DependentURI.TYPE.TEMPLATE)) {
                            uri = new CSVPath(VPathHelper.getInstance()
                                    .toTemplateStaging(du.getURI()));
                        } else {
                            uri = file.getArea().getVPath().concat(du.getURI());
                        }

                        CSFile f = mLiveSiteContext.getCSClient().getFile(uri);

                        // Any other kind counts as present. Only a null result or kind 3 is
                        // reported, with "NA" as the fixed status text.
                        if (!(f == null || f.getKind() == 3)) {
                            continue;
                        }

                        // File is not exists or if it is HOLE means its not
                        // there in workarea
                        plvb.addLink(new LinkStatus(page.getVPath(), pc.getId(),
                                pc.getDisplayName(), "NA",
                                uri.toString()));
                    }
                }
            }

            return plvb;

        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed get missing links for page "
                    + file.getVPath(), e);
        }
    }

    /**
     * Gets a list of missing link associations utlizing the supplied file maps.
     * The site maps will also get evaluated as part of this process.
     * 
     * @param site
     *            current site
     * @param uriHolder
     *            the {@code DependantURIHolderIfc} containing the dependencies
     *            to get
     *            publish dependencies from.
     * @param file
     *            current source file to evaluate.
     * @return PageLinkValidationBean bean of missing objects.
     * @throws BusinessException
     *             the exception thrown when not found or parsing fails.
     */
    public PageLinkValidationBean getMissingAssets(final EndUserSite site,
            final DependantURIHolderIfc uriHolder, final CSSimpleFile file)
            throws BusinessException {

        // getInvalidLinks passes Site and SiteMapXml objects through this overload.
        return getMissingAssets(uriHolder.getDependantURIs(site), file);
    }

    /**
     * Get missing dependencies for a set of dependencies
     * 
     * @param dependencies
     *            The {@code Set} of dependencies to evaluate
     * @param file
     *            the {@code CSSimpleFile} of the object being evaluated, its
     *            area is used to resolve the dependency paths.
     * @return the bean containing the missing dependencies
     * @throws BusinessException
     */
    public PageLinkValidationBean getMissingAssets(
            final Set<DependentURI> dependencies, final CSSimpleFile file)
            throws BusinessException {

        // All non-external dependencies are resolved against the file's own area, with no staging
        // mapping for components or templates. Each missing entry is recorded with component id
        // "0" and the file name as display name.
        try {

            PageLinkValidationBean plvb = new PageLinkValidationBean();

            plvb.setName(file.getVPath().getAreaRelativePath().toString());
            plvb.setVpath(file.getVPath().toString());

            for (DependentURI du : dependencies) {

                if (du.isType(DependentURI.TYPE.EXTERNAL)
                        || du.isType(DependentURI.TYPE.SITEMAP_EXTERNAL)) {

                } else {

                    CSVPath uri = file.getArea().getVPath().concat(du.getURI());

                    CSFile f = mLiveSiteContext.getCSClient().getFile(uri);

                    if (!(f == null || f.getKind() == 3)) {
                        continue;
                    }

                    // File is not exists or if it is HOLE means its not
                    // there in workarea
                    plvb.addLink(new LinkStatus(file.getVPath().toString(), "0",
                            file.getVPath().getName(), "NA",
                            uri.toString()));
                }
            }

            return plvb;

        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to get missing assets for site map "
                            + file.getVPath(), e);
        }
    }

    /**
     * Validates the provided list of URIs as a list of sources to check against
     * for dependencies.
     * 
     * @param vpaths
     *            to check for dependencies.
     * @return List of PageLinkValidationBean for invalid links
     * @throws BusinessException
     *             the exception thrown when not found or parsing fails.
     */
    public List<PageLinkValidationBean> getInvalidLinks(final String[] vpaths)
            throws BusinessException {

        // vpaths must hold at least one entry, because the site is taken from vpaths[0] and reused
        // for every path. Only beans with at least one missing link are kept. The list is sorted,
        // so PageLinkValidationBean must be Comparable. On success the result is never null.
        List<PageLinkValidationBean> list = null;

        try {

            Site site = mLiveSiteContext.getBusinessSite().getSite(vpaths[0]);
            String siteVpath = site.getVPath();

            VPathHelper vph = VPathHelper.getInstance();
            BusinessPage bp = mLiveSiteContext.getBusinessPage();

            list = new ArrayList<PageLinkValidationBean>();

            for (int cnt = 0; cnt < vpaths.length; cnt++) {
                /*
                 * Determine if the vpath is a page, and if so...crack it open
                 * and read it. If not, find the pages underneath this vpath if
                 * it is a directory.
                 */
                String vpath = vpaths[cnt];
                // Each vpath must resolve to a file, since the result is dereferenced without a
                // null check.
                CSFile file = mLiveSiteContext.getCSClient().getFile(
                        new CSVPath(vpath));

                // Checks run in this order: page file, directory inside a site, then default.site
                // and default.sitemap matched by name only. Anything else is logged and skipped
                // without an exception.
                if (1 == file.getKind() && vph.isPage(vpath)) {
                    Page p = bp.getPage(vpath, siteVpath);
                    PageLinkValidationBean plvb = getMissingAssets(site, p,
                            (CSSimpleFile) file);
                    if (plvb.getLength() > 0) {
                        list.add(plvb);
                    }

                } else if (2 == file.getKind() && vph.isInSite(vpath)) {
                    // get pages in this directory
                    CSIterator i = ((CSDir) file).getFiles(
                            4,
                            null,
                            4,
                            ".*\\.page",
                            0, Integer.MAX_VALUE, true);
                    // Only entries matching the .page pattern are expected here; each one is cast
                    // to CSSimpleFile.
                    while (i.hasNext()) {
                        CSSimpleFile s = (CSSimpleFile) i.next();
                        Page p = bp.getPage(s.getVPath().toString(), siteVpath);
                        PageLinkValidationBean plvb = getMissingAssets(site, p,
                                s);
                        if (plvb.getLength() > 0) {
                            list.add(plvb);
                        }
                    }

                } else if (file.getVPath().getName()
                        .equals("default.site")) {
                    // get site pages...
                    Site s = mLiveSiteContext.getBusinessSite().getSite(vpath);
                    PageLinkValidationBean plvb = getMissingAssets(site, s,
                            (CSSimpleFile) file);
                    if (plvb.getLength() > 0) {
                        list.add(plvb);
                    }
                } else if (file.getVPath().getName()
                        .equals("default.sitemap")) {
                    // Site maps - has to handle in a different way
                    SiteMapXml smx = mLiveSiteContext.getBusinessSiteMap()
                            .getSiteMapXml(vpath);
                    PageLinkValidationBean plvb = getMissingAssets(site, smx,
                            (CSSimpleFile) file);
                    if (plvb.getLength() > 0) {
                        list.add(plvb);
                    }
                } else {
                    mLogger.error("unable to process " + vpath);
                }
            }

            // sort the collection
            Collections.sort(list);

        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get links", e);
        }

        return list;
    }

    /**
     * Creates the localized files of the localizable dependencies.
     * 
     * @param file
     *            the file whose dependencies are localized.
     * @param locale
     *            target locale
     * @param g11nHelper
     *            helper instance providing details on localization
     * @param assetCache
     *            collects the mapping of master to localized area relative
     *            paths.
     * @param files
     *            collects the newly created files.
     * @param status
     *            the task status receiving errors.
     * @return the int value of files that were created.
     * @throws CSException
     *             exception thrown if files not found or are of the wrong kind.
     * @throws GlobalizationException
     */
    public int createLocalizedDependencies(final CSSimpleFile file,
            final Locale locale,
            final GlobalizationService g11nHelper,
            final Map<String, String> assetCache,
            final Set<CSSimpleFile> files,
            final DefaultTaskStatus status)
            throws CSException, GlobalizationException {

        // Walks the file's Deployable parents and localizes each non-external one that is
        // localizable and is not a page, rule file, area data or module file. Newly created files
        // are added to files and counted. Localized files that already exist are reused but not
        // counted. Either way, assetCache maps the master area-relative path to the localized one,
        // and a later duplicate key overwrites the earlier entry.
        int cnt = 0;

        CSClient client = mLiveSiteContext.getCSClient();
        VPathHelper vph = VPathHelper.getInstance();
        CSAssociation[] localeAssoc = file
                .getParentAssociations("Sitepub.Deployable");

        // find the locale dependant file...
        CSVPath area = file.getVPath().getArea();
        // One ECService instance is created per call and shared by every dependency.
        ECService ecservice = new ECServiceImpl(client);
        for (CSAssociation assoc : localeAssoc) {
            CSAssociatable as = assoc.getParent();
            if (!as.isExternal()) {
                CSSimpleFile localeFile = (CSSimpleFile) as;
                String localeFileVPath = localeFile.getVPath().toString();

                if (!(vph.isPage(localeFileVPath)
                        || vph.isRuleFile(localeFileVPath)
                        || vph.isInAreaData(localeFile.getVPath().toString())
                        || vph.isInModuleDir(localeFileVPath))) {

                    // The parent is re-rooted on this file's area. For example, a parent with
                    // area-relative path images/a.jpg is looked up as <area>/images/a.jpg.
                    CSVPath localFileVpath = area.concat(localeFile.getVPath()
                            .getAreaRelativePath().toString());
                    if (G11NUtilities.isFileLocalizable(localeFile)) {

                        mLogger.debug("processing localizable dependency (vpath): "
                                + localeFileVPath + " for "
                                + file.getVPath());
                        CSSimpleFile newFile = null;
                        // The existence check and the rendition lookup both use "formspub", so
                        // they refer to the same localized location.
                        if (localeFile.getContentKind() == 21) {
                            CSFile node = client.getFile(localFileVpath);
                            if (!g11nHelper.localizedFileExists(
                                    (CSSimpleFile)node, locale, "formspub")) {
                                try {
                                    newFile = g11nHelper.createLocalizedDCR(
                                        localFileVpath, locale);
                                    files.add(newFile);
                                    cnt++;
                                
                                } catch (Exception e) {
                                    // A failed DCR creation is recorded in status and logged, and
                                    // that dependency is skipped. The DCT lookup that follows only
                                    // adds diagnostics, and its own failure is swallowed so the
                                    // original error is what gets reported.
                                    status.addError(e);
                                    mLogger.error("Failed to create localized DCR for: "+ localFileVpath, e);
                                    try {
                                        for (CSAssociation dctlink:localeFile.getParentAssociations("dct-dcr")) {
                                            mLogger.error("Failed to link to parent DCT: " + dctlink.getParent(false).getUAI());
                                        }
                                    }catch (Exception ecs) {
                                        mLogger.error("Uncaught exception trying to log the DCT association for " + localeFile.getVPath());
                                    }
                                    continue;
                                }

                            } else {
                                if (node.getKind() == 1
                                        && ((CSSimpleFile) node).getContentKind() == 21) {
                                    CSVPath target = g11nHelper
                                            .getLocalizedRenditionVPath(
                                                    (CSSimpleFile) node,
                                                    locale,
                                                    "formspub");
                                    newFile = (CSSimpleFile) client.getFile(target);
                                } else {
                                    // This throw ends the whole method. Files already created stay
                                    // in files and assetCache.
                                    throw new CSException(0, localFileVpath + " is not a DCR and might not be the file your looking for");
                                }
                            }
                        } else if (vph.isEndUserFormMessages(localFileVpath
                                .toString())) {

                            EUFormRenditionProcessor euFormRenditionHelper = EUFormRenditionProcessorFactory
                                    .getInstance(client);
                            CSSimpleFile filetoLocalize = (CSSimpleFile) client.getFile(new CSVPath(localFileVpath));
                            try {
                                newFile = euFormRenditionHelper
                                        .createEUFormMessageFileForLocale(
                                                filetoLocalize, locale);
                                files.add(newFile);
                                cnt++;
                            } catch (EUFormRenditionException e) {
                                // EU form message failures are only logged, not added to status,
                                // and that dependency is skipped.
                                mLogger.error(
                                        "EuformLocalize: failed to localize the euform message files due to error "
                                                + e.getMessage(), e);
                                continue;
                            }

                        } else {
                            CSFile node = client.getFile(localFileVpath);
                            if (!g11nHelper.localizedFileExists(
                                    (CSSimpleFile) node, locale, "")) {
                                newFile =   g11nHelper
                                        .createLocalizedFile(localFileVpath, locale);
                                files.add(newFile);
                                cnt++;
                               
                            } else {
                                if (node.getKind() == 1) {
                                    newFile = (CSSimpleFile) node;
                                } else {
                                    // This throw ends the whole method, as above.
                                    throw new CSException(0, localFileVpath + " is not a simple file and might not be the file your looking for");
                                }
                            }
                        }
                        // Runs for both newly created and reused localized files, so the
                        // dependencies of each file get processed either way. Every path that
                        // reaches this point has assigned newFile; the other paths either continue
                        // or throw.
                        ecservice.processLocalizedDependencies(newFile,
                                locale);
                        assetCache
                                .put(localeFile.getVPath().getAreaRelativePath()
                                        .toString(), newFile.getVPath()
                                        .getAreaRelativePath().toString());

                    }
                }
            } else {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("External skipping " + as.getUAI());
                }
            }
        }

        return cnt;
    }

    /**
     * Sets up the deployable dependencies of the file, except pages, as master
     * files.
     * 
     * @param file
     *            the file whose dependencies are processed.
     * @param g11nHelper
     *            helper instance providing details on localization
     * @return the number of files set up as master
     * @throws CSException
     * @throws GlobalizationException
     */
    public int setAsMasterAssetDependencies(final CSSimpleFile file,
            final GlobalizationService g11nHelper)
            throws CSException, GlobalizationException {
        // Uses the secondary of each Deployable association. Pages are skipped by their .page name
        // suffix. Every other non-external entry is set up as master at the same area-relative
        // path in this file's area, and each one adds 1 to the count.
        int cnt = 0;

        CSAssociation[] localeAssoc = file
                .getParentAssociations("Sitepub.Deployable");

        // find the locale dependant file...
        CSVPath area = file.getVPath().getArea();
        for (CSAssociation assoc : localeAssoc) {
            CSAssociatable as = assoc.getSecondary();
            if (!as.isExternal()) {
                CSSimpleFile localeFile = (CSSimpleFile) as;

                // Skip the file if it pages.
                if (!localeFile.getName().endsWith(".page")) {
                    g11nHelper.setUpMasterFile(new CSVPath(area)
                            .concat(localeFile.getVPath()
                                    .getAreaRelativePath().toString()));

                    cnt++;
                }
            } else {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("External skipping " + as.getUAI());
                }
            }
        }

        return cnt;
    }

    /**
     * Counts the items of a directory tree: the site file and its
     * dependencies, the pages and optionally their dependencies.
     * 
     * @param src
     *        source directory.
     * @param countDependencies
     *        boolean value indicating if dependencies also get counted.
     * @param includeNonLocalizable
     *        boolean value indicating if non localizable dependencies get
     *        counted.
     * @return the number of items found from the vpath
     * @throws BusinessException
     *         thrown when parsing fails with details to cause.
     */
    public int countDependencies(
            final CSDir src, final boolean countDependencies,
            final boolean includeNonLocalizable) throws
            BusinessException {

        // The count is built as follows. A present default.site adds 2, plus 1 for each counted
        // Deployable dependency of it. Each .page file adds 1. When countDependencies is set, each
        // page also adds 1 per qualifying dependency, counted again for every page that shares it.
        // Subdirectories add their own totals. Example: a site file with 3 counted dependencies,
        // plus 2 pages with 1 localizable dependency each, gives 2+3+2+2 = 9 before
        // subdirectories.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Counting dependencies of files in "
                    + src.getVPath());
        }

        try {
            CSClient client = mLiveSiteContext.getCSClient();
            VPathHelper vph = VPathHelper.getInstance();

            int cnt = 0;

            CSSimpleFile file = (CSSimpleFile) client.getFile(
                    src.getVPath().concat("default.site"));

            if ((null != file) && !(file instanceof CSHole)) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Counting dependencies of "
                            + "default.site" +
                            " in " + src.getVPath());
                }

                cnt = 2;

                CSAssociation[] localeAssoc = file
                        .getParentAssociations("Sitepub.Deployable");

                for (CSAssociation association : localeAssoc) {
                    CSAssociatable as = association.getParent();
                    // Parents with asset type 2 are logged as not found and skipped before the
                    // cast to CSFile.
                    if (as.getAssetType() == 2) {
                        mLogger.warn("Dependent asset in the path "
                                + ((CSVpathAssociatable) as).getVPath()
                                + " is not found. ");
                        continue;
                    }
                    CSFile asFile = (CSFile) as;
                    // skip pages
                    if (!as.isExternal() && 1 == asFile.getKind()) {
                        CSSimpleFile localeFile = (CSSimpleFile) asFile;
                        String localeFileVPath = localeFile.getVPath()
                                .toString();

                        if (!(vph.isPage(localeFileVPath) || vph
                                .isInAreaData(localeFileVPath))) {
                            cnt++;
                        }
                    }
                }
            }

            // Process all the pages, this is to ensure we have a master of all
            // the pages
            // for localization.

            CSIterator i = src.getFiles(4, null, 4,
                    ".*\\.page", 0,
                    Integer.MAX_VALUE, true);

            while (i.hasNext()) {
                cnt++;
                CSFile iteratorFile = (CSFile) i.next();

                // Count the dependencies
                if (countDependencies
                        && 1 == iteratorFile.getKind()) {
                    CSSimpleFile s = (CSSimpleFile) iteratorFile;
                    CSAssociation[] localeAssoc = s
                            .getParentAssociations("Sitepub.Deployable");

                    // find the locale dependant file...
                    CSVPath area = s.getVPath().getArea();

                    for (CSAssociation assoc : localeAssoc) {
                        CSAssociatable as = assoc.getSecondary();
                        CSFile asFile = (CSFile) as;

                        // check if external, in the same branch and a file
                        if (!as.isExternal()
                                && (area.getBranch().equals(asFile.getArea()
                                        .getBranch().getVPath()))
                                && 1 == asFile.getKind()) {

                            CSSimpleFile localeFile = (CSSimpleFile) as;
                            String localeFileVPath = localeFile.getVPath()
                                    .toString();

                            if (!(vph.isPage(localeFileVPath) || vph
                                    .isRuleFile(localeFileVPath))) {

                                // The dependency is checked in the page's own area, not at the
                                // area the association points to.
                                CSVPath dependeeWorkareaVpath = area
                                        .concat(localeFile.getVPath()
                                                .getAreaRelativePath()
                                                .toString());
                                if (mLogger.isDebugEnabled())
                                    mLogger.debug("checking whether "
                                            + dependeeWorkareaVpath
                                            + " is Localizable.");

                                CSFile dependeeWorkareaCSfile = client
                                        .getFile(dependeeWorkareaVpath);

                                // check whether dependee file is exists and
                                // localizable.
                                if (dependeeWorkareaCSfile == null
                                        || dependeeWorkareaCSfile.getKind() == 3) {

                                    // A dependency missing from the work area aborts the whole
                                    // count, because its localizability cannot be decided.
                                    String message = "Site localization aborted: Parent file "
                                            + dependeeWorkareaVpath
                                            + " of association "
                                            + assoc.getType()
                                            + " for "
                                            + s.getVPath()
                                            + " not found in workarea -  cannot determine if it is Localizable";
                                    mLogger.error(message);
                                    throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, message);
                                }

                                if (includeNonLocalizable
                                        || G11NUtilities
                                                .isFileLocalizable((CSSimpleFile) dependeeWorkareaCSfile)) {
                                    cnt++;
                                }
                            }
                        }
                    }

                }
            }

            // Recurses into each subdirectory and adds its total to this one.
            CSIterator i1 = src.getFiles(1, null, 1, null,
                    0, Integer.MAX_VALUE);
            while (i1.hasNext()) {
                CSDir s = (CSDir) i1.next();
                cnt += countDependencies(s, countDependencies,
                        includeNonLocalizable);
            }

            return cnt;

        } catch (Exception e) {
            // Every exception is caught here, including the BusinessException thrown above, so a
            // failure deep in the recursion arrives wrapped once for each level.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Site localization aborted: Failed to get item count", e);
        }
    }

    /**
     * Updates the rule and site asset dependencies within this work area.
     * 
     * @param workAreaRoot
     *            the directory to start at.
     * @throws BusinessException
     *             the exception thrown when parsing fails with details to cause
     */
    public void migrateWorkarea(final CSDir workAreaRoot)
            throws BusinessException {

        // Rules are updated before sites. An exception from the rule update propagates and stops
        // the site update from running.
        mLogger.info("updating rules");
        mLiveSiteContext.getBusinessRules().updateRuleAssetDependencies(
                workAreaRoot);

        mLogger.info("updating sites");
        mLiveSiteContext.getBusinessSite().updateSiteAssetDependencies(
                workAreaRoot);

        mLogger.info("Livesite Complete " + workAreaRoot.getVPath());

    }

}
