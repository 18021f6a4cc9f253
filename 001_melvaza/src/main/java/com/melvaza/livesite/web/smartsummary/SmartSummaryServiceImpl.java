/*
 * Finds which pages show a content asset, and prepares a workarea to hold the Summary/SmartContent
 * template. getPagesForAsset decodes its path strings and calls getPagesContainingAsset. That
 * method collects page URLs from the asset's deployable child associations, then adds the pages
 * whose allowed content type matches the asset's, each followed by the asset's FURL. Both lookups
 * build URLs through getPageURL, which uses a site-to-directory cache kept for one call.
 * copyTemplateToBranch checks the global templatedata/Summary folder, creates or copies the
 * templatedata, Summary, SmartContent and data directories into the workarea in that order, then
 * registers the branch in the template category settings; failures surface as
 * SmartSummaryException carrying a message key.
 */
package com.melvaza.livesite.web.smartsummary;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.util.EAUtil;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.support.service.util.VPathEncodeUtil;
import com.melvaza.ui.formspub.utils.InvalidTmplCfgException;
import com.melvaza.ui.formspub.utils.TemplateCategoryDataType;
import com.melvaza.ui.formspub.utils.TemplateDataTypeLocationBranch;
import com.melvaza.ui.formspub.utils.TemplateManager;
import com.melvaza.ui.formspub.utils.TemplateManagerFactory;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean named smartSummaryService; the site caches and result sets are local
 * to each call, so no lookup results carry over between calls.
 */
@Service("smartSummaryService")
public class SmartSummaryServiceImpl implements SmartSummaryService {

    /**
     * Separator that goes in front of site directories and page aliases, and also joins a page URL
     * to a content item's FURL.
     */
    private static final String HTTP_FWD_SLASH = "/";
    /**
     * The logger is created from getClass(), so a subclass logs under its own class name.
     */
    protected Log mLogger = LogFactory.getLog(getClass());

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.web.smartsummary.SmartSummaryService#getPagesContainingAsset(com.melvaza.wcm.service
     * .livesite.LiveSiteContextService, com.melvaza.cssdk.filesys.CSVPath, com.melvaza.cssdk.filesys.CSVPath)
     */
    @Override
    public List<String> getPagesContainingAsset(LiveSiteContextService lsContext, CSVPath assetVPath,
            CSVPath currentPagePath) {

        // Check if the input is valid
        if ((null != assetVPath) && (!assetVPath.isEmpty())) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Retrieving Page URLs for asset: " + assetVPath);
            }

            // A set, so a page reached through several associations, or through both the direct
            // and the template lookups, appears only once; the returned list therefore has no
            // fixed order.
            Set<String> pages = new HashSet<String>();
            try {
                CSClient csClient = lsContext.getCSClient();
                VPathHelper vPathHelper = VPathHelper.getInstance();
                // A missing path can come back as null; the null test below then leads to the
                // InvalidSourceTypeOrDeleted error instead of a NullPointerException.
                CSFile csFile = csClient.getFile(assetVPath);

                // kind 1: simple file
                if ((null != csFile) && (csFile.getKind() == 1)) {
                    CSSimpleFile csSimpleFile = (CSSimpleFile) csFile;

                    // Get the Sitepub.Deployable child associations of the asset
                    CSAssociation[] associations = csSimpleFile.getChildAssociations("Sitepub.Deployable", false,
                            false);

                    // Cache from site vpath to "/" plus the site directory, filled lazily by
                    // getPageURL so that each site is looked up once per call.
                    Map<String, String> siteToAlias = new HashMap<String, String>();

                    for (CSAssociation association : associations) {
                        // Only valid associations whose child is a page count, and the page being
                        // edited is left out by a path comparison that ignores the server part;
                        // currentPagePath must be non-null once such a page is found.
                        if (association.isValid()) {
                            CSVPath pageVPath = new CSVPath(association.getChild().getUAI());
                            if (vPathHelper.isPage(pageVPath.toString())
                                    && !currentPagePath.equalsIgnoreServer(pageVPath)) {
                                pages.add(getPageURL(lsContext, vPathHelper, pageVPath, siteToAlias));
                            }
                        }
                    }

                } else {
                    mLogger.error("Invalid file: " + assetVPath);
                    throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.InvalidSourceTypeOrDeleted");
                }

                // This count covers only the direct associations; pages found through the content
                // template are added after this message.
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Finished retrieving Page URLs containing the asset: " + assetVPath + " and found "
                            + pages.size() + " pages.");
                }

                // Add pages that can render the content item through its content template.
                pages.addAll(getPagesRenderingDCT(lsContext, (CSSimpleFile) csFile, currentPagePath));

            } catch (CSException e) {
                // Content-store failures from the direct lookup or from getPageURL are wrapped
                // with the ServiceError key and keep the original cause.
                mLogger.error("Failed to file: " + assetVPath + ", returning empty result.", e);
                throw new SmartSummaryException(BusinessErrors.UNSPECIFIED_ERROR,
                        "ComponentProperties.TypeSummary.Error.ServiceError", e);
            }
            return new ArrayList<String>(pages);
        } else {
            // Reached when the asset path is null or empty.
            mLogger.error("Invalid input: " + assetVPath);
            throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.InvalidSourceVPath");
        }
    }

    /**
     * Follows the item's dct-dcr parent association to its template's datacapture.cfg, reads that
     * file's non-deployable child associations, keeps the pages whose allowed content type equals
     * the item's type, and returns each page URL joined with the item's FURL. Example: page URL
     * /en/products and FURL item-42 give /en/products/item-42.
     */
    private List<String> getPagesRenderingDCT(LiveSiteContextService lsContext, CSSimpleFile dcrFile,
            CSVPath currentPagePath) throws SmartSummaryException {
        List<String> pages = new ArrayList<String>();
        CSVPath dcrVPath = dcrFile.getVPath();
        try {
            // A content item without a content type or FURL can't be rendered by a page: return an empty list.
            String contentType = EAUtil.getEaValue(dcrFile, "TeamSite/Templating/DCR/Type");
            // Missing type or FURL yields an empty list, not an error, so the caller still returns
            // the direct results.
            if ((contentType == null) || (contentType.isEmpty())) {
                return new ArrayList<String>();
            }
            String dcrFURL = EAUtil.getEaValue(dcrFile, "TeamSite/LiveSite/FURL");
            if ((dcrFURL == null) || (dcrFURL.isEmpty())) {
                return new ArrayList<String>();
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Retrieving Page URLs which can render the Content Item: " + dcrVPath);
                mLogger.debug("Content type: " + contentType);
            }

            // Only the first parent association is used; if there is none, or it is invalid, the
            // item counts as having no template.
            CSAssociation[] dcrDCTAssociation = dcrFile.getParentAssociations("dct-dcr");
            if ((dcrDCTAssociation.length == 0) || (!dcrDCTAssociation[0].isValid())) {
                mLogger.error("Failed to get Content template for the Content Item: " + dcrVPath);
                throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.DCRNotFound");
            }
            CSVPath dctVPath = new CSVPath(dcrDCTAssociation[0].getParent().getUAI());

            // A parent whose file name is anything other than datacapture.cfg is treated the same
            // as a missing template.
            if (!dctVPath.getName().equals("datacapture.cfg")) {
                mLogger.error("Failed to find the Content template for the Content Item: " + dcrVPath);
                throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.DCRNotFound");
            }

            CSClient csClient = lsContext.getCSClient();
            CSSimpleFile dctFile = (CSSimpleFile) csClient.getFile(dctVPath);
            // Pages that use the template are linked through non-deployable child associations of
            // the template file, unlike the deployable associations read from the asset itself.
            CSAssociation[] pagesAssociated = dctFile.getChildAssociations("Sitepub.Nondeployable", false, false);

            // Removes duplicate page URLs before the FURL suffix is added, so each page gives at
            // most one result.
            Set<String> pageUrls = new HashSet<String>();
            VPathHelper vPathHelper = VPathHelper.getInstance();
            Map<String, String> siteToAlias = new HashMap<String, String>();
            for (CSAssociation pageAssoctiation : pagesAssociated) {
                if (pageAssoctiation.isValid()) {
                    CSVPath pageVPath = new CSVPath(pageAssoctiation.getChild().getUAI());
                    if (vPathHelper.isPage(pageVPath.toString()) && !pageVPath.equalsIgnoreServer(currentPagePath)) {
                        // The page is loaded only to read its allowed content type, which is
                        // compared to the item's type with a case-sensitive String.equals.
                        Page page = lsContext.getBusinessPage().getPage(pageVPath.toString());
                        String pageContentType = page.getProperties().getAllowedContentType();
                        if (contentType.equals(pageContentType)) {
                            pageUrls.add(getPageURL(lsContext, vPathHelper, pageVPath, siteToAlias));
                        }
                    }
                }
            }
            // Joins with a single separator, so /site/page and FURL a/b give /site/page/a/b.
            for (String pageURL : pageUrls) {
                pages.add(pageURL + HTTP_FWD_SLASH + dcrFURL);
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Finished retrieving Page URLs which can render the Content Item: " + dcrVPath
                        + " and found " + pages.size() + " pages.");
            }

            return pages;
        } catch (CSException e) {
            // Store failures here get the DCRPagesError key, and the original exception is not
            // attached as the cause.
            mLogger.error("Failed to get Content template for the Content Item: " + dcrVPath);
            throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.DCRPagesError");
        }
    }

    /**
     * Builds a page's URL path. A non-empty PageAlias extended attribute gives "/" plus the alias,
     * and the site-relative path is dropped. Otherwise the result is "/" plus the site directory,
     * with the site-relative path added directly after it, so any separator has to come from
     * getSiteRelativePath. Example: directory en and relative path /about give /en/about.
     * siteToAlias is read and written, so callers that share one map share its cached prefixes.
     */
    private String getPageURL(LiveSiteContextService lsContext, VPathHelper vPathHelper, CSVPath pageVPath,
            Map<String, String> siteToAlias) throws CSException {
        CSSimpleFile pageFile = (CSSimpleFile) lsContext.getCSClient().getFile(pageVPath);
        // Worked out before the alias check; the alias branch replaces it, and the other branch
        // puts the site prefix in front of it.
        String pageURL = vPathHelper.getSiteRelativePath(pageVPath);
        CSExtendedAttribute pageAlias = pageFile.getExtendedAttribute("TeamSite/LiveSite/PageAlias");
        if ((pageAlias != null) && (pageAlias.getValue() != null) && !pageAlias.getValue().isEmpty()) {
            pageURL = HTTP_FWD_SLASH + pageAlias.getValue();
        } else {
            String siteVPath = vPathHelper.getSiteVPath(pageVPath.toString());
            // The Site is fetched only on the first miss for a site vpath; later pages of the same
            // site reuse the cached prefix.
            if (!siteToAlias.containsKey(siteVPath)) {
                Site site = lsContext.getBusinessSite().getSite(siteVPath);
                siteToAlias.put(siteVPath, HTTP_FWD_SLASH + site.getDirectory());
            }
            pageURL = siteToAlias.get(siteVPath) + pageURL;
        }
        return pageURL;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.web.smartsummary.SmartSummaryService#getPagesForAsset(com.melvaza.wcm.service.
     * livesite.LiveSiteContextService, java.lang.String, java.lang.String)
     */
    @Override
    public List<String> getPagesForAsset(LiveSiteContextService lsContext, String assetVPath, String currentPage) {

        List<String> pageURLs = new ArrayList<String>();
        // Both arguments arrive encoded and are decoded before the CSVPaths are built; the result
        // is a new list filled from getPagesContainingAsset's list.
        CSVPath assetPath = new CSVPath(VPathEncodeUtil.decode(assetVPath));
        CSVPath currentPagePath = new CSVPath(VPathEncodeUtil.decode(currentPage));
        pageURLs.addAll(getPagesContainingAsset(lsContext, assetPath, currentPagePath));
        return pageURLs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.web.smartsummary.SmartSummaryService#copyTemplateToBranch(com.melvaza.wcm.service.
     * livesite.LiveSiteContextService, java.lang.String)
     */
    @Override
    public boolean copyTemplateToBranch(LiveSiteContextService lsContext, String areaVPath) throws IOException,
            SmartSummaryException {

        // The source is templatedata/Summary under the global workarea; both templatedata and
        // Summary must exist as real directories before anything is created in the target.
        CSVPath globalProjectVPath = VPathHelper.getInstance().getGlobalWorkarea();
        CSVPath globalTemplatedataPath = globalProjectVPath.concat("templatedata");
        CSClient client = lsContext.getCSClient();

        try {
            CSFile globalTemplateDataDir = client.getFile(globalTemplatedataPath);
            CSFile globalSummaryDir = client.getFile(globalTemplatedataPath.concat("Summary"));
            // Null checks come first, so the kind checks below only see files that exist.
            if ((globalTemplateDataDir == null) || (globalSummaryDir == null)) {
                mLogger.error("No Summary DCT found in Global Project to copy to current workarea.");
                throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
            }

            // kind 2: directory, kind 3: virtual directory
            if (((globalTemplateDataDir != null) && (globalTemplateDataDir.getKind() != 2))
                    || ((globalSummaryDir != null) && (globalSummaryDir.getKind() != 2))) {
                mLogger.error("No Summary folder found in Global Project to copy to current workarea.");
                throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
            }

            CSVPath currentWAVPath = new CSVPath(areaVPath);
            CSVPath templatedataPath = currentWAVPath.concat("templatedata");

            // ////////////// Create the templatedata directory ///////////////////////////////
            CSFile templateDataDir = client.getFile(templatedataPath);

            // An existing templatedata that is neither a directory nor a virtual directory blocks
            // the whole operation; a real directory is reused as it is.
            if ((templateDataDir != null) && (templateDataDir.getKind() != 2)
                    && (templateDataDir.getKind() != 3)) {
                mLogger
                        .error("A file with the name templatedata already exists."
                                + " Couldn't create the folder templatedata");
                throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
            }

            // A missing or virtual templatedata is created as a real child of the workarea, which
            // must resolve to a directory for the CSDir cast to hold.
            if (templateDataDir == null || (templateDataDir.getKind() == 3)) {
                CSDir currentWorkareaDir = (CSDir) client.getFile(currentWAVPath);
                try {
                    currentWorkareaDir.createChildDirectory("templatedata");

                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Created the " + "templatedata"
                                + " directory successfully in workarea " + areaVPath);
                    }
                } catch (CSObjectAlreadyExistsException e) {
                    mLogger.error("templatedata" + " directory already exists");
                    throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
                }
            }

            // ////////////////// check the Summary directory ////////////////////////////////////////
            CSVPath summaryVPath = templatedataPath.concat("Summary");
            CSFile summaryDir = client.getFile(summaryVPath);
            // Summary is only checked here, not created; the copy below is what brings it into the
            // workarea.
            if ((summaryDir != null) && (summaryDir.getKind() != 2)
                    && (summaryDir.getKind() != 3)) {
                mLogger.error("A file with the name " + "Summary" + " already exists. "
                        + "Couldn't create a folder named " + "Summary" + ".");
                throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
            }

            // ///////////////////////////////////////////////////////////////////////////////
            // create the SmartContent directory under summary directory of categories
            /////////////////////////////////////////////////////////////////////////////////
            CSVPath summaryDirVPath = summaryVPath.concat("SmartContent");
            // SmartContent under Summary decides whether the global Summary folder is copied.
            CSFile summarySmartContentDir = client.getFile(summaryDirVPath);
            if ((summarySmartContentDir != null)
                    && ((summarySmartContentDir.getKind() != 2) && (summarySmartContentDir
                            .getKind() != 3))) {
                mLogger.error("A file with the name " + "SmartContent"
                        + " already exists. Couldn't create a folder named " + "SmartContent" + ".");
                throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
            }

            // if the SmartContent directory is missing or virtual, copy the Summary directory under the
            // templatedata directory of the Global Project, into the templatedata directory of the current WA
            if (summarySmartContentDir == null || (summarySmartContentDir.getKind() == 3)) {
                // Runs only when SmartContent is missing or virtual, so a real SmartContent
                // directory that already exists prevents any copy.
                globalSummaryDir.copy(summaryVPath, false);

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Copied the " + "Summary" + "/"
                            + "SmartContent" + " directory successfully in workarea " + areaVPath);
                }

            }

            // Fetched again because the earlier lookup was made before the copy; it must now be a
            // real directory, otherwise the operation fails.
            summarySmartContentDir = client.getFile(summaryDirVPath);
            if ((summarySmartContentDir != null) && (summarySmartContentDir.getKind() == 2)) {
                try {
                    CSFile dataDir = client.getFile(summaryDirVPath.concat("data"));
                    // A missing or virtual data directory is created, a real one is kept, and
                    // anything else is an error; the debug message below is logged in both of the
                    // first two cases.
                    if ((dataDir == null) || (dataDir.getKind() == 3)) {
                        ((CSDir) summarySmartContentDir).createChildDirectory("data");
                    } else if (dataDir.getKind() != 2) {
                        mLogger.error("A file with the name " + "data" + " already exists."
                                + " Hence, couldn't create the " + "data" + " directory " + "for the"
                                + " category " + "Summary" + " and " + "type "
                                + "SmartContent" + " in the workarea " + currentWAVPath.toString());
                        throw new SmartSummaryException(
                                "ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
                    }

                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Created the " + "data"
                                + " directory successfully under " + "Summary" + "/"
                                + "SmartContent" + " in workarea " + areaVPath);
                    }
                } catch (CSObjectAlreadyExistsException e) {
                    mLogger.error("The " + "data" + " directory " + "under the category/type "
                            + "Summary" + "/" + "SmartContent"
                            + " already exists");
                    throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
                }
            } else {
                mLogger.error("Couldn't locate the " + "Summary" + " directory" + " in the workarea "
                        + currentWAVPath.toString());
                throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
            }

            // Registration uses the workarea's branch path without the server part; true is
            // returned whatever boolean registration gives, since its failures arrive as
            // exceptions.
            updateCategoryDataType(client, currentWAVPath.getBranch().getPathNoServer());
            return true;

        } catch (CSException e) {
            // Any store failure during the checks, creation or copy becomes the same
            // SummaryDCTCreationError.
            mLogger.error("Failed to copy Summary DCT to workarea " + areaVPath, e);
            throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
        }
    }

    /**
     * Builds a template category data type object for Summary category
     * 
     * @param branchVPath
     * @param existingLocationList
     * @return the Summary/SmartContent category data type
     */
    private TemplateCategoryDataType buildTemplateCategoryDataType(CSVPath branchVPath,
            List<String> existingLocationList) {
        TemplateCategoryDataType tmplCategory = new TemplateCategoryDataType();
        // When a list is passed in, the branch is appended to that same list object rather than to
        // a copy, and the list then serves as both the preview-template and the DCT locations.
        // Example: existing [/a] and branch /b give locations /a and /b.
        List<String> locationList = (existingLocationList != null) ? existingLocationList : new ArrayList<String>();
        locationList.add(branchVPath.toString());
        // add PT Location
        List<TemplateDataTypeLocationBranch> ptLocationList = new ArrayList<TemplateDataTypeLocationBranch>();
        // One preview location per path, each with preview directory "/" and the catch-all
        // directory pattern .*, so every directory in those branches matches.
        for (String location : locationList) {
            TemplateDataTypeLocationBranch ptLocation = new TemplateDataTypeLocationBranch(location);
            ptLocation.setPreviewDir(HTTP_FWD_SLASH);
            ptLocation.addDirectoryPattern(".*");
            ptLocationList.add(ptLocation);
        }
        tmplCategory.setPtLocations(ptLocationList);
        tmplCategory.setCategoryName("Summary");
        tmplCategory.setTypeName("SmartContent");

        // DCRType
        tmplCategory.setDcrType("xml");
        // PT
        tmplCategory.setPTName("SmartContent.xsl");
        // Fixed settings: XML records, SmartContent.xsl compiled by the XSLT compiler class,
        // output extension html, and not flagged as a full page.
        tmplCategory.setPtExtension("html");
        tmplCategory.setPtFullPage(false);
        tmplCategory.setPtCompiler("com.melvaza.ui.formspub.utils.XSLTPTCompiler");

        // add DCT Location
        tmplCategory.setDctLocations(locationList);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Created the  " + "TemplateCategoryDataType object successfully for branch "
                    + branchVPath.toString());
        }
        return tmplCategory;
    }

    /**
     * Builds and adds the Summary category to the Templating
     * 
     * @param client
     * @param branchVPath
     * @return true if the branch is already configured, otherwise the result of the templating update
     */
    private boolean updateCategoryDataType(CSClient client, CSVPath branchVPath) {

        // If the current Summary/SmartContent category already lists the branch among its DCT
        // locations, returns true without writing. Otherwise it rebuilds the category from the
        // existing locations plus the branch and writes it, so the locations of other branches are
        // kept.
        boolean status = false;

        try {
            List<String> existingLocationList = null;
            TemplateManager templateManager = TemplateManagerFactory.templateManager(client);
            TemplateCategoryDataType originaltmplCategory = templateManager.getCategoryDctDetails(
                    "Summary", "SmartContent");
            // With no existing category, the new one is built from this branch alone.
            if (originaltmplCategory != null) {
                existingLocationList = originaltmplCategory.getDctLocations();
                if (existingLocationList != null) {
                    boolean branchConfigured = existingLocationList.contains(branchVPath.toString());
                    if (branchConfigured) {
                        // branch already configured
                        return true;
                    }
                }
            }
            TemplateCategoryDataType newtmplCategory = buildTemplateCategoryDataType(branchVPath, existingLocationList);
            status = templateManager.createorUpdateCategoryDCT(newtmplCategory);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Updated the Templating.cfg successfully");
            }
            return status;
        } catch (InvalidTmplCfgException e) {
            mLogger.error("Failed to update the templating cfg with Summary DCT entry for workarea "
                    + branchVPath.toString(), e);
            throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
        } catch (Exception e) {
            mLogger.error("Failed to update the templating cfg with Summary DCT entry for workarea "
                    + branchVPath.toString(), e);
            throw new SmartSummaryException("ComponentProperties.TypeSummary.Error.SummaryDCTCreationError");
        }
    }

}
