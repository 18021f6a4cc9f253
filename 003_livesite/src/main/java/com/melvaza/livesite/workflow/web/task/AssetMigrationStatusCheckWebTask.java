package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.query.CSComparisonConstraint;
import com.melvaza.cssdk.common.query.CSInfoType;
import com.melvaza.cssdk.common.query.CSOperator;
import com.melvaza.cssdk.common.query.CSQuery;
import com.melvaza.cssdk.common.query.CSSelector;
import com.melvaza.cssdk.common.query.CSSelectorAttribute;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.ui.teamsite.tools.dependency.AssociationVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This web-task is implemented to obtain the non migrated assets in specified
 * form task. SelectForm task can be configured for displaying status check of
 * asset migrattion.
 */
public class AssetMigrationStatusCheckWebTask extends AbstractAjaxWebTask {

    private static final String JSON_UI = "json";

    /**
     * Collects the non migrated assets of the task and writes them as JSON into
     * the AJAX response document.
     * 
     * @param context
     *            WebTask Context
     * @param request
     *            HttpServletRequest object
     * @param response
     *            HttpServletResponse object
     */
    public void checkNonMigratedAssets(final WebTaskContext context,
            final HttpServletRequest request,
            final HttpServletResponse response) {
        final AjaxWebTaskContext ajaxContext = (AjaxWebTaskContext) context;

        final CSClient client = context.getClient();

        final CSTask task = context.getTask();

        try {
            final Map<String, CSFile> originalTaskFilesMap = WorkflowUtils
                    .getTaskFileMap(task, client);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Obtained Task File Map Key Count : "
                        + originalTaskFilesMap.keySet().size());
            }
            List<List<String>> migrationStatusList = null;
            migrationStatusList = getNonMigratedAssets(originalTaskFilesMap);
            final Document doc = ajaxContext.getResponseDocument();
            final Element root = doc.getRootElement();
            final String jsonString = JsonUtils.toJson(migrationStatusList);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Obtained Json String For Non Migrated Assets : "
                        + jsonString);
            }
            // The client reads the result as the text of a "json" child under the response root.
            root.addElement(JSON_UI).addText(jsonString);
            return;
        } catch (final CSException cse) {
            // CSException is rethrown unchecked because this handler declares no checked
            // exceptions. No json element is added to the response in that case.
            throw new RuntimeException(
                    "Error while getting migration status : " + cse.getMessage(), cse);
        }
    }

    /**
     * Get list of non migrated assets present in the task.
     * 
     * @param originalTaskFilesMap
     *            Original file map that were part of task at the time of task
     *            creation
     * @return List containing non migrated assets
     * @throws CSException
     */
    private List<List<String>> getNonMigratedAssets(
            final Map<String, CSFile> originalTaskFilesMap) throws CSException {
        final List<List<String>> migrationStatusList = new ArrayList<List<String>>();
        final Collection<CSFile> filesCollection = originalTaskFilesMap
                .values();
        // Entries of any kind other than 1 or 2 are skipped without a report. Result order follows
        // the iteration order of the map values.
        for (final CSFile file : filesCollection) {
            // kind 2 is a directory, kind 1 a simple file
            if (file.getKind() == 2) {
                processDirectory(migrationStatusList, (CSDir) file);
            } else if (file.getKind() == 1) {
                processFile(migrationStatusList, (CSSimpleFile) file);
            }
        }
        return migrationStatusList;
    }

    /**
     * Process the CSSimpleFile for updating status to migration list.
     * 
     * @param migrationStatusList
     * @param file
     * @throws CSException
     */
    private void processFile(
            final List<List<String>> migrationStatusList, final CSSimpleFile file) throws CSException {
        final String eaVersion = AssociationVersion.getAssociationVersion(file);
        // The vpath string decides the asset type, and the association version decides whether the
        // asset is already migrated.
        final boolean isAssetMigratable = isAssetMigratable(file.getVPath()
                .toString(), eaVersion);
        if (isAssetMigratable) {
            // Each entry is a two-element list, the asset name followed by its folder path
            // relative to the area, serialized as a JSON array.
            final List<String> fileJson = new ArrayList<String>();
            final String assetName = file.getName();
            final String workAreaPath = file.getVPath().getAreaRelativePath()
                    .getParentPath().toString();
            fileJson.add(assetName);
            fileJson.add(workAreaPath);
            // List equality compares element by element, so the same name and folder pair is
            // reported once, even when a file is in the task directly and also under a task
            // directory.
            if (!migrationStatusList.contains(fileJson)) {
                migrationStatusList.add(fileJson);
            }
        }

    }

    /**
     * Returns true if the asset is a page, DCR, rule, action or condition file
     * and its association version is not "1".
     * 
     * @param fileVPath Vpath of the asset
     * @param eaStatus Version number of this asset
     * @return true if the asset still needs migration, false otherwise
     */
    private boolean isAssetMigratable(
            final String fileVPath, final String eaStatus) {
        final VPathHelper vpathHelper = VPathHelper.getInstance();
        final boolean status = vpathHelper.isPage(fileVPath)
                || vpathHelper.isDCR(fileVPath)
                || vpathHelper.isRuleFile(fileVPath)
                || vpathHelper.isActionFile(fileVPath)
                || vpathHelper.isConditionFile(fileVPath);
        // An asset needs migration when it is one of the listed types and its association version
        // is anything but "1". A null version also counts, so assets that were never versioned are
        // reported.
        return status && !"1".equals(eaStatus);
    }

    /**
     * Process the CSDir. Gets the file and again call up process file to check
     * if it is migratable or not.
     * 
     * @param migrationStatusList List containing the asset information
     * @param directory
     * @throws CSException
     */
    private void processDirectory(
            final List<List<String>> migrationStatusList, final CSDir directory) throws CSException {
        // The selector requests the vpath and the extended association version attribute for each
        // matching file.
        final CSSelector attributeSelector = new CSSelector(null);
        attributeSelector.addAttribute(new CSSelectorAttribute("vpath", null,
                null, -1));
        attributeSelector.addAttribute(new CSSelectorAttribute(
                "TeamSite/Assocation/Version", CSInfoType.EXTENDED, null,
                -1));
        // Restricting the query to kind 1 is what keeps the CSSimpleFile cast in the loop below
        // valid.
        final CSComparisonConstraint fileKindConstraint = new CSComparisonConstraint("kind",
                null, null, null, null, CSOperator.EQUALS, String
                        .valueOf(1));
        final CSQuery csQuery = new CSQuery(attributeSelector,
                fileKindConstraint, null);
        final CSIterator directoryIterator = directory.getFiles(csQuery
                .toString(), 0, -1, true);
        while (directoryIterator.hasNext()) {
            final CSSimpleFile file = (CSSimpleFile) directoryIterator.next();
            processFile(migrationStatusList, file);
        }
    }

}
