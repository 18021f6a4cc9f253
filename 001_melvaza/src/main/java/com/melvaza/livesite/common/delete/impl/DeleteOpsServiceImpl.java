/*
 * Deletes files from the content store one path at a time, records each outcome in a
 * FileOpsResult, and then cleans up site map page links and segments for the paths whose delete
 * went through. deleteFile checks each path for existence, workflow membership and writability. It
 * then hands the file to deleteSimpleFile, which removes rendition associations, EC tracking info
 * and, for never-submitted files, extended attributes, then deletes the file and its DCR URL
 * mapping and page alias entries, in that order. Site map cleanup runs once per batch, after the
 * loop, through the two static helpers. hasDependency and getDependencies read each file's child
 * associations to report what depends on it.
 */
package com.melvaza.livesite.common.delete.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.delete.model.DependencyResult;
import com.melvaza.livesite.common.delete.service.DeleteOpsService;
import com.melvaza.livesite.common.model.FileOpsResult;
import com.melvaza.livesite.experiencecenter.impl.ECServiceImpl;
import com.melvaza.livesite.experiencecenter.service.ECService;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.support.service.util.CSFileUtils;
import com.melvaza.ui.teamsite.util.DCRFURLMappingFileXMLUtils;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;
import com.melvaza.wcm.service.utils.AssociationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteOpsServiceImpl implements DeleteOpsService {
    private static final Log LOGGER = LogFactory.getLog(DeleteOpsServiceImpl.class);
    /**
     * Association constants
     */
    private static final String ASSOCIATION_LOCALE_RENDITION = "rendition";

    /**
     * Delete the files specified in srcVPaths
     * 
     * @param srcVPaths
     * @return FileOpsResult
     */
    public FileOpsResult deleteFile(CSClient csClient, List<String> srcVPaths) {
        // Each path in srcVPaths ends up as one warning, success or failure entry in this result,
        // which is returned even when every path failed.
        FileOpsResult result = new FileOpsResult();
        // Declared outside the loop so the catch block can still name the path that failed.
        String name = null;

        CSSimpleFile file = null;
        // Pages and segments are only collected here; their site map cleanup runs once for the
        // whole batch after the loop.
        List<CSVPath> pages = new LinkedList<CSVPath>();
        List<CSVPath> segments = new LinkedList<CSVPath>();

        VPathHelper helper = VPathHelper.getInstance();
        // One context serves both the site map cleanup and the business rules used for the segment
        // priority.
        LiveSiteContextService liveSiteContext = LiveSiteContextServiceFactory
                .getInstance(csClient);
        CSVPath csvPath;

        for (String fileVpath : srcVPaths) {
            try {
                csvPath = new CSVPath(fileVpath);
                name = csvPath.getName();
                // A null file means the path is not in the workarea, which gives a warning rather
                // than a failure.
                file = (CSSimpleFile) csClient.getFile(csvPath);

                // Cannot delete the file if not found in the workarea
                if (file == null) {
                    // Warnings carry both the short name and the full vpath along with the message
                    // key, while successes and failures carry only the name.
                    result.addWarning(name, fileVpath,
                            "fileOperations.delete.fileNotExistWarning");
                    continue;
                }
                // Cannot delete the file while it is in a workflow
                else if (CSFileUtils.isFileInWorkFlow(file)) {
                    result.addWarning(name, fileVpath,
                            "fileOperations.delete.fileInWorkflow");
                    continue;
                }
                // Cannot delete a read-only file
                else if (!file.isWritable()) {
                    result.addWarning(name, fileVpath,
                            "fileOperations.delete.readOnlyWarning");
                    continue;
                }

                // unlock a locked file that has never been submitted
                if (file.isLocked() && file.getRevisionNumber() == 0L) {
                    // Only a locked file that has never been submitted (revision 0) is unlocked
                    // here; a locked file with revisions goes to the delete as it is.
                    file.unlock();
                }

                // If this throws CSException, the path is never added to pages or segments and is
                // recorded as a failure instead of a success.
                deleteSimpleFile(file, csClient);

                // if page, save needed info to un-register from SiteMap after
                // removal
                if (helper.isPage(fileVpath)) {
                    // Paths are collected after the delete ran, so a path whose deletion threw
                    // stays out of the SiteMap cleanup after the loop.
                    pages.add(csvPath);
                }

                // Checked separately from the page test, so a path that matches both lists is
                // cleaned up in both.
                if (helper.isSegmentFile(fileVpath)) {
                    segments.add(csvPath);
                }

                result.addSuccess(name);

            } catch (CSException e) {
                // Any CSException in the try block lands here, and the loop goes on to the next
                // path.
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Exception occurred during deletion"
                            + e.getMessage());
                }
                result.addFailure(name);
            }
        }
        
        if (pages.size() > 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("deleteFile: removing page links for " + pages.size() + " pages.");
            }
            // Runs only when at least one page was deleted.
            removeSiteMapPageLinks(pages, liveSiteContext);
        }

        if (segments.size() > 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("deleteFile: removing segments for " + segments.size() + " segments.");
            }
            removeSiteMapSegments(segments, liveSiteContext);
            // save the global segment priority because
            // it may have changed when we removed some segments
            String workarea = segments.get(0).getArea().toString();
            // The workarea comes from the first collected segment only, and the global segment
            // priority for that area is read and saved back after the segments are removed.
            BusinessRules br = liveSiteContext.getBusinessRules();
            br.saveGlobalSegmentPriority(workarea,
                    br.getGlobalSegmentPriority(workarea));
        }
        return result;
    }

    /**
     * @param pages
     * @param lsContext
     */
    public static void removeSiteMapPageLinks(Collection<CSVPath> pages,
            LiveSiteContextService lsContext) {
        // The site map service is fetched once and reused for every page.
        BusinessSiteMap siteMapBiz = lsContext.getBusinessSiteMap();
        String vpath;
        for (CSVPath page : pages) {
            // The site map is keyed by the path without the server part.
            vpath = page.getPathNoServer().toString();
            try {
                siteMapBiz.clearLinksToPage(vpath);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("removePagesFromSiteMap: removed links for page: "
                            + vpath);
                }
            } catch (BusinessException be) {
                // A failure for one page is logged, and the remaining pages are still processed.
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("removePagesFromSiteMap: could not remove links for page: "
                            + vpath + ", skipping.");
                }
            }
        }
    }
    
    /**
     * @param segments
     * @param lsContext
     */
    public static void removeSiteMapSegments(List<CSVPath> segments,
            LiveSiteContextService lsContext) {
        BusinessSiteMap siteMapBiz = lsContext.getBusinessSiteMap();
        // The segment paths are turned into strings and put in a set, so duplicate paths reach
        // deleteSegments only once.
        siteMapBiz.deleteSegments(new HashSet<String>(VPathHelper.getInstance()
                .asStrings(segments)));
    }

    /**
     * hasDependency
     * 
     * @param srcVPaths
     * @return boolean
     */
    public boolean hasDependency(CSClient csClient, List<String> srcVPaths) {
        // Not reset per path, but a non-empty value returns at once, so a later failed lookup only
        // ever sees null or an empty array.
        CSAssociation[] dependencies = null;
        CSSimpleFile file = null;

        for (String fileVpath : srcVPaths) {
            try {
                file = (CSSimpleFile) csClient.getRoot().lookupByVPath(
                        new CSVPath(fileVpath));
                // The file's child associations are treated as its dependents.
                dependencies = file.getChildAssociations(null, true, false);
            } catch (Exception e) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER
                            .error("Exception occurred while getting the depencies"
                                    + e.getMessage());
                }
            }

            // Returns true on the first path with at least one dependent; a path whose lookup
            // throws is logged and counts as having none.
            if (dependencies != null && dependencies.length > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the dependencies of the files specified in srcVPaths
     * 
     * @param srcVPaths
     * @return Collection<DependencyResult> - the dependencies per file
     */
    public Collection<DependencyResult> getDependencies(CSClient csClient,
            List<String> srcVPaths) {
        // Files with no associations, or whose lookup failed, get no entry in this set.
        Collection<DependencyResult> result = new HashSet<DependencyResult>();
        String name = null;
        DependencyResult fileDependencies = null;
        CSAssociation[] associations = null;

        for (String fileVpath : srcVPaths) {
            // Reset on each pass so a failed lookup does not reuse the previous file's
            // associations.
            associations = null;

            try {
                CSVPath csvPath = new CSVPath(fileVpath);
                name = csvPath.getName();
                CSSimpleFile file = (CSSimpleFile) csClient.getRoot()
                        .lookupByVPath(csvPath);
                associations = file.getChildAssociations(null, true, false);
            } catch (Exception e) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER
                            .error("Exception occurred during getting the dependencies"
                                    + e.getMessage());
                }
            }

            if (associations != null && associations.length > 0) {
                List<String> dependents = new ArrayList<String>();
                List<String> locations = new ArrayList<String>();
                List<Object> modifiedDateList = new ArrayList<Object>();

                // iterate to get the dependency details
                for (CSAssociation csAssociation : associations) {
                    CSSimpleFile secondary;

                    try {
                        // The secondary side of each association is the dependent file, and its
                        // location is its parent folder without the server part.
                        secondary = (CSSimpleFile) csAssociation.getSecondary();
                        String loc = secondary.getVPath().getPathNoServer()
                                .getParentPath().toString();
                        dependents.add(secondary.getName());
                        locations.add(loc);
                        modifiedDateList.add(secondary
                                .getContentModificationDate());
                    } catch (Exception e) {
                        // A dependent whose details cannot be read is logged, and the loop moves
                        // on to the next association.
                        if (LOGGER.isErrorEnabled()) {
                            LOGGER
                                    .error("Exception occurred while getting the dependency details"
                                            + e.getMessage());
                        }
                    }
                }

                // Creating the dependency result for the three lists
                fileDependencies = new DependencyResult(name, dependents,
                        locations, modifiedDateList);
                // One DependencyResult per source file, holding the file's short name and the
                // three lists built above.
                result.add(fileDependencies);
            }
        }

        return result;
    }

    /**
     * Deletes a simple file after removing its rendition associations,
     * with cleanup of DCR URL mapping entries and page alias entries
     * 
     * @param file - the file to delete
     * @param csClient current user's CSClient
     * @throws CSException
     */
    private void deleteSimpleFile(CSSimpleFile file, CSClient csClient) throws CSException {
        // Rendition associations are removed on both sides, with the file as parent and as child,
        // before the file itself is deleted.
        CSAssociatable fileAssociatble = file;
        // clean up rendition associations
        fileAssociatble.deleteParentAssociations(ASSOCIATION_LOCALE_RENDITION);
        fileAssociatble.deleteChildAssociations(ASSOCIATION_LOCALE_RENDITION, false);

        // Deleting EC tracking information
        ECService ecService = new ECServiceImpl(csClient);
        // EC tracking info is removed by the file's full vpath.
        ecService.deleteECTrackingInfo(file.getVPath().toString(), "", "");

        // If it's a not yet submitted file, explicitly clean up
        // extended attributes before delete.
        if (file.getRevisionNumber() == 0L) {
            // A never-submitted file has each of its extended attributes set to a null value
            // before the delete, using the same names.
            CSSimpleFile simpleFile = file;
            CSExtendedAttribute[] attrs = simpleFile.getExtendedAttributes(null);
            if (attrs != null && attrs.length > 0) {
                CSExtendedAttribute[] nullAttrs = new CSExtendedAttribute[attrs.length];
                for (int j = 0; j < attrs.length; j++) {
                    nullAttrs[j] = new CSExtendedAttribute(attrs[j].getName(), (String) null);
                }
                simpleFile.setExtendedAttributes(nullAttrs);
            }
        }
        // After the delete, the file object is still used for its vpath by the DCR and page alias
        // cleanup below.
        file.delete();

        // If it was a DCR, remove its URL mapping entry
        if (VPathHelper.getInstance().isDCR(file.getVPath().toString())) {
            // Only DCR paths have a URL mapping entry to remove.
            DCRFURLMappingFileXMLUtils.deleteRenameDCREntry(csClient, file.getVPath().toString(), true, null);
        }

        // Page alias entries are matched by the file's path relative to its area.
        AssociationUtil.deleteEntriesInPageAliasFile(file, file
                .getVPath().getAreaRelativePath().toString(), csClient);
    }
}
