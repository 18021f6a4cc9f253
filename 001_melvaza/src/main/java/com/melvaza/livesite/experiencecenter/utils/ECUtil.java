package com.melvaza.livesite.experiencecenter.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameSizePair;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.experiencecenter.exception.ECException;
import com.melvaza.livesite.experiencecenter.model.ECRequest;
import com.melvaza.livesite.experiencecenter.model.ECResponse;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.service.g11n.GlobalizationServiceFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class ECUtil.
 */
public final class ECUtil {
    /** The Constant LOGGER. */
    private static final Log LOGGER = LogFactory.getLog(ECUtil.class);

    /** The ec tracker dir name. */
    private static StringBuilder ecTrackerDirName = new StringBuilder().append("iw/analytics/experiencecenter/")
                                                                       .append("ectracking");

    /**
     * Instantiates a new EC util.
     */
    private ECUtil() {
    }

    /**
     * Method to getEventType depending upon the source type.
     * @param sourceType
     * @return eventType
     */
    public static int getEventType(String sourceType) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getting event type  for " + sourceType);
        }
        // Only "form" maps to SUBMIT; the other five known types map to VIEW. Anything else logs a
        // warning and returns 0. A null source type throws NullPointerException from the String
        // switch, which is why callers check for null first.
        switch (sourceType) {
            case "site":
                return ECEventType.VIEW.getCode();
            case "page":
                return ECEventType.VIEW.getCode();
            case "spa":
                return ECEventType.VIEW.getCode();
            case "form":
                return ECEventType.SUBMIT.getCode();
            case "asset":
                return ECEventType.VIEW.getCode();
            case "contentitem":
                return ECEventType.VIEW.getCode();
            default:
                LOGGER.warn("unrecognized request type: " + sourceType);
        }
        return 0;
    }

    /**
     * Method to return experience center metadata file.
     *
     * @param currentVPath
     *            the current v path
     * @param projectId
     *            the project id
     * @param localeName
     *            the locale name
     * @param csClient
     *            the cs client
     * @return CSSimpleFile
     */

    public static CSSimpleFile getTrackingInfoFile(String currentVPath, String projectId, String localeName,
            CSClient csClient) throws CSException {
        CSSimpleFile experienceCenterFile = null;
        try {
            // get area VPath from the given current VPath
            CSVPath experienceCenterDirPath = new CSVPath(currentVPath).getArea().concat(ecTrackerDirName.toString());

            // The tracker path is <area>/iw/analytics/experiencecenter/ectracking/<tracker name>.
            // Both the area and, when blank, the locale are taken from currentVPath, so all files
            // of one area, project and locale share a single tracker.
            String ecFilePath = experienceCenterDirPath
                    .concat(getECTrackerFileName(csClient, new CSVPath(currentVPath), projectId, localeName))
                    .toString();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getTrackingInfoFile:currentVPath :" + currentVPath);
                LOGGER.debug("getTrackingInfoFile:projectId :" + projectId);
                LOGGER.debug("getTrackingInfoFile: Experience Center File Path :" + ecFilePath);
                LOGGER.debug("getTrackingInfoFile: localeName :" + localeName);
            }

            // A tracker that does not exist yet gives null rather than an error.
            // createOrUpdateMetadata and copy use that null to decide what to do. CSException is
            // logged and rethrown.
            if (NodeHelper.fileExists(ecFilePath, csClient)) {
                experienceCenterFile = (CSSimpleFile) csClient.getFile(new CSVPath(ecFilePath));
            }
        } catch (CSException e) {
            LOGGER.error("ECUtil: getTrackingInfoFile:CSException unable to create Simple file object:" + e.getMessage(),
                    e);
            throw e;
        }
        return experienceCenterFile;
    }

    /**
     * Method to write the JSON content to the file.
     *
     * @param experienceCenterFile
     *            the experience center file
     * @param fileData
     *            the file data
     */
    private static synchronized void writeToFile(CSSimpleFile experienceCenterFile, String fileData)
            throws CSException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.info("writeFile :" + fileData);
            }

            if (!experienceCenterFile.isLocked()) {
                experienceCenterFile.lock("edit");
            }
            NodeHelper.writeFileData(experienceCenterFile, fileData);
            if (experienceCenterFile.isLocked()) {
                experienceCenterFile.unlock();
            }
        } catch (CSException e) {
            LOGGER.error("ECUtil: writeToFile:Exception :Unable to write file Data", e);
            throw e;
        }
    }

    /**
     * Method to get the JSON file content.
     *
     * @param csClient
     *            the cs client
     * @param currentVPath
     *            the current V path
     * @param projectId
     *            the project id
     * @param localeName
     *            the locale name
     * @return ContentOfMetadata
     */
    public static String getContentOfMetadata(CSClient csClient, String currentVPath, String projectId,
            String localeName) throws CSException {
        try {
            CSSimpleFile ecTrackingFile = getTrackingInfoFile(currentVPath, projectId, localeName, csClient);

            return NodeHelper.readFileData(ecTrackingFile);
        } catch (CSException e) {
            LOGGER.error("ECUtil: getContentOfMetadata:CSException - unable to get content of file :", e);
            throw e;
        }
    }

    /**
     * Method to get the entity ID for the pathid.
     *
     * @param csClient
     *            the cs client
     * @param currentVPath
     *            the current V path
     * @param projectId
     *            the project id
     * @param pathId
     *            the path id
     * @param localeName
     *            the locale name
     * @return entity id
     */
    public static String getEntityId(CSClient csClient, String currentVPath, String projectId, String pathId,
            String localeName) throws CSException, JsonSyntaxException {
        // An empty string, not null, is returned when the path id is not in the tracker.
        String entityResp = "";
        String jsonData = getContentOfMetadata(csClient, currentVPath, projectId, localeName);
        ECResponse resp = JSONHelper.searchJsonByKey(jsonData, pathId);
        if (null != resp && resp.getCode() == ECConstants.SUCCESS_CODE) {
            entityResp = (String) resp.getResponse();
        }
        return entityResp;
    }

    /**
     * Method to get the EntityInfo for the information related to analytics of files.
     *
     * @param csClient
     * @param currentVPath
     * @param projectId
     * @param pathId
     * @param localeName
     * @return ECEntityInfo
     * @throws Exception
     */
    public static ECEntityInfo getEntityInfo(CSClient csClient, String currentVPath, String projectId, String pathId,
            String localeName) throws Exception {
        // Null is returned when the path id or its entity is not in the tracker.
        ECEntityInfo entityResp = null;
        String jsonData = getContentOfMetadata(csClient, currentVPath, projectId, localeName);
        ECResponse resp = JSONHelper.getEntityJsonByID(jsonData, pathId, ECEntityInfo.class);
        if (null != resp && resp.getCode() == ECConstants.SUCCESS_CODE) {
            entityResp = (ECEntityInfo) resp.getResponse();
        }
        return entityResp;
    }

    /**
     * Rename.
     *
     * @param csClient
     *            the c client
     * @param oldVPath
     *            the old V path
     * @param newVPath
     *            the new V path
     * @param projectId
     *            the project ID
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static boolean rename(CSClient csClient, CSVPath oldVPath, CSVPath newVPath, String projectId)
            throws CSException, JsonSyntaxException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the rename()");
        }
        boolean isRenameSuccess = false;
        projectId = getProjectId(csClient, oldVPath, projectId);
        String localeName = getLocaleNameFromEA(csClient, oldVPath);

        if (isApplicable(newVPath)) {
            // A folder is handled entry by entry for each tracked file beneath it. Anything else
            // is treated as a single file.
            if (csClient.getFile(newVPath) instanceof CSDir) {
                isRenameSuccess = renameSiteMetadata(csClient, oldVPath, newVPath, projectId, localeName);
            } else {
                isRenameSuccess = renameMetadata(csClient, oldVPath, newVPath, projectId, localeName);
            }
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("The file is not applicable to perform rename action:" + newVPath.getName());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from rename()");
        }
        return isRenameSuccess;
    }

    /**
     * Method to copy the metadata from old file VPath to new file VPath.
     *
     * @param csClient
     * @param oldVPath
     * @param newVPath
     * @param projectId
     * @return
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static boolean copy(CSClient csClient, CSVPath oldVPath, CSVPath newVPath, String projectId)
            throws CSException, JsonSyntaxException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the copy()");
        }
        boolean isCopySuccess = false;
        // get "Branch name" from the given oldVPath - If the projectId
        // parameter is not passed
        projectId = getProjectId(csClient, oldVPath, projectId);
        // Get Locale name from the OldVPath EAs
        String localeName = getLocaleNameFromEA(csClient, oldVPath);
        // Nothing is copied when the source path has no tracker for its project and locale.
        // copyMetadata reads from the source tracker and writes to the tracker resolved for the
        // new path, using the same project and locale.
        CSSimpleFile experienceCenterFile = getTrackingInfoFile(oldVPath.toString(), projectId, localeName, csClient);

        // MetaData fetch from old files requires for the copy operation - if
        // the file not exists then no action required.
        if (null != experienceCenterFile) {
            isCopySuccess = copyMetadata(csClient, oldVPath, newVPath, projectId, localeName);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from copy()");
        }
        return isCopySuccess;
    }

    /**
     * Overloaded method.
     *
     * @param csClient
     * @param currentVPath
     * @param projectId
     * @return
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static boolean delete(CSClient csClient, String currentVPath, String projectId)
            throws CSException, JsonSyntaxException {
        return delete(csClient, currentVPath, projectId, StringUtils.EMPTY);
    }

    /**
     * Delete.
     *
     * @param csClient
     *            the c client
     * @param currentVPath
     *            the current V path
     * @param projectId
     *            the project id
     * @param localeName
     *            the locale name
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static boolean delete(CSClient csClient, String currentVPath, String projectId, String localeName)
            throws CSException, JsonSyntaxException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the delete()");
        }
        boolean isDeleted = false;
        CSVPath csVPath = new CSVPath(currentVPath);
        // The three-argument overload passes an empty locale, which ends up here and is resolved
        // from the file's own EAs.
        if (StringUtils.isBlank(localeName)) {
            localeName = getLocaleNameFromEA(csClient, csVPath);
        }
        projectId = getProjectId(csClient, csVPath, projectId);
        if (isApplicable(csVPath)) {
            if (csClient.getFile(csVPath) instanceof CSDir) {
                isDeleted = deleteSiteMetadata(csClient, csVPath, projectId, localeName);
            } else {
                // The area-relative path is the key the entry was stored under. TRUE also resets
                // the file's EAs to isTracked false.
                isDeleted = deleteMetadata(csClient, csVPath.toString(), projectId,
                        csVPath.getAreaRelativePath().toString(), localeName, Boolean.TRUE);
            }
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("The file is not applicable to perform delete action:" + csVPath.getName());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from delete()");
        }
        return isDeleted;
    }

    /**
     * Method to get the project id value
     *
     * @param csClient
     * @param csVPath
     * @param projectId
     * @return projectId
     */
    public static String getProjectId(CSClient csClient, CSVPath csVPath, String projectId) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getProjectId()");
        }
        try {
            // An empty project id is replaced by the name of the path's branch. Any failure is
            // logged, and the value passed in, possibly null or empty, is returned unchanged.
            if (StringUtils.isEmpty(projectId)) {
                // get "Branch name" from the given oldVPath
                projectId = csClient.getBranch(csVPath.getBranch(), true).getName();
            }
        } catch (Exception e) {
            LOGGER.error("Unable to get project ID from branch:", e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getProjectId():project id is:" + projectId);
        }
        return projectId;
    }

    /**
     * Method to check file is applicable to perform operation.
     *
     * @param csVPath
     * @return boolean
     */
    private static boolean isApplicable(CSVPath csVPath) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the isApplicable()");
            LOGGER.debug("CSVPath for which no action required at EC Tracking operation:" + csVPath.toString());
        }
        VPathHelper vph = VPathHelper.getInstance();
        // Rule files, area data and module folder content are never tracked, so rename and delete
        // skip them and report false. getNodesFiles applies the same three checks and also skips
        // form messages.
        return !vph.isRuleFile(csVPath.toString()) && !vph.isInAreaData(csVPath.toString())
                && !vph.isInModuleDir(csVPath.toString());
    }

    /**
     * Method to get the locale info from the file EAs.
     *
     * @param csClient
     *            the cs client
     * @param csVPath
     *            CSVPath
     * @return locale
     */
    public static String getLocaleNameFromEA(CSClient csClient, CSVPath csVPath) {
        String locale = StringUtils.EMPTY;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getLocaleNameFromEA()");
        }
        try {
            // A directory fails the CSSimpleFile cast and, like any other failure, ends in the
            // catch. The method therefore returns an empty locale in that case and never returns
            // null.
            CSSimpleFile csSimpleFile = (CSSimpleFile) csClient.getFile(csVPath);
            boolean isMaster = false;
            if (null != csSimpleFile) {
                // A file counts as the master copy when G11N/Localizable is "true" and
                // G11N/TranslationStatus exists with an empty value. Masters keep the empty
                // locale. Every other file, including one without these EAs, gets its locale from
                // the globalization service, e.g. a Locale printing as "fr_FR".
                CSExtendedAttribute isLocalizable = csSimpleFile
                        .getExtendedAttribute("G11N/Localizable");
                if (null != isLocalizable && null != isLocalizable.getValue()
                        && isLocalizable.getValue().equals("true")) {
                    CSExtendedAttribute translationStatus = csSimpleFile
                            .getExtendedAttribute("G11N/TranslationStatus");
                    if (null != translationStatus && StringUtils.isEmpty(translationStatus.getValue())) {
                        isMaster = true;
                    }
                }
            }

            if (!isMaster) {
                Locale localeObj = GlobalizationServiceFactory.getInstance(csClient).getLocaleFromFileEA(csVPath);
                if (null != localeObj) {
                    locale = localeObj.toString();
                }
            }
            if (StringUtils.isEmpty(locale)) {
                locale = "";
            }
        } catch (Exception e) {
            LOGGER.error("Unable to get Locale Info from file EA");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getLocaleNameFromEA():");
        }
        return locale;
    }

    /**
     * Rename metadata.
     *
     * @param csClient
     *            the c client
     * @param oldVPath
     *            the old V path
     * @param newVPath
     *            the new V path
     * @param projectId
     *            the project id
     * @param localeName
     *            the locale name
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static synchronized boolean renameMetadata(CSClient csClient, CSVPath oldVPath, CSVPath newVPath,
            String projectId, String localeName) throws CSException, JsonSyntaxException {
        ECRequest request;
        String updatedJson = "", entityId = "";
        JsonElement element = null;
        boolean isECInfoRenamed = false;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the renameMetadata()");
        }
        // The tracker is located from the new path, which rename() already expects to exist. The
        // entry is still looked up under the old area-relative path, because that is the key it
        // was stored with.
        String jsonData = getContentOfMetadata(csClient, newVPath.toString(), projectId, localeName);
        // verifying based on path id
        ECResponse resp = JSONHelper.searchJsonByKey(jsonData, oldVPath.getAreaRelativePath().toString());
        if (null != resp) {
            ECResponse<ECEntityInfo> entityInfoResp = JSONHelper.getEntityJsonByID(jsonData,
                    (String) resp.getResponse(), ECEntityInfo.class);

            if (entityInfoResp != null && entityInfoResp.getCode() == ECConstants.SUCCESS_CODE) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("ECUtil:renameMetadata: EC Info rename started for path Id:" + oldVPath.toString());
                }
                ECEntityInfo ecEntity = entityInfoResp.getResponse();
                String pathId = newVPath.getAreaRelativePath().toString();
                ecEntity.setPathId(pathId);
                if (StringUtils.isNotBlank(ecEntity.getSourceType())
                        && StringUtils.equals(ecEntity.getSourceType(), "site")) {
                    if (StringUtils.isNotBlank(pathId)) {
                        // For a "site" entity, the file name becomes the second path segment, the
                        // site folder. "sites/mysite/default.site" splits into ["sites", "mysite",
                        // "default.site"], giving "mysite". With two or fewer segments the stored
                        // file name is kept unchanged.
                        String[] pathData = pathId.split("/");
                        if (pathData.length > 2) {
                            ecEntity.setFileName(pathData[1]);
                        }
                    }
                } else {
                    ecEntity.setFileName(newVPath.getName());
                }
                request = new ECRequest(ecEntity);
                request.setCurrentVPath(newVPath.toString());
                request.setEnabled(Boolean.TRUE);
                element = JSONHelper.getEntityInfoJsonElement(request);
                updatedJson = JSONHelper.appendJson(jsonData, request.getPathId(), request.getEntityId(), element,
                        true);
                if (!updatedJson.isEmpty()) {
                    CSSimpleFile ecTrackerFile = getTrackingInfoFile(newVPath.toString(), projectId, localeName,
                            csClient);
                    writeToFile(ecTrackerFile, updatedJson);

                    // add association to the rename file
                    CSSimpleFile parentFile = (CSSimpleFile) csClient.getFile(newVPath);
                    // Add Association only for primary asset files
                    if (parentFile != null && !StringUtils.equals(request.getSourceType(), "contentitem")) {
                        // Contentitem entries get no association. After this, the old path entry
                        // is removed with isEARequired false. deleteMetadataUtil would otherwise
                        // mark the file at its current path as not tracked, and here that path is
                        // the renamed file whose EAs are written just below.
                        createAssociation(ecTrackerFile, parentFile, "Sitepub.Deployable");
                    }
                    // remove the old path entry from the tracker json after rename:
                    deleteMetadata(csClient, newVPath.toString(), projectId, oldVPath.getAreaRelativePath().toString(),
                            localeName, Boolean.FALSE);

                    // get the element data to set the state of EA - no need
                    // to reset the state of EA for oldVPath
                    setStateOfEA(csClient, request, (element != null) ? element.toString() : "");

                    isECInfoRenamed = true;

                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("ECUtil:renameMetadata:EC Info rename completed for path Id:" + oldVPath.toString());
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("rename status for file:" + oldVPath.getName() + ": status :" + isECInfoRenamed);
            LOGGER.debug("Exited from renameMetadata()");
        }
        return isECInfoRenamed;
    }

    /**
     * Copy metadata.
     *
     * @param csClient
     *            the c client
     * @param oldVPath
     *            the old V path
     * @param newVPath
     *            the new V path
     * @param projectId
     *            the project id
     * @param localeName
     *            the locale name
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static synchronized boolean copyMetadata(CSClient csClient, CSVPath oldVPath, CSVPath newVPath,
            String projectId, String localeName) throws CSException, JsonSyntaxException {

        ECRequest request;
        String updatedJson = "", entityId = "";
        JsonElement element = null;
        boolean isECInfoCopied = false;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the copyMetadata()");
        }
        String jsonData = getContentOfMetadata(csClient, oldVPath.toString(), projectId, localeName);
        // verifying based on path id
        ECResponse resp = JSONHelper.searchJsonByKey(jsonData, oldVPath.getAreaRelativePath().toString());
        if (null != resp) {
            ECResponse<ECEntityInfo> entityInfoResp = JSONHelper.getEntityJsonByID(jsonData,
                    (String) resp.getResponse(), ECEntityInfo.class);

            if (entityInfoResp != null && entityInfoResp.getCode() == ECConstants.SUCCESS_CODE) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("ECUtil:copyMetadata: EC Info copy started for path Id:" + oldVPath.toString());
                }
                ECEntityInfo ecEntity = entityInfoResp.getResponse();
                ecEntity.setPathId(newVPath.getAreaRelativePath().toString());
                ecEntity.setFileName(newVPath.getName());
                request = new ECRequest(ecEntity);
                request.setCurrentVPath(newVPath.toString());
                request.setEnabled(Boolean.TRUE);

                element = JSONHelper.getEntityInfoJsonElement(request);
                updatedJson = JSONHelper.appendJson(jsonData, request.getPathId(), request.getEntityId(), element,
                        true);
                if (!updatedJson.isEmpty()) {
                    CSSimpleFile ecTrackerFile = getTrackingInfoFile(newVPath.toString(), projectId, localeName,
                            csClient);
                    writeToFile(ecTrackerFile, updatedJson);

                    // add association to the copy file
                    CSSimpleFile parentFile = (CSSimpleFile) csClient.getFile(newVPath);
                    if (parentFile != null) {
                        createAssociation(ecTrackerFile, parentFile, "Sitepub.Deployable");

                    }

                    // get the element data to set the state of EA
                    setStateOfEA(csClient, request, (element != null) ? element.toString() : "");

                    isECInfoCopied = true;
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("ECUtil:copyMetadata:EC Info copy completed for path Id:" + oldVPath.toString());
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("copy status for file:" + newVPath.getName() + ": status :" + isECInfoCopied);
            LOGGER.debug("Exited from copyMetadata()");
        }
        return isECInfoCopied;
    }

    /**
     * Rename site metadata.
     *
     * @param csClient
     *            the cs client
     * @param oldVPath
     *            the old V path
     * @param newVPath
     *            the new V path
     * @param projectId
     *            the project id
     * @param localeName
     *            the locale name
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static boolean renameSiteMetadata(CSClient csClient, CSVPath oldVPath, CSVPath newVPath, String projectId,
            String localeName) throws CSException, JsonSyntaxException {
        Map<String, Boolean> renameStatusMap = new HashMap<>();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the renameSiteMetadata()");
        }
        CSDir renameDir;
        boolean isrRenameSuccess = false;
        Set<CSSimpleFile> allFiles = new HashSet<>();
        try {
            renameDir = (CSDir) csClient.getFile(newVPath);
            CSNode[] nodes = renameDir.getChildren();
            allFiles = getNodesFiles(csClient, nodes, allFiles);
            // Each tracked file is renamed by appending its path relative to the renamed folder to
            // the old and the new folder paths. No tracked files at all counts as success; a single
            // false makes the whole result false.
            for (CSSimpleFile renameFile : allFiles) {
                String relName = StringUtils.removeStart(StringUtils.removeStart(
                        renameFile.getVPath().getPathNoServer().toString(), newVPath.getPathNoServer().toString()), "/");
                isrRenameSuccess = renameMetadata(csClient, oldVPath.concat(relName),
                        newVPath.concat(relName), projectId, localeName);
                renameStatusMap.put(relName, isrRenameSuccess);
            }
        } catch (CSException e) {
            LOGGER.error("renameSiteMetadata:Unable to rename EC info - CSException", e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from renameSiteMetadata()");
        }
        if (renameStatusMap.isEmpty()) {
            return true;
        }
        List<Boolean> values = new ArrayList<>(renameStatusMap.values());
        return !values.contains(Boolean.FALSE);
    }

    /**
     * Delete site metadata.
     *
     * @param csClient
     *            the cs client
     * @param csVPath
     *            the c S V path
     * @param projectId
     *            the project id
     * @param localeName
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static boolean deleteSiteMetadata(CSClient csClient, CSVPath csVPath, String projectId, String localeName)
            throws CSException, JsonSyntaxException {

        Map<String, Boolean> delStatusMap = new HashMap<>();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the deleteSiteMetadata()");
        }
        CSDir deleteDir;
        Set<CSSimpleFile> allFiles = new HashSet<>();
        try {
            deleteDir = (CSDir) csClient.getFile(csVPath);
            CSNode[] nodes = deleteDir.getChildren();
            allFiles = getNodesFiles(csClient, nodes, allFiles);
            // Each tracked file below the folder is removed under its own area-relative path, with
            // its EAs reset, and the status is keyed by that path. No tracked files counts as
            // success; a single false fails the whole.
            for (CSSimpleFile deleteFile : allFiles) {
                String relVPath = deleteFile.getVPath().getAreaRelativePath().toString();
                boolean isECInfoDeleteSuccess = deleteMetadata(csClient, deleteFile.getVPath().toString(), projectId,
                        relVPath, localeName, true);
                delStatusMap.put(relVPath, isECInfoDeleteSuccess);
            }
        } catch (CSException e) {
            LOGGER.error("deleteSiteMetadata:Unable to delete EC Info - CSException", e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from deleteSiteMetadata()");
        }
        if (delStatusMap.isEmpty()) {
            return true;
        }
        List<Boolean> values = new ArrayList<>(delStatusMap.values());
        return !values.contains(Boolean.FALSE);
    }

    /**
     * Method to create metadata if the file is not exist in file system otherwise update the content. order to capture
     * the event tracking information from the services of applications.
     *
     * @param csClient
     *            CSClient object
     * @param request
     *            ECRequest
     * @throws Exception
     */
    public static void createOrUpdateMetadata(CSClient csClient, ECRequest request) throws Exception {

        // Check the given tracking json file is exist
        CSSimpleFile experienceCenterFile = getTrackingInfoFile(request.getCurrentVPath(), request.getProjectId(),
                request.getLocaleName(), csClient);
        // Whether a tracker exists for the request's project and locale decides between updating
        // and creating. Associations are added here only on the update branch, because
        // createMetadata adds its own.
        if (null != experienceCenterFile) // Update json file
        {
            updateMetadata(csClient, request);

            // add association to an existing json file
            CSSimpleFile parentfile = (CSSimpleFile) csClient.getFile(new CSVPath(request.getCurrentVPath()));
            // Add association only for primary asset files
            if (!StringUtils.equals(request.getSourceType(), "contentitem")) {
                // Every source type except contentitem gets an association. A "form" source also
                // associates the tracker with the pages and form-message files linked to the form.
                createAssociation(experienceCenterFile, parentfile, "Sitepub.Deployable");
                // Add associations to primary file of Experience Upload Form
                // files
                if (StringUtils.equals(request.getSourceType(), "form")) {
                    euFormAssociations(parentfile, experienceCenterFile);
                }
            }
        } else // Create new json
        {
            createMetadata(csClient, request);
        }

    }

    /**
     * Method to add associations for Experience Upload Form files
     *
     * @param parentFile
     *            CSSimpleFile
     * @param experienceCenterFile
     *            CSSimpleFile
     * @throws CSException
     */
    public static void euFormAssociations(CSSimpleFile parentFile, CSSimpleFile experienceCenterFile)
            throws CSException {
        CSAssociation[] childAssociations = new CSAssociation[0];
        childAssociations = parentFile.getChildAssociations(null, false, false);
        if (childAssociations != null && childAssociations.length > 0) {
            for (CSAssociation csa : childAssociations) {

                // Both ends of each association are checked, because a page or form-messages file
                // may sit on either side. An end is cast to CSSimpleFile only after its asset type
                // has been compared with 1.
                if (csa.getPrimary().getAssetType() == 1) {
                    CSSimpleFile primaryFile = (CSSimpleFile) csa.getPrimary();
                    if (VPathHelper.getInstance().isPage(primaryFile.getVPath().toString())
                            || VPathHelper.getInstance().isEndUserFormMessages(primaryFile.getVPath().toString())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(
                                    "Tracker file associated with primaryFile is :" + primaryFile.getVPath().toString());
                        }
                        createAssociation(experienceCenterFile, primaryFile, "Sitepub.Deployable");
                    }
                }

                if (csa.getSecondary().getAssetType() == 1) {
                    CSSimpleFile secondaryFile = (CSSimpleFile) (csa.getSecondary());
                    if (VPathHelper.getInstance().isPage(secondaryFile.getVPath().toString())
                            || VPathHelper.getInstance().isEndUserFormMessages(secondaryFile.getVPath().toString())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Tracker file associated with secondaryFile is :"
                                    + secondaryFile.getVPath().toString());
                        }
                        createAssociation(experienceCenterFile, secondaryFile, "Sitepub.Deployable");
                    }
                }
            }
        }
    }

    /**
     * Method to create a file within a tracking directory. if the file is not existed inside tracking directory.
     * otherwise needs to get the file.
     *
     * @param csClient
     *            CSClient object
     * @param request
     *            ECRequest
     * @throws Exception
     */

    public static synchronized void createMetadata(CSClient csClient, ECRequest request) throws Exception {
        // Synchronized on ECUtil.class, the same lock held by updateMetadata, renameMetadata,
        // copyMetadata, deleteMetadata and writeToFile, so these do not interleave inside one JVM.
        // The steps are: build the tracking folder under the file's area, create the tracker, mark
        // it with EAs, write the first JSON, then mark the source file.
        CSDir ecTrackingDir = null;
        try {
            // get area VPath from the given current VPath
            CSVPath experienceCenterDirPath = new CSVPath(request.getCurrentVPath()).getArea()
                    .concat(ecTrackerDirName.toString());

            // create a experienceCenterDir with in the area
            ecTrackingDir = NodeHelper.createDir(csClient, experienceCenterDirPath);
            // create a file with in the tracking directory.
            CSSimpleFile ecCSFile = ecTrackingDir.createChildSimpleFile(
                    getECTrackerFileName(csClient, new CSVPath(request.getCurrentVPath()), request.getProjectId(),
                            request.getLocaleName()));
            // This must run before the EAs below, because the tracker file's sourceName EA and the
            // JSON both take the resolved name.
            if (StringUtils.equals(request.getSourceType(), "site")) {
                // fall back to the file name when no source name is given
                String schemaSource = StringUtils.isBlank(request.getSourceName()) ? request.getFileName()
                        : request.getSourceName();
                request.setSourceName(schemaSource);
            }

            // Setting file type as estudio file
            CSExtendedAttribute isEstudioEA = new CSExtendedAttribute("TeamSite/LiveSite/IsEstudio", "true");
            CSExtendedAttribute isECTracker = new CSExtendedAttribute("isECTracker", "true");
            // Adds the file's source name to the TrackerMap EA of the file.
            CSExtendedAttribute srcName = new CSExtendedAttribute("sourceName",
                    request.getSourceName());
            CSExtendedAttribute[] setIsEstudioEA = { isEstudioEA, isECTracker, srcName
            };
            ecCSFile.setExtendedAttributes(setIsEstudioEA);
            // createCustomJson also sets a new entity id and the event type on the request, so
            // setStateOfEA after it works on those values.
            String trackingJson = JSONHelper.createCustomJson(request);
            // write JSON object to the newly created file
            writeToFile(ecCSFile, trackingJson);
            // set state of EA for input source
            setStateOfEA(csClient, request, trackingJson);

            // add association
            CSSimpleFile parentfile = (CSSimpleFile) csClient.getFile(new CSVPath(request.getCurrentVPath()));
            // Add association only for primary asset files
            if (!StringUtils.equals(request.getSourceType(), "contentitem")) {
                createAssociation(ecCSFile, parentfile, "Sitepub.Deployable");
                LOGGER.info("request.getSourceType():" + request.getSourceType());

                if (StringUtils.equals(request.getSourceType(), "form")) {
                    euFormAssociations(parentfile, ecCSFile);
                }
            }
        } catch (CSException e) {
            LOGGER.error("ECUtil:createMetadata:CSException unable to create metadata:", e);
            throw e;
        }
    }

    /**
     * Method to update a file within a tracking directory.if the file already existed.
     *
     * @param csClient
     *            CSClient object
     * @param request
     *            ECRequest
     * @throws Exception
     */
    public static synchronized void updateMetadata(CSClient csClient, ECRequest request) throws Exception {

        String updatedJson = "", entityId = "";
        String jsonData;
        JsonElement element = null;
        // createOrUpdateMetadata calls this only after it has found the tracker, so the read here
        // has a file to work on.
        jsonData = getContentOfMetadata(csClient, request.getCurrentVPath(), request.getProjectId(),
                request.getLocaleName());

        ECResponse resp = JSONHelper.searchJsonByKey(jsonData, request.getPathId());
        if (request.getSourceType() != null) {
            // The event type is derived again from the source type on every update rather than
            // kept from the stored entity.
            request.setEventType(getEventType(request.getSourceType()));
        }

        if (null != resp) {
            // a new entity id is generated when the path id is not in the json yet
            entityId = (resp.getCode() == ECConstants.PATHID_NOTFOUND) ? "entity" + System.nanoTime()
                    : (String) resp.getResponse();
            request.setEntityId(entityId);
            if (StringUtils.equals(request.getSourceType(), "site")) {
                // fall back to the file name when no source name is given
                String srcName = StringUtils.isBlank(request.getSourceName()) ? request.getFileName()
                        : request.getSourceName();
                request.setSourceName(srcName);
            }
            element = JSONHelper.getEntityInfoJsonElement(request);
            // The flag is true only when the path id was absent (code 2). That tells appendJson to
            // add the path-id-to-entity-id member. For an existing path id, only the nested entity
            // object is rewritten.
            boolean isPathIdExist = resp.getCode() == ECConstants.PATHID_NOTFOUND;
            updatedJson = JSONHelper.appendJson(jsonData, request.getPathId(), request.getEntityId(), element,
                    isPathIdExist);
        }

        // updatedJson stays empty when the lookup returned null; then nothing is written and the
        // file's EAs are left as they were.
        if (!updatedJson.isEmpty()) {
            writeToFile(getTrackingInfoFile(request.getCurrentVPath(), request.getProjectId(), request.getLocaleName(),
                    csClient),
                    updatedJson);
            // get the element data to set the state of EA
            setStateOfEA(csClient, request, (element != null) ? element.toString() : "");
        }

    }

    /**
     * Method to delete the metadata from a json file and traversing all the associations and delete them.
     *
     * @param csClient
     *            the cs client
     * @param currentVPath
     *            CSVPath
     * @param projectId
     *            Project ID
     * @param pathId
     *            Identifier
     * @param localeName
     *            the locale name
     * @param isEARequired
     *            the is ea required
     * @throws CSException
     * @throws JsonSyntaxException
     */
    public static synchronized boolean deleteMetadata(CSClient csClient, String currentVPath, String projectId,
            String pathId, String localeName, boolean isEARequired) throws CSException, JsonSyntaxException {

        boolean isECInfoDeleted = false;

        // A ".form" file can have entries in one tracker per locale. Every locale found among the
        // form's data files is tried together with the given one, and the set drops duplicates.
        if (currentVPath.endsWith(".form")) {
            Set<String> locales = getEUFormLocales(csClient, currentVPath);
            locales.add(localeName);
            for (String locale : locales) {
                isECInfoDeleted |= deleteMetadataUtil(csClient, currentVPath, projectId, pathId, locale, isEARequired);
            }
        } else {
            isECInfoDeleted = deleteMetadataUtil(csClient, currentVPath, projectId, pathId, localeName, isEARequired);
        }

        return isECInfoDeleted;
    }

    /**
     * Util Method to delete the metadata from a json file and traversing all the associations and delete them.
     *
     * @param csClient
     *            the cs client
     * @param currentVPath
     *            CSVPath
     * @param projectId
     *            Project ID
     * @param pathId
     *            Identifier
     * @param localeName
     *            the locale name
     * @param isEARequired
     *            the is ea required
     * @throws CSException
     * @throws JsonSyntaxException
     */
    private static boolean deleteMetadataUtil(CSClient csClient, String currentVPath, String projectId, String pathId,
            String localeName, boolean isEARequired) throws CSException, JsonSyntaxException {
        CSSimpleFile experienceCenterFile;
        // retrieves the file corresponding to the type
        experienceCenterFile = getTrackingInfoFile(currentVPath, projectId, localeName, csClient);

        String jsonResp;
        CSSimpleFile file = (CSSimpleFile) csClient.getFile(new CSVPath(currentVPath));
        boolean isECInfoDeleted = false;
        if (experienceCenterFile != null) {
            jsonResp = getContentOfMetadata(csClient, currentVPath, projectId, localeName);
            if (jsonResp != null) {
                ECResponse pathidResp = JSONHelper.searchJsonByKey(jsonResp, pathId);
                if (null != pathidResp && pathidResp.getCode() == ECConstants.SUCCESS_CODE) {
                    // delete from json
                    ECResponse delResp = JSONHelper.deleteFromJsonByID(jsonResp, pathId);
                    if (null != delResp && delResp.getCode() == ECConstants.SUCCESS_CODE
                            && null != delResp.getResponse()) {
                        writeToFile(experienceCenterFile, (String) delResp.getResponse());
                        // renameMetadata passes false, because currentVPath there is the renamed
                        // file whose EAs it writes itself. With true, the file is rewritten with
                        // isTracked false and its path id.
                        if (isEARequired) // updating only for source - will not
                                          // update for old vPath
                        {
                            ECRequest request = new ECRequest();
                            request.setPathId(pathId);
                            request.setCurrentVPath(currentVPath);
                            request.setProjectId(projectId);
                            request.setEnabled(false);
                            setStateOfEA(csClient, request, "");
                        }

                        // add association if requires
                        CSSimpleFile parentfile = (CSSimpleFile) csClient.getFile(new CSVPath(currentVPath));
                        if (parentfile != null) {
                            createAssociation(experienceCenterFile, parentfile, "Sitepub.Deployable");
                        }

                        isECInfoDeleted = true;
                    }
                }
            }
            if (null != file) {
                // associate the tracker file with the file's dependencies
                updateAssociation(experienceCenterFile, file);
            }

        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Delete status for file:" + currentVPath + ": status :" + isECInfoDeleted);
        }
        return isECInfoDeleted;
    }

    /**
     * Method is used to update all the existing associations.
     *
     * @param experienceCenterFile
     *            CSSimpleFile
     * @param parentFile
     *            CSSimpleFile
     * @throws CSException
     */
    public static void updateAssociation(CSSimpleFile experienceCenterFile, CSSimpleFile parentFile)
            throws CSException {
        CSSimpleFile associateFile = null;
        if (experienceCenterFile != null) {
            // Only dependencies whose secondary end is a simple file get an association. A failure
            // for one is logged at debug level, and the loop goes on with the rest.
            CSAssociation[] dependencies = parentFile.getChildAssociations(null, false, false);

            for (CSAssociation dependency : dependencies) {
                CSAssociatable asset = dependency.getSecondary();
                if (asset instanceof CSSimpleFile) {
                    associateFile = (CSSimpleFile) asset;
                    try {
                        createAssociation(experienceCenterFile, associateFile, "Sitepub.Deployable");
                    } catch (Exception e) {
                        LOGGER.debug("Failed to create association with " + experienceCenterFile.getVPath() + " for "
                                + associateFile.getVPath());
                    }
                }

            }
        }

    }

    /**
     * Method to get all Locales for Experience Upload Form files
     *
     * @param client
     *            CSClinet
     * @param currentVPath
     *            String
     * @return the locale names
     */
    public static Set<String> getEUFormLocales(CSClient client, String currentVPath) {
        Set<String> locales = new HashSet<>();
        CSVPath path = new CSVPath(currentVPath).getParentPath();

        CSNode formNode;
        try {
            CSSimpleFile csSimpleFile = (CSSimpleFile) client.getFile(new CSVPath(currentVPath));
            // The form data folder is named after the folder holding the form, plus the next
            // revision number. For a form in folder "contact" at revision 4, it first looks for
            // "contact_iwformdata_v5" beside the form and otherwise falls back to
            // "contact_iwformdata_v4".
            long revision = csSimpleFile.getRevisionNumber() + 1L;
            CSVPath formRevision = new CSVPath(path)
                    .concat(path.getName() + "_iwformdata_v" + revision);

            // Check to see if a file by this version already exists
            if (!NodeHelper.fileExists(formRevision.toString(), client)) {
                formRevision = new CSVPath(path).concat(path.getName() + "_iwformdata_v" + (revision - 1));
            }

            formNode = client.getFile(formRevision);
            if (null != formNode) {
                // Each data file's locale comes from its own EAs, so a master data file adds an
                // empty locale. A CSException returns whatever locales were collected before it.
                for (CSNode csNode : formNode.getChildren()) {
                    locales.add(getLocaleNameFromEA(client, csNode.getVPath()));
                }
            }

        } catch (CSException e) {
            LOGGER.error("ECUtil:getEUFormLocales:CSException :unable to getEUFormLocales", e);
        }

        return locales;
    }

    /**
     * Method to update EA for corresponding file from which the request is sent.
     *
     * @param csClient
     *            the cs client
     * @param request
     *            ECRequest
     * @param entityJson
     * @throws CSException
     */
    public static void setStateOfEA(CSClient csClient, ECRequest request, String entityJson) throws CSException {
        try {
            CSVPath cVPath = new CSVPath(request.getCurrentVPath());
            CSSimpleFile simpleFile = (CSSimpleFile) csClient.getFile(cVPath);
            if (null != simpleFile) {

                // The file at the request's current path gets EAs rebuilt entirely from the
                // request. A missing file is skipped without error, and a CSException is logged
                // and rethrown.
                simpleFile.setExtendedAttributes(createExtendedAttributeFrom(request));

            }
        } catch (CSException e) {
            LOGGER.error("ECUtil:setStateOfEA:CSException :unable to set Extended attributes data", e);
            throw e;
        }
    }

    /**
     * Getting Experience Center Request Object containing Experience Center attributes of the file
     *
     * @param ecReq
     *            ECRequest
     * @param map
     *            Map
     * @return ECRequest
     * @throws IllegalAccessException
     */
    public static ECRequest getECRequestObject(ECRequest ecReq, Map<String, String> map)
            throws IllegalAccessException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getECRequestObject()");
        }

        try {

            // Declared fields of the runtime class are matched by name against the map keys. A
            // matched key is set as a raw String and removed from the map, so the caller's map is
            // changed. "attributes" is never set this way. Field.set with a String on a field of
            // another type throws IllegalArgumentException, which is not caught here.
            Field[] fields = ecReq.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String key = field.getName();
                String value = map.get(key);
                if (map.keySet().contains(key) && (!StringUtils.equals(field.getName(), "attributes"))) {
                    field.set(ecReq, value);
                    map.remove(key);
                }
            }

            // Keys that matched no field are folded one by one into the attributes JSON string.
            // With a leftover {"color":"red"} and no attributes yet, the result is
            // {"color":"red"}.
            if (!map.isEmpty()) {

                Iterator<String> iterator = map.keySet().iterator();

                while (iterator.hasNext()) {

                    String key = iterator.next();

                    String value = map.get(key);
                    String attributes = JSONHelper.attrJson(ecReq.getAttributes(), key, value);
                    ecReq.setAttributes(attributes);
                }
            }

            // The event type follows the source type read back from the EAs, and stays unset when
            // the source type is empty.
            if (!StringUtils.isEmpty(ecReq.getSourceType())) {
                ecReq.setEventType(getEventType(ecReq.getSourceType()));
            }
        } catch (IllegalAccessException e) {
            LOGGER.error("Unable to set data to ecRequest -IllegalAccessException", e);
            throw e;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getECRequestObject()");
        }
        return ecReq;
    }

    /**
     * Method to Gets Experience Center Request Object containing Experience Center attributes of the file
     *
     * @param csClient
     *            CSClient
     * @param simpleFile
     *            CSSimpleFile
     * @return ECRequest
     * @throws IllegalArgumentException
     *             if the simple file is null
     */
    public static ECRequest getRequestObject(CSClient csClient, CSSimpleFile simpleFile) throws IllegalArgumentException {
        ECRequest ecReq = null;
        if (simpleFile == null) {
            throw new IllegalArgumentException("simple file is null");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getEAECRequest()");
        }

        try {

            String eaAttrPrefix = "ecEAAttrs__";
            String projectId;
            CSNameSizePair[] getExtendedAttributeNames;
            // Only a file whose isTracked EA parses as true yields a request. Otherwise, or on a
            // CSException or IllegalAccessException, the result is null. Each "ecEAAttrs__" EA
            // becomes a map entry without the prefix, so "ecEAAttrs__pathId" becomes "pathId" and
            // is then set on the field of that name.
            CSExtendedAttribute isECEnabledAttr = simpleFile.getExtendedAttribute("isTracked");
            if (null != isECEnabledAttr && Boolean.parseBoolean(isECEnabledAttr.getValue())) {
                getExtendedAttributeNames = simpleFile.getExtendedAttributeNames(eaAttrPrefix + "*");
                ecReq = new ECRequest();
                ecReq.setEnabled(Boolean.TRUE);
                projectId = getProjectId(csClient, simpleFile.getVPath(), StringUtils.EMPTY);
                ecReq.setCurrentVPath(simpleFile.toString());
                ecReq.setProjectId(projectId);
                Map<String, String> map = new HashMap<>();

                for (CSNameSizePair csNamePair : getExtendedAttributeNames) {
                    String ecEAKey = csNamePair.getName();
                    if (ecEAKey.contains(eaAttrPrefix)) {
                        CSExtendedAttribute eaAttr = simpleFile.getExtendedAttribute(ecEAKey);

                        // replace removes every occurrence of the prefix in the name, not only the
                        // leading one.
                        String eaAttrName = ecEAKey.replace(eaAttrPrefix, "");
                        String eaAttrValue = eaAttr.getValue();
                        map.put(eaAttrName, eaAttrValue);
                    }
                }
                ecReq = getECRequestObject(ecReq, map);

            }
        } catch (CSException | IllegalAccessException e) {
            LOGGER.error("Unable to get ecRequest object -" + e.getClass().getSimpleName(), e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getEAECRequest()");
        }
        return ecReq;
    }

    /**
     * Method to Create Custom Extended Attribute(EA) name with pre-defined prefix
     *
     * @param request
     *            ECRequest
     * @return CSExtendedAttribute[]
     */
    public static CSExtendedAttribute[] createExtendedAttributeFrom(ECRequest request) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the ecCSExtendedAttributes()");
        }

        Map<String, String> ecEAMap = getCSExtendedAttributesMap(request);
        // The array is sized exactly to the map and filled in the map's iteration order, one
        // attribute per entry.
        CSExtendedAttribute ecEAList[] = new CSExtendedAttribute[ecEAMap.size()];
        int eaPos = 0;

        Iterator<String> iterator = ecEAMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = ecEAMap.get(key);
            ecEAList[eaPos] = new CSExtendedAttribute(key, value);
            eaPos++;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from ecCSExtendedAttributes()");
        }
        return ecEAList;

    }

    /**
     * Method to retrieve a map of key-value.
     *
     * @param request
     *            ECRequest
     * @return Map
     */
    public static Map<String, String> getCSExtendedAttributesMap(ECRequest request) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getCSExtendedAttributesMap()");
        }

        Map<String, String> ecEAMap = new HashMap<>();
        try {
            // Each member of the request's attributes JSON becomes an EA with the "ecEAAttrs__"
            // prefix, so {"color":"red"} gives ecEAAttrs__color = "red", which getRequestObject
            // later reads back. If the attributes JSON cannot be parsed, only the fixed entries
            // below are written.
            JsonObject attributesObject = JSONHelper.getJsonObj(request.getAttributes());
            if (null != attributesObject) {
                Gson gson = new Gson();
                Type mapType = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, String> map = gson.fromJson(attributesObject, mapType);
                Iterator<String> iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = map.get(key);
                    ecEAMap.put("ecEAAttrs__" + key, value);
                }
            }

        } catch (JsonSyntaxException e) {
            LOGGER.error("getCSExtendedAttributesMap:Unable to get the CSExtendedAttributesMap", e);
        }
        // The fixed entries are put after the attribute entries, so they replace any attribute of
        // the same name, such as a "pathId" attribute. The raw attributes JSON is also kept
        // unprefixed under "attributes", where persistLocalizedECFile reads it. isTracked uses the
        // plain name checked by isEIEnabledFile and getRequestObject.
        ecEAMap.put("isTracked", Boolean.toString(request.isEnabled()));
        ecEAMap.put("ecEAAttrs__pathId", request.getPathId());
        ecEAMap.put("ecEAAttrs__sourceType", request.getSourceType());
        ecEAMap.put("ecEAAttrs__sourceName", request.getSourceName());
        ecEAMap.put("ecEAAttrs__fileName", request.getFileName());
        ecEAMap.put("attributes", request.getAttributes());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getCSExtendedAttributesMap()");
        }
        return ecEAMap;
    }

    /**
     * Method to retrieves a list of all the files under the base directory for a site.
     *
     * @param csClient
     *            the cs client
     * @param workareaVPath
     *            the current workarea VPath
     * @param onlyWritable
     *            the In Edit Area sites
     * @return the all sites
     * @throws CSException
     *             the cS exception
     */
    public static Set<Site> getAllSites(CSClient csClient, String workareaVPath, boolean onlyWritable)
            throws CSException {

        Set<Site> allSites = new HashSet<>();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getAllSites()");
        }

        try {
            String sitesDirVPath = VPathHelper.getInstance().getSitesDirVPath(workareaVPath);

            CSNode sitesDirNode = csClient.getRoot().lookupByVPath(new CSVPath(sitesDirVPath));

            if (sitesDirNode != null && sitesDirNode.getKind() == 2 && sitesDirNode.isReadable()) {

                CSDir sitesDir = (CSDir) sitesDirNode;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("sites Dir: " + sitesDir.getVPath());
                }
                CSNode[] children = sitesDir.getChildren();

                // Iterate through the site directory
                for (int i = 0; i < children.length; i++) {

                    CSNode child = children[i];

                    // A readable child folder counts as a site when it passes isSiteDir and holds
                    // a default.site file. With onlyWritable, folders that are not both readable
                    // and writable are left out. A CSException while loading any site aborts the
                    // whole scan and is rethrown.
                    if (child.getKind() == 2 && child.isReadable()) {

                        String siteFileVPath = child.getVPath().concat("default.site").toString();
                        String siteDirVPath = VPathHelper.getInstance().getSiteVPath(siteFileVPath);
                        if (VPathHelper.getInstance().isSiteDir(siteDirVPath)) {
                            CSNode siteFile = csClient.getRoot().lookupByVPath(new CSVPath(siteFileVPath));

                            if (siteFile != null && siteFile.getKind() == 1) {
                                try {
                                    CSDir siteDir = (CSDir) child;

                                    // Do not add any sites that aren't
                                    // readable/writable to the list, we cannot
                                    // modify them!
                                    if (!onlyWritable || (onlyWritable && siteDir.isReadable() && siteDir.isWritable())) {

                                        Site site = loadSite((CSSimpleFile) siteFile);
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("site VPath: " + site.getVPath());
                                        }
                                        if (null != site) {
                                            allSites.add(site);

                                        }
                                    }
                                } catch (CSException e) {
                                    LOGGER.error("getAllSites: :Exception at reading site dir:", e);
                                    throw e;
                                }
                            }

                        }
                    }
                }
            }

        } catch (CSException e) {
            LOGGER.error("getAllSites:Exception while reading site dir:", e);
            throw e;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getAllSites()");
        }
        return allSites;
    }

    /**
     * Load the site from its site file.
     *
     * @param file
     *            the site file
     *
     * @return the site object that was loaded
     * @throws CSException
     */
    public static Site loadSite(CSSimpleFile file) throws CSException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the loadSite()");
        }
        Site s = null;
        if (null != file) {
            CSVPath parent = file.getParent().getVPath();
            // The site takes its name from the folder holding the site file and its path from that
            // folder's vpath. A null file gives a null site.
            s = new Site(parent.getName(), NodeHelper.readFileData(file));
            s.setPath(parent.toString());
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from loadSite()");
        }
        return s;
    }

    /**
     * Method get all locale info from the translated files.
     *
     * @param csClient
     *            the cs client
     * @param workareaVPath
     *            the workareaVPath
     * @param onlyWritable
     *            in Edit Area sites
     * @return the workAreaLocales
     * @throws CSException
     *             the cS exception
     */
    public static Set<String> getWorkAreaLocales(CSClient csClient, String workareaVPath, boolean onlyWritable)
            throws CSException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getWorkAreaLocales()");
        }

        Set<CSSimpleFile> allFiles = getAllFileList(csClient, workareaVPath);
        Set<String> localeSet = new HashSet<>();
        if (!allFiles.isEmpty()) {
            for (CSSimpleFile file : allFiles) {
                // Collects the locale of every tracked file in the workarea. Master copies
                // contribute an empty locale.
                String locale = getLocaleNameFromEA(csClient, new CSVPath(file.getVPath()));
                localeSet.add(locale);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getWorkAreaLocales()");
        }
        return localeSet;
    }

    /**
     * Method filtered out specific locale files for building tracker file information.
     *
     * @param csClient
     *            the cs client
     * @param allFiles
     *            the allFiles files
     * @param localeName
     *            the localeName
     * @return Set<CSSimpleFile>
     */
    public static Set<CSSimpleFile> filterLocaleFiles(CSClient csClient, Set<CSSimpleFile> allFiles,
            String localeName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the filterLocaleFiles()");
        }
        Set<CSSimpleFile> localeFiles = new HashSet<>();
        for (CSSimpleFile file : allFiles) {
            String locale = getLocaleNameFromEA(csClient, new CSVPath(file.getVPath()));
            // getLocaleNameFromEA never returns null, so a null localeName selects no files. An
            // empty one selects files whose locale resolved to empty, such as master copies.
            if (StringUtils.equals(locale, localeName)) {
                localeFiles.add(file);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from filterLocaleFiles()");
        }
        return localeFiles;
    }

    /**
     * Method filtered out specific locale sites.
     *
     * @param csClient
     *            the cs client
     * @param allSites
     *            the all sites
     * @param localeName
     *            the localeName
     * @return Set<Site>
     */
    public static Set<Site> filterLocaleSites(CSClient csClient, Set<Site> allSites, String localeName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the filterLocaleSites()");
        }
        Set<Site> localeSites = new HashSet<>();
        for (Site site : allSites) {
            String locale = getLocaleNameFromEA(csClient, new CSVPath(site.getVPath()));
            if (StringUtils.equals(locale, localeName)) {
                localeSites.add(site);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from filterLocaleSites()");
        }
        return localeSites;
    }

    /**
     * The method is used to generate the ECTracking for complete workarea.
     *
     * @param csClient
     *            the cs client
     * @param allFiles
     *            the allFiles files
     * @param localeName
     *            the localeName
     * @return updatedJson ECTracker Json content
     */
    public static String getECTrackerJson(CSClient csClient, Set<CSSimpleFile> allFiles, String localeName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getECTrackerJson()");
        }
        String updatedJson = null;
        Set<CSSimpleFile> localeFiles = filterLocaleFiles(csClient, allFiles, localeName);
        Set<ECRequest> allECRequest = new HashSet<>();
        if (!localeFiles.isEmpty()) {
            for (CSSimpleFile localeFile : localeFiles) {
                ECRequest ecRequest;
                try {
                    ecRequest = getRequestObject(csClient, localeFile);

                    // Requests without a path id are left out, because they would have no key in
                    // the tracker. The result is null when no tracked file matches the locale or
                    // when building the JSON fails.
                    if (null != ecRequest && !StringUtils.isEmpty(ecRequest.getPathId())) {
                        allECRequest.add(ecRequest);
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Unable to get ECRequest object", e);
                }
            }
            try {
                updatedJson = JSONHelper.getTrackerJson(allECRequest);
            } catch (JsonSyntaxException e) {
                LOGGER.error("Unable to get tracker JSON String", e);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getECTrackerJson()");
        }
        return updatedJson;
    }

    /**
     * Method get all files from work area.
     *
     * @param csClient
     *            the cs client
     * @param currentWorkarea
     *            the currentWorkarea workareaVPath
     * @return the siteFiles
     */
    public static Set<CSSimpleFile> getAllFileList(CSClient csClient, String currentWorkarea) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getAllFileList()");
        }
        Set<CSSimpleFile> siteFiles = new HashSet<>();
        CSWorkarea siteDir;
        try {
            siteDir = (CSWorkarea) csClient.getRoot().lookupByVPath(new CSVPath(currentWorkarea));
            CSNode[] nodes = siteDir.getChildren();
            siteFiles = getNodesFiles(csClient, nodes, siteFiles);
        } catch (CSException e) {
            LOGGER.error("getAllFileList:Unable to get Files from a site - CSException", e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getAllFileList()");
        }
        return siteFiles;
    }

    /**
     * Method used for retreiving current file from workarea.
     *
     * @param csClient
     *            the cs client
     * @param nodes
     *            the CSNode[]
     * @param siteFiles
     *            the siteFiles
     * @return the siteFiles
     * @throws CSException
     *             the cS exception
     */
    public static Set<CSSimpleFile> getNodesFiles(CSClient csClient, CSNode[] nodes, Set<CSSimpleFile> siteFiles)
            throws CSException {
        CSSimpleFile siteFile;
        CSFile csFileObj;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getNodesFiles()");
        }
        for (CSNode csNode : nodes) {
            VPathHelper vph = VPathHelper.getInstance();
            String csNodeVPath = csNode.getVPath().toString();
            // Excluded paths are skipped together with everything below them. Folders are recursed
            // into, and only tracked simple files are kept. Tracker files themselves
            // (".trackermap") are skipped. The given set is filled and returned, so a caller can
            // pass an existing set to accumulate into.
            if (!vph.isRuleFile(csNodeVPath) && !vph.isInAreaData(csNodeVPath) && !vph.isInModuleDir(csNodeVPath)
                    && !vph.isEndUserFormMessages(csNodeVPath)) {
                csFileObj = csClient.getFile(csNode.getVPath());
                if (csFileObj instanceof CSSimpleFile) {
                    siteFile = (CSSimpleFile) csFileObj;
                    if (null != siteFile && !siteFile.getName().endsWith(".trackermap")
                            && isEIEnabledFile(siteFile)) {
                        siteFiles.add(siteFile);
                    }
                } else if (csFileObj instanceof CSDir) {
                    CSDir dcrFiles = (CSDir) csFileObj;
                    CSNode[] dcrNodes = dcrFiles.getChildren();
                    siteFiles = getNodesFiles(csClient, dcrNodes, siteFiles);
                }
            }

        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getNodesFiles()");
        }
        return siteFiles;

    }

    /**
     * Method used for generating ECTracker file for complete workarea.
     *
     * @param csClient
     *            the cs client
     * @param workareaVPath
     *            the workareaVPath
     * @param onlyWritable
     *            in Edit Area sites
     * @param localeName
     *            the locale name
     * @return true if Tracker File persited successfully otherwise false
     */
    public static boolean persistTrackingFileCLT(CSClient csClient, String workareaVPath, boolean onlyWritable,
            String localeName) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the persistTrackingFileCLT()");
        }
        try {
            Set<CSSimpleFile> allFiles = getAllFileList(csClient, workareaVPath);
            String updatedJson = getECTrackerJson(csClient, allFiles, localeName);
            // Rebuilds the whole tracker for one locale from the EAs of the tracked files and
            // overwrites the tracker file with it. The location is resolved from the workarea's
            // "sites" path. Unlike getECTrackerFileName, the locale is used exactly as given. Only
            // CSException and JsonSyntaxException turn into false.
            CSVPath csVPath = new CSVPath(workareaVPath);
            String projectId = getProjectId(csClient, csVPath, StringUtils.EMPTY);
            String currentVPath = new StringBuilder().append(workareaVPath).append("/")
                    .append("sites").toString();
            String ecTrackerFileName = getCLTECTrackerFileName(csClient, new CSVPath(currentVPath), projectId,
                    localeName);
            CSVPath experienceCenterDirPath = new CSVPath(currentVPath).getArea()
                    .concat(ecTrackerDirName.toString());
            CSSimpleFile experienceCenterFile = (CSSimpleFile) csClient
                    .getFile(experienceCenterDirPath.concat(ecTrackerFileName));
            if (null == experienceCenterFile) {
                // no tracker yet: made as createMetadata makes it
                experienceCenterFile = NodeHelper.createDir(csClient, experienceCenterDirPath)
                        .createChildSimpleFile(ecTrackerFileName);
                experienceCenterFile.setExtendedAttributes(new CSExtendedAttribute[] {
                        new CSExtendedAttribute("TeamSite/LiveSite/IsEstudio", "true"),
                        new CSExtendedAttribute("isECTracker", "true")
                });
            }
            writeToFile(experienceCenterFile, updatedJson);

        } catch (CSException e) {
            LOGGER.error("persistTrackingFileCLT:CSException:Unable to persist tracker JSON file ", e);
            return false;
        } catch (JsonSyntaxException e) {
            LOGGER.error("persistTrackingFileCLT:Unable to persist tracker JSON file - JsonSyntaxException:", e);
            return false;

        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from persistTrackingFileCLT()");
        }
        return true;
    }

    /**
     * Method is used to check weather the file though is page or asset. contains EI EAs.
     *
     * @param csSimpleFile
     *            the file
     *
     * @return isEIEnabled
     */
    public static boolean isEIEnabledFile(CSSimpleFile csSimpleFile) {
        boolean isEIEnabled = false;

        try {
            CSExtendedAttribute isTracked = csSimpleFile.getExtendedAttribute("isTracked");
            // A file without an isTracked EA fails on getValue and ends in the catch, so it counts
            // as not enabled. Only a value that Boolean.parseBoolean reads as true, ignoring case,
            // enables it.
            String isTrackedValue = isTracked.getValue();
            if (StringUtils.isNotBlank(isTrackedValue)) {
                isEIEnabled = Boolean.parseBoolean(isTrackedValue);
            }
        } catch (Exception e) {
            LOGGER.error("ECUtil:isEIEnabledFile:Unable to get EI enabled status for the File ", e);
        }
        return isEIEnabled;
    }

    /**
     * Method to persist Tracker map metadata for localized file.
     *
     * @param csClient
     * @param csSimpleFile
     * @param sourceType
     * @param isECEnabled
     * @param locale
     * @param projectId
     */
    public static void persistLocalizedECFile(CSClient csClient, CSSimpleFile csSimpleFile, String sourceType,
            boolean isECEnabled, Locale locale, String projectId) {
        try {
            CSExtendedAttribute isTracked = csSimpleFile.getExtendedAttribute("isTracked");
            // Only files already marked isTracked are handled. When enabled, the tracker entry for
            // the given locale is created or updated, carrying over attributes, file name and, for
            // "site" sources, source name from the file's EAs. When disabled, only the file's EAs
            // are rewritten with isTracked false. Every failure, including a missing isTracked EA,
            // is logged and swallowed.
            if (null != isTracked.getValue() && Boolean.parseBoolean(isTracked.getValue())) {
                ECRequest request = new ECRequest();
                request.setCurrentVPath(csSimpleFile.getVPath().toString());
                request.setEnabled(isECEnabled);
                request.setLocaleName(locale.toString());
                request.setSourceType(sourceType);
                request.setPathId(csSimpleFile.getVPath().getAreaRelativePath().toString());
                request.setProjectId(projectId);
                if (isECEnabled) {
                    CSExtendedAttribute additionalAttributes = csSimpleFile.getExtendedAttribute("attributes");

                    request.setAttributes((additionalAttributes != null) ? additionalAttributes.getValue() : null);
                    CSExtendedAttribute sourceName = csSimpleFile
                            .getExtendedAttribute("ecEAAttrs__sourceName");
                    CSExtendedAttribute fileName = csSimpleFile
                            .getExtendedAttribute("ecEAAttrs__fileName");
                    if (null != fileName && StringUtils.isNotBlank(fileName.getValue())) {
                        request.setFileName(fileName.getValue());
                    }
                    if (null != sourceName && StringUtils.isNotBlank(sourceName.getValue())
                            && StringUtils.equals(sourceType, "site")) {
                        request.setSourceName(sourceName.getValue());
                    }
                    ECUtil.createOrUpdateMetadata(csClient, request);
                } else {
                    setStateOfEA(csClient, request, "");
                }
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("EC not enabled or no action required for the given file:" + csSimpleFile.getName());
            }
        } catch (Exception e) {
            LOGGER.error("ECUtil:persistLocalizedECFile:Unable to persist EC tracking for localized file ", e);
        }
    }

    /**
     * Method return Experience Center Tracker File Name.
     *
     * @param csClient
     * @param csVPath
     * @param projectId
     * @param localeName
     * @return TrackerFileName
     */
    private static String getECTrackerFileName(CSClient csClient, CSVPath csVPath, String projectId,
            String localeName) {
        // Look up the locale from the file EAs when none is given
        if (StringUtils.isBlank(localeName)) {
            localeName = getLocaleNameFromEA(csClient, csVPath);
        }
        // The name is project id + "ectracking_" + locale + ".trackermap", so project "main" and
        // locale "en_US" give "mainectracking_en_US.trackermap". Each project and locale therefore
        // has its own tracker in the same folder.
        String trackerFileName = new StringBuilder().append(projectId)
                .append("ectracking_").append(localeName)
                .append(".trackermap").toString();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Tracker JSON FILE :" + trackerFileName);
        }
        return trackerFileName;

    }

    /**
     * Method return Experience Center Tracker File Name.
     *
     * @param csClient
     * @param csVPath
     * @param projectId
     * @param localeName
     * @return TrackerFileName
     */
    private static String getCLTECTrackerFileName(CSClient csClient, CSVPath csVPath, String projectId,
            String localeName) {

        String trackerFileName = new StringBuilder().append(projectId)
                .append("ectracking_").append(localeName)
                .append(".trackermap").toString();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Tracker JSON FILE :" + trackerFileName);
        }
        return trackerFileName;

    }

    /**
     * Helper method to create association of the current resource with parent asset.
     *
     * @param childResourceFile
     *            The current resource file.
     * @param parentAssetFile
     *            The parent asset dependency file.
     * @param dependency
     *            The name of the dependency.
     */
    public static void createAssociation(CSSimpleFile childResourceFile, CSSimpleFile parentAssetFile,
            String dependency) {

        try {
            // The tracker is the child and the asset the parent. Errors are logged and never
            // thrown, so a failed association never stops the write that called it. An empty
            // result array is logged as an error.
            CSAssociation[] associations = childResourceFile.createChildAssociations(new CSAssociatable[] {
                    parentAssetFile
            }, dependency, true);

            if (associations != null && associations.length == 0) {
                LOGGER.error("setAssociations: Couldn't create association between " + childResourceFile.getVPath()
                        + " and " + parentAssetFile.getVPath());
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("created child association between " + childResourceFile.getVPath() + " and "
                        + parentAssetFile.getVPath() + " successfully");
            }

        } catch (Exception e) {
            LOGGER.error("Failed to create Association" + e.getMessage(), e);
        }

    }

    /**
     * The Class JSONHelper.
     */
    private static class JSONHelper {

        /**
         * To json.
         *
         * @param obj
         *            the obj
         * @return the string
         */
        private static String toJson(Object obj) {
            Gson gson = new Gson();
            return gson.toJson(obj);
        }

        /**
         * Method to search JSON by key.
         *
         * @param jsonData
         *            the json data
         * @param key
         *            the key of Json
         * @return ECResponse
         * @throws ECException
         *             the EC exception
         */
        private static ECResponse searchJsonByKey(String jsonData, String key) throws ECException {
            try {
                if (LOGGER.isDebugEnabled()) {

                    LOGGER.info("jsonData :" + jsonData);
                    LOGGER.info("key :" + key);
                }
                JsonObject jsonObject = getJsonObj(jsonData);
                JsonElement jsonEle = (jsonObject != null) ? jsonObject.get(key) : null;
                // Code 0 carries the entity id the key maps to. Code 2 means the key is absent or
                // the JSON is empty. Callers rely on the difference: updateMetadata creates a new
                // entity on 2, while deleteMetadataUtil acts only on 0. A parse error surfaces as
                // ECException with code 1.
                if (null != jsonEle) {
                    return new ECResponse<String>(ECConstants.SUCCESS_CODE, "Service.Ectracking.Success",
                            jsonEle.getAsString());
                } else {
                    return new ECResponse(ECConstants.PATHID_NOTFOUND, "Service.Ectracking.PathidNotExist.Error");
                }
            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :searchJsonByKey:Unable to parse Json String", e);
                throw new ECException(1, "Service.Ectracking.JsonError.Error", e);
            }
        }

        /**
         * Method is to create the JSON content and return the file data.
         *
         * @param ecInfo
         *            the ecInfo
         * @return string A string data to create a file.
         * @throws Exception
         *             the exception
         */
        private static String createCustomJson(ECRequest ecInfo) throws Exception {
            StringWriter stringWriter = new StringWriter();
            JsonWriter writer = new JsonWriter(stringWriter);
            writer.setIndent("\t");

            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.info("pathid :" + ecInfo.getPathId());
                    LOGGER.info("getEntityId :" + ecInfo.getEntityId());
                    LOGGER.info("Attributes :" + ecInfo.getAttributes());
                    LOGGER.info("pathId :" + ecInfo.getPathId());
                    LOGGER.info("eventType :" + ecInfo.getEventType());
                    LOGGER.info("Source Type :" + ecInfo.getSourceType());
                    LOGGER.info("Source Name :" + ecInfo.getSourceName());
                }
                // Any entity id already on the request is replaced, so a newly created tracker
                // always starts with a fresh "entity" + System.nanoTime() id, such as
                // "entity81234567890". The request object itself changes, so callers that read the
                // entity id afterwards see this value.
                ecInfo.setEntityId("entity" + System.nanoTime());
                if (ecInfo.getSourceType() != null) {
                    ecInfo.setEventType(getEventType(ecInfo.getSourceType()));
                }
                // The tracker JSON has two kinds of top-level members. One maps a path id to its
                // entity id string. The other maps that entity id to a nested object holding the
                // entity's fields. For pathId "sites/a/index.page" and entity id "entity123" the
                // result is {"sites/a/index.page": "entity123", "entity123": {"pathId":
                // "sites/a/index.page", "eventType": ..., ...}}. Every lookup in this class
                // resolves the path id first and then the entity id.
                writer.beginObject();
                writer.name(ecInfo.getPathId()).value(ecInfo.getEntityId());
                writer.name(ecInfo.getEntityId()) // nested object
                        .beginObject();
                // attributes is left out when blank, and sourceName is written only for the "site"
                // source type. fileName and sourceType are always written, as JSON null when
                // absent.
                if (StringUtils.isNotBlank(ecInfo.getAttributes())) {
                    writer.name("attributes")
                            .value(ecInfo.getAttributes());
                }
                writer.name("pathId")
                        .value(ecInfo.getPathId());
                writer.name("eventType")
                        .value(ecInfo.getEventType());
                writer.name("fileName")
                        .value(ecInfo.getFileName());
                writer.name("sourceType")
                        .value(ecInfo.getSourceType());
                if (StringUtils.isNotBlank(ecInfo.getSourceName())
                        && StringUtils.equals(ecInfo.getSourceType(), "site")) {
                    writer.name("sourceName")
                            .value(ecInfo.getSourceName());
                }
                writer.endObject().endObject();
                // The writer is flushed before the StringWriter is read. It is closed in finally
                // whether or not writing succeeded.
                writer.flush();

                return stringWriter.toString();
            } catch (IOException e) {
                LOGGER.error("JSONHelper :createCustomJson:Unable to write to JsonWriter", e);
                throw e;
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOGGER.error("JSONHelper :createCustomJson:IOException", e);
                    throw e;
                }
            }
        }

        /**
         * Method to update ECRequest attributes data.
         *
         * @param jsonData
         *            the attributes json
         * @param attrKey
         *            Attribute Key
         * @param attrValue
         *            Attribute Value
         * @return String Attributes
         */
        private static String attrJson(String jsonData, String attrKey, String attrValue) {

            JsonObject jsonObject = null;
            // Adds or replaces one property. For {"a":"1"} with key "b" and value "2" the result
            // is {"a":"1","b":"2"}, and key "a" with value "3" gives {"a":"3"}. Null or empty
            // input starts a new object. If the input cannot be parsed, the result is an empty
            // string because jsonObject stays null.
            try {
                Gson gson = new Gson();
                if (null != jsonData) {
                    jsonObject = getJsonObj(jsonData);
                }
                if (null == jsonObject) {
                    jsonObject = new JsonObject();
                }
                jsonObject.addProperty(attrKey, attrValue);

            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :attrJson:JsonSyntaxException - Unable to create Json", e);
            }

            return null != jsonObject ? jsonObject.toString() : StringUtils.EMPTY;
        }

        /**
         * Method to create a json with help of set of objects.
         *
         * @param ecRequests
         *            Set of ECRequest requests
         * @return String
         * @throws JsonSyntaxException
         */

        private static String getTrackerJson(Set<ECRequest> ecRequests) throws JsonSyntaxException {
            try {
                // The tracker is built from nothing, with one path-id member and one entity member
                // per request. Nothing from an existing tracker is kept.
                JsonObject jsonObject = new JsonObject();
                for (ECRequest ecRequest : ecRequests) {
                    String entityId = ecRequest.getEntityId();
                    jsonObject.addProperty(ecRequest.getPathId(), entityId);
                    JsonElement entityElements = getEntityInfoJsonElement(ecRequest);
                    jsonObject.add(entityId, entityElements);
                }
                return jsonObject.toString();
            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :getTrackerJson:JsonSyntaxException - Unable to create Json", e);
                throw e;
            }
        }

        /**
         * Method to append new json data to existing json data.
         *
         * @param jsonData
         *            the json data
         * @param pathId
         *            the pathId
         * @param entityId
         *            the entity id
         * @param entityElements
         *            the entity data
         * @param isPathIdRequired
         *            whether the path id entry is added
         * @return String
         * @throws JsonSyntaxException
         */
        private static String appendJson(String jsonData, String pathId, String entityId, JsonElement entityElements,
                boolean isPathIdRequired) throws JsonSyntaxException {

            try {
                JsonObject jsonObject = getJsonObj(jsonData);
                // An empty or missing tracker gives a null object, so appending starts a new
                // object instead of failing.
                if (null == jsonObject) {
                    jsonObject = new JsonObject();
                }
                // When the flag is false, only the entity object is written and the path id keeps
                // the entity id it already maps to. JsonObject.add replaces a member with the same
                // key, so an existing entity object is overwritten as a whole, not merged.
                if (isPathIdRequired) {
                    jsonObject.addProperty(pathId, entityId);
                }
                jsonObject.add(entityId, entityElements);
                return jsonObject.toString();
            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :appendJson:JsonSyntaxException - Unable to append to Json", e);
                throw e;
            }

        }

        /**
         * Method returns a JSON object.
         *
         * @param jsonData
         *            the json data
         * @return jsonObject JsonObject
         * @throws JsonSyntaxException
         */
        private static JsonObject getJsonObj(String jsonData) throws JsonSyntaxException {

            JsonObject jsonObject;
            try {
                Gson gson = new Gson();
                // A null input becomes an empty string. Gson returns null for an empty document,
                // which is why every caller checks for a null JsonObject. The lenient reader also
                // accepts loosely formed JSON, such as unquoted names or single-quoted strings.
                jsonData = StringUtils.isEmpty(jsonData) ? StringUtils.EMPTY : jsonData;
                JsonReader reader = new JsonReader(new StringReader(jsonData));
                reader.setLenient(true);
                jsonObject = gson.fromJson(reader, JsonObject.class);
                return jsonObject;
            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :getJsonObj:JsonSyntaxException", e);
                throw e;
            }
        }

        /**
         * Method to build JsonElement based on the give request object.
         *
         * @param request
         *            the ECRequest object
         * @return JsonElement
         */
        private static JsonElement getEntityInfoJsonElement(ECRequest request) throws JsonSyntaxException {
            JsonElement jsonEle;
            try {
                JsonParser parser = new JsonParser();
                ECEntityInfo ecEntityInfo = new ECEntityInfo();
                ecEntityInfo.setPathId(request.getPathId());
                ecEntityInfo.setEventType(request.getEventType());
                ecEntityInfo.setSourceType(request.getSourceType());
                ecEntityInfo.setFileName(request.getFileName());
                ecEntityInfo.setAttributes(request.getAttributes());
                if (StringUtils.isNotBlank(request.getSourceName())) {
                    ecEntityInfo.setSourceName(request.getSourceName());
                }
                // The entity is serialised with Gson and parsed back into a tree so it can be
                // added to a JsonObject. Gson leaves out null fields by default, so a request
                // without a file name or attributes yields an entity object without those members.
                // Source name is copied only when not blank.
                jsonEle = parser.parse(toJson(ecEntityInfo));
                return jsonEle;
            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :getEntityInfoJsonElement:JsonSyntaxException - unable to create JsonElement",
                        e);
                throw e;
            }

        }

        /**
         * Method returns entity element for a json object based on the given key.
         *
         * @param jsonData
         *            the jsonData
         * @param id
         *            the entity id
         * @return JsonElement JsonElement
         * @throws JsonSyntaxException
         */
        private static JsonElement getJsonElement(String jsonData, String id) throws JsonSyntaxException {
            JsonElement jsonElements;
            try {
                JsonObject jsonObject = getJsonObj(jsonData);
                jsonElements = (jsonObject != null) ? jsonObject.get(id) : null;
                return jsonElements;
            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :getJsonElement:JsonSyntaxException - unable to create JsonElement", e);
                throw e;
            }
        }

        /**
         * Method to search json data by Entity Id.
         *
         * @param jsonData
         *            the json data
         * @param eID
         *            the entity id
         * @return ECResponse Object based on current state of the response
         * @throws JsonSyntaxException
         */
        private static <T> ECResponse getEntityJsonByID(String jsonData, String eID, Class<T> clazz)
                throws JsonSyntaxException {
            T entity;
            Gson gson = new Gson();
            // A missing entity id reports code 1 here, not the code 2 that searchJsonByKey uses
            // for a missing path id. The callers shown test only for 0.
            JsonElement jsonElements = getJsonElement(jsonData, eID);
            // Entity data already exist
            if (jsonElements != null) {

                entity = gson.fromJson(jsonElements.toString(), clazz);
                return new ECResponse<>(ECConstants.SUCCESS_CODE, "Service.Ectracking.Success", entity);
            } else {
                // Entity data not exist
                return new ECResponse(ECConstants.FAILURE_CODE,
                        "Service.Ectracking.PathidNotExist.Error");
            }
        }

        /**
         * Method used for deleting the entity from json based on pathID.
         *
         * @param jsonData
         *            the json data
         * @param pathID
         *            the path id
         * @return ECResponse
         * @throws JsonSyntaxException
         */
        private static ECResponse deleteFromJsonByID(String jsonData, String pathID) throws JsonSyntaxException {
            try {
                // The nested entity object is removed first, using the entity id the path id
                // points to, and then the path id member itself. An absent path id throws
                // ECException. deleteMetadataUtil calls this only after searchJsonByKey has
                // returned code 0, so that branch is not reached from there.
                JsonObject jsonObject = getJsonObj(jsonData);
                JsonElement jsonElements = (jsonObject != null) ? jsonObject.get(pathID) : null;
                if (null != jsonElements) {
                    String entityId = jsonElements.getAsString();
                    jsonObject.remove(entityId);
                } else {
                    throw new ECException(1, "Service.Ectracking.PathidNotExist.Error", null);
                }
                jsonObject.remove(pathID);
                return new ECResponse<>(ECConstants.SUCCESS_CODE, "Service.Ectracking.Success",
                        jsonObject.toString());
            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper : deleteFromJsonByID :Unable to delete from Json String -JsonSyntaxException",
                        e);
                throw e;
            }
        }
    }

}
