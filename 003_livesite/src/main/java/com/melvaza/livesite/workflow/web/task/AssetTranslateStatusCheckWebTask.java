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
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.ui.teamsite.g11n.FileAccessException;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This web-task is implemented to obtain the untranslated assets in specified
 * form task. SelectForm task can be configured for displaying status check of
 * asset translation.
 */
public class AssetTranslateStatusCheckWebTask extends AbstractAjaxWebTask {

    private static final String JSON_UI = "json";

    /**
     * Names of files left out of the report; see isFileProcessed.
     */
    private Set<String> mFilteredFileNames;

    /**
     * Collects the untranslated assets of the task and writes them as JSON into
     * the AJAX response document.
     * 
     * @param context
     *            WebTask Context
     * @param request
     *            HttpServletRequest object
     * @param response
     *            HttpServletResponse object
     */
    public void checkUntranslatedAssets(final WebTaskContext context,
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
            Map<String, List> translationStatusMap = null;
            translationStatusMap = getUntranslatedAssets(originalTaskFilesMap);
            final Document doc = ajaxContext.getResponseDocument();
            final Element root = doc.getRootElement();
            final String jsonString = JsonUtils.toJson(translationStatusMap);
            if (mLogger.isDebugEnabled()) {
                mLogger
                        .debug("Obtained Json String For Translation In Progress and Translation Needed Assets : "
                                + jsonString);
            }
            root.addElement(JSON_UI).addText(jsonString);
            return;
        } catch (final CSException cse) {
            // Wrapped unchecked because the handler declares no checked exceptions. No json
            // element is added when this happens.
            throw new RuntimeException(
                    "Error while getting translation status : " + cse.getMessage(), cse);
        }
    }

    /**
     * Get untranslated assets present in the task, grouped by translation status.
     * 
     * @param originalTaskFilesMap
     *            Original file map that were part of task at the time of task
     *            creation
     * @return Map containing untranslated assets
     * @throws CSException
     */
    private Map<String, List> getUntranslatedAssets(
            final Map<String, CSFile> originalTaskFilesMap) throws CSException {
        // Both status keys are created up front, so the lookup in processFile never returns null.
        // The JSON also always carries both keys, each with a possibly empty list.
        final Map<String, List> translationStatusMap = new HashMap<String, List>();
        translationStatusMap.put(TranslationStatus.TRANSLATION_NEEDED
                .toString(), new ArrayList());
        translationStatusMap.put(TranslationStatus.IN_PROGRESS.toString(),
                new ArrayList());
        final Collection<CSFile> filesCollection = originalTaskFilesMap
                .values();
        // Entries of kinds other than 1 and 2 are ignored.
        for (final CSFile file : filesCollection) {
            // kind 2 is a directory, kind 1 a simple file
            if (file.getKind() == 2) {
                processDirectory(translationStatusMap, (CSDir) file);
            } else if (file.getKind() == 1) {
                processFile(translationStatusMap, (CSSimpleFile) file);
            }
        }
        return translationStatusMap;
    }

    /**
     * Process the CSSimpleFile for updating status to translationStatusMap.
     * 
     * @param translationStatusMap Map containing the translation status
     * @param file
     * @throws CSException
     */
    private void processFile(
            final Map<String, List> translationStatusMap, final CSSimpleFile file) throws CSException {
        try {
            final TranslationStatus fileTransStatus = GlobalizationHelper.getTranslationStatusOfFile(file);
            final String fileName = file.getName();
            // Only files with status TRANSLATION_NEEDED or IN_PROGRESS are collected, and each
            // goes into the list keyed by its own status. Filtered names are rejected before the
            // status is compared.
            if (isFileProcessed(fileName)
                    && (TranslationStatus.TRANSLATION_NEEDED.equals(fileTransStatus) || TranslationStatus.IN_PROGRESS
                    .equals(fileTransStatus))) {
                final List fileList = translationStatusMap.get(fileTransStatus
                        .toString());
                // Each entry is the file name followed by its parent folder path relative to the
                // area.
                final List<String> fileJson = new ArrayList<String>();
                final String assetName = fileName;
                final String workAreaPath = file.getVPath()
                        .getAreaRelativePath().getParentPath().toString();
                fileJson.add(assetName);
                fileJson.add(workAreaPath);
                // The same name and folder pair is added once per status list, even if the file is
                // reached both directly and through a task directory.
                if (!fileList.contains(fileJson)) {
                    fileList.add(fileJson);
                }
            }

        } catch (final FileAccessException fae) {
            // A file whose status cannot be read aborts the whole check with an unchecked
            // exception instead of being skipped.
            throw new RuntimeException("Error while getting translation status ",
                    fae);
        }

    }

    /**
     * Exclusion matches the bare file name, not the path, so one entry in the filtered set hides
     * every same-named file in any folder. The set must be assigned before a check runs, because a
     * null set throws NullPointerException here.
     */
    private boolean isFileProcessed(String fileName) {
        return !getFilteredFileNames().contains(fileName);
    }

    public void setFilteredFileNames(Set filteredFileNames) {
        mFilteredFileNames = filteredFileNames;
    }

    public Set getFilteredFileNames() {
        return mFilteredFileNames;
    }

    /**
     * Process the CSDir. Gets the file and again call up process file to get
     * the translation status.
     * 
     * @param translationStatusMap Map containing the translation status info
     * @param directory
     * @throws CSException
     */
    private void processDirectory(
            final Map<String, List> translationStatusMap, final CSDir directory) throws CSException {
        final CSSelector attributeSelector = new CSSelector(null);
        attributeSelector.addAttribute(new CSSelectorAttribute("vpath", null,
                null, -1));
        attributeSelector.addAttribute(new CSSelectorAttribute(
                "G11N/TranslationStatus", CSInfoType.EXTENDED, null,
                -1));
        // Only kind 1 matches are returned, which keeps the CSSimpleFile cast below valid. The
        // selector asks for the vpath and translation status attributes.
        final CSComparisonConstraint fileKindConstraint = new CSComparisonConstraint("kind",
                null, null, null, null, CSOperator.EQUALS, String
                        .valueOf(1));
        final CSQuery csQuery = new CSQuery(attributeSelector,
                fileKindConstraint, null);
        final CSIterator directoryIterator = directory.getFiles(csQuery
                .toString(), 0, -1, true);
        while (directoryIterator.hasNext()) {
            final CSSimpleFile file = (CSSimpleFile) directoryIterator.next();
            processFile(translationStatusMap, file);
        }
    }

}
