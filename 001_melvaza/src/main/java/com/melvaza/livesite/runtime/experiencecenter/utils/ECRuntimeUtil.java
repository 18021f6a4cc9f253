/*
 * Static helpers that find tracked entities in tracker JSON files on disk, load the tracking
 * client configuration once, and reshape JSON with Gson. Tracker files sit in one directory under
 * the caller's root path, and each file is a JSON object whose top-level keys are ids.
 * getEntityIdfromRuntime reads only the files whose name contains the locale, while mergeAllEntity
 * reads every file in that directory. Both look ids up through the nested JSONHelper class. The
 * only shared state is the properties object, which is filled lazily under the class lock.
 */
package com.melvaza.livesite.runtime.experiencecenter.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melvaza.livesite.model.EndUserSite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is utility class to perform tracking stuffs.
 *
 */
public final class ECRuntimeUtil {

    /** The Constant LOGGER. */
    private static final Log LOGGER = LogFactory.getLog(ECRuntimeUtil.class);

    /**
     * Loaded at most once per successful read and returned by reference, so every caller shares
     * and sees the same instance.
     */
    private static Properties clientProperties = new Properties();

    private ECRuntimeUtil() {

    }  

    /**
     * This method returns the configuration properties
     *
     * @param rootPath
     * @return {@link Properties}
     */
    public static synchronized Properties getClientProperties(String rootPath) {
        // An empty object means either "not loaded yet" or "the last load failed", so a failed
        // read is retried on the next call.
        if (clientProperties.isEmpty()) {
            try {
                StringBuilder covisintConfigFile = new StringBuilder();
                // The path is the root path, the config directory constant and the file name, e.g.
                // "/srv" gives "/srv/iwov-resources/covisintconfig/covisint.properties".
                covisintConfigFile.append(rootPath).append(CovisintConstants.RUNTIME_CONFIG_DIR)
                        .append(CovisintConstants.COVISINT_PROPERTY_FILE_NAME);

                try (FileInputStream configStream = new FileInputStream(new File(covisintConfigFile.toString()))) {
                    clientProperties.load(configStream);
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Covisint config file Loaded successfully." + covisintConfigFile.toString());
                }

            } catch (IOException ex) {
                // A missing or unreadable file is only logged, and the caller gets the empty
                // properties object.
                LOGGER.error("ECRuntimeUtil: loadClientProperties:Exception :unable to load config file", ex);
            }
        }
        return clientProperties;
    }

    /**
     * This method returns the combined code of all event types.
     *
     * @return combined event code
     */
    private static int getEventType() {
        // The codes are distinct single bits, so the sum 2 + 4 + 8 = 14 acts as a mask holding all
        // three event types.
        return (ECEventType.CLICK.getCode() + ECEventType.SUBMIT.getCode() + ECEventType.VIEW.getCode());
    }

    /**
     * This method returns the event type name for the given code, or an empty String.
     *
     * @param sourceType
     * @return event type name
     */
    public static String getEventType(int sourceType) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getting event type  for " + sourceType);
        }
        // Masking 14 with a type's own bit yields that bit, so each branch is an exact match on
        // the code. For example, 4 gives "submit", and a combined value such as 6 or an unknown
        // one such as 1 matches no branch and gives "".
        if ((getEventType() & ECEventType.CLICK.getCode()) == sourceType) {
            return ECEventType.CLICK.getName();
        } else if ((getEventType() & ECEventType.SUBMIT.getCode()) == sourceType) {
            return ECEventType.SUBMIT.getName();
        } else if ((getEventType() & ECEventType.VIEW.getCode()) == sourceType) {
            return ECEventType.VIEW.getName();
        }
        return "";
    }

    /**
     * This method returns entity id form path
     *
     * @param pathId
     * @param rootPath
     * @param localeName
     * @return entityId
     * @throws Exception
     */
    public static String getEntityIdfromRuntime(String pathId, String rootPath, String localeName) throws Exception {
        String entityId = "";

        try {
            // A blank locale falls back to the JVM default locale string, e.g. "en_US", which is
            // then matched as a substring of file names.
            String localeStr = (!StringUtils.isEmpty(localeName)) ? localeName : Locale.getDefault().toString();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("get entityInfo at runtime");
                LOGGER.debug("pathId:" + pathId);
                LOGGER.debug("locale Name:" + localeStr);
            }

            // The directory constant already begins with "/", so it is appended to the root
            // without a separator.
            File file = new File(rootPath + CovisintConstants.RUNTIME_ECJSON_DIR);
            if (file.exists()) {
                File[] allfiles = file.listFiles();

                if (null != allfiles) {
                    for (File f : allfiles) {
                        // Reset for each file, so files whose name lacks the locale are skipped by
                        // the null check below.
                        byte[] jsonData = null;
                        if (f.getName().contains(localeStr)) {
                            long beforeTime = System.currentTimeMillis();
                            jsonData = Files.readAllBytes(Paths.get(f.getAbsolutePath()));
                            long afterTime = System.currentTimeMillis();
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Total Time taken to Read File in millesec:" + (afterTime - beforeTime));
                                LOGGER.debug("File Name:" + f.getAbsolutePath());
                            }
                        }

                        if (null != jsonData) {
                            entityId = searchFromJsonByPathId(new String(jsonData), pathId);
                            if (!StringUtils.isEmpty(entityId)) {
                                // The first file that has a non-empty value for the key wins.
                                // listFiles gives no guaranteed order, so if the same key appears
                                // in several files, the one chosen is not fixed.
                                break;
                            }
                        }
                    }
                }

            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("entityId is:" + entityId);
            }
        } catch (IOException e) {
            LOGGER.error("ECRuntimeUtil :getEntityIdfromRuntime:IOException", e);
            // An I/O failure is logged and rethrown, so a single unreadable file aborts the whole
            // lookup.
            throw e;
        }

        return entityId;
    }

    /**
     * This method merges the requested entities from all tracker files
     *
     * @param rootPath
     * @param entityList
     * @return map of entityId to ECEntityInfo
     * @throws Exception
     */
    private static Map<String, ECEntityInfo> mergeAllEntity(String rootPath, List<String> entityList) throws Exception {
        Map<String, ECEntityInfo> allEntityMap = new HashMap<String, ECEntityInfo>();

        try {
            StringBuilder fullFilePath = new StringBuilder();
            // Every file in the directory is read, whatever its locale.
            fullFilePath.append(rootPath).append("/").append(CovisintConstants.RUNTIME_ECJSON_DIR);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("get All entity Object from file path :" + fullFilePath.toString());
            }

            File file = new File(fullFilePath.toString());
            if (file.exists()) {
                File[] allfiles = file.listFiles();

                if (null != allfiles) {
                    byte[] jsonData;
                    long beforeTime = System.currentTimeMillis();
                    for (File f : allfiles) {
                        jsonData = Files.readAllBytes(Paths.get(f.getAbsolutePath()));

                        Map<String, ECEntityInfo> entityMap = JSONHelper.getEntitysMap(new String(jsonData), entityList);
                        if (null != entityMap) {
                            // putAll lets a later file overwrite an earlier file's entry for the
                            // same id, and listFiles order decides which is later.
                            allEntityMap.putAll(entityMap);
                        }
                    }

                    long afterTime = System.currentTimeMillis();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Total Time taken to Read All File in millesec:" + (afterTime - beforeTime));
                    }
                }

            }

        } catch (IOException e) {
            LOGGER.error("ECRuntimeUtil :getEntityIdfromRuntime:IOException: unable to merge all Entity", e);
            throw e;
        }

        return allEntityMap;
    }

    /**
     * This method to Fetch all the ECJSON from the file system
     *
     * @param filePath
     * @return tracker info map, or null if filePath is null
     * @throws IOException
     */
    public static Map<String, Object> getAllTrackerInfo(File filePath) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getAllTrackerInfo()");
        }
        byte[] jsonData;
        Map<String, Object> map = null;
        // A null argument skips all work, so the method returns null.
        if (null != filePath) {
            try {
                jsonData = Files.readAllBytes(Paths.get(filePath.getAbsolutePath()));

                Gson gson = new Gson();
                Type mapType = new TypeToken<Map<String, Object>>() {
                }.getType();
                // Gson turns the whole file into a generic map in which nested objects become maps
                // and JSON numbers become Double. An empty file yields null.
                map = gson.fromJson(new String(jsonData), mapType);
            } catch (IOException e) {
                LOGGER.error("ECRuntimeUtil :getEntityIdfromRuntime:IOException: unable to merge all Entity", e);
                throw e;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Exited from getAllTrackerInfo()");
            }

        }
        return map;
    }

    /**
     * This method returns entity id form path
     *
     * @param jsonData
     * @param pathId
     * @return entityId
     * @throws Exception
     */
    public static String searchFromJsonByPathId(String jsonData, String pathId) throws Exception {
        JsonElement jsonElements = JSONHelper.getJsonElement(jsonData, pathId);
        // Only a top-level member is looked up, and getAsString expects it to be a primitive such
        // as a string. An absent key gives "".
        return (null != jsonElements) ? jsonElements.getAsString() : "";
    }

    /**
     * This method will help to filter entityMap as per entity list
     *
     * @param entityList
     * @param entityCacheMap
     * @return filtered map of entityId to ECEntityInfo
     */
    public static Map<String, ECEntityInfo> getFilteredEntityInfoMap(List<String> entityList,
            Map<String, ECEntityInfo> entityCacheMap) {
        Map<String, ECEntityInfo> covisintReqEntityMap = new HashMap<String, ECEntityInfo>();

        // A null or empty id list yields an empty map. Ids missing from the cache are dropped, and
        // repeated ids collapse to one entry.
        if (null != entityList && entityList.size() > 0) {
            for (String entityKey : entityList) {
                if (entityCacheMap.containsKey(entityKey)) {
                    covisintReqEntityMap.put(entityKey, entityCacheMap.get(entityKey));
                }
            }
        }

        return covisintReqEntityMap;
    }

    /**
     * This method will help to get entityMap.
     *
     * @param entityList
     * @param rootPath
     * @return map of entityId to ECEntityInfo
     * @throws Exception
     */
    public static Map<String, ECEntityInfo> getEntityInfoMap(List<String> entityList, String rootPath) throws Exception {

        // Delegates straight to the directory scan, so every call reads all tracker files again.
        return mergeAllEntity(rootPath, entityList);
    }

    /**
     * This method returns AdditionalAttr or null.
     *
     * @param jsonStr
     * @return JsonObject or null
     * @throws Exception
     */
    public static JsonObject getAdditionalAttrJson(String jsonStr) throws Exception {
        // Blank input yields null rather than an empty object. Malformed JSON is logged and
        // rethrown as JsonSyntaxException.
        return (StringUtils.isNotBlank(jsonStr)) ? JSONHelper.getJsonObj(jsonStr) : null;
    }

    /**
     * This method appends the given attributes to the json data
     *
     * @param jsonData
     * @param attributesObject
     * @return resulting json String
     * @throws Exception
     */
    public static String appendAttributes(String jsonData, JsonObject attributesObject) throws Exception {
        String outPutstr = "";
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(jsonData, JsonObject.class);

            // Empty input, which Gson parses to null, starts from an empty object, so attributes
            // can still be added.
            jsonObject = (null == jsonObject) ? new JsonObject() : jsonObject;
            if (null != attributesObject) {
                Type mapType = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, String> map = gson.fromJson(attributesObject, mapType);

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // Attributes are added as string properties and replace any existing key of
                    // the same name. For example, {"a":1} with {"b":"x"} gives {"a":1,"b":"x"}.
                    jsonObject.addProperty(entry.getKey(), entry.getValue());
                }
            }

            outPutstr = jsonObject.toString();

        } catch (JsonSyntaxException e) {
            LOGGER.error("ECRuntimeUtil:appendAttributes:JsonSyntaxException - Unable to append to Json", e);
            throw e;
        }

        return outPutstr;
    }

    /**
     * This method will create ECEntityInfo Object from json data
     *
     * @param jsonMap
     * @return ECEntityInfo object
     */
    public static ECEntityInfo getEntity(Map jsonMap) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered in the getEntity()");
        }
        ECEntityInfo entityInfo = null;
        try {
            Gson gson = new Gson();
            // The raw map goes to a JSON tree and then to text, and that text is bound to
            // ECEntityInfo. A binding failure is logged and null is returned.
            JsonObject jsonObject = gson.toJsonTree(jsonMap).getAsJsonObject();

            if (null != jsonObject) {
                entityInfo = gson.fromJson(jsonObject.toString(), ECEntityInfo.class);
            }
        } catch (JsonSyntaxException e) {
            LOGGER.error("ECRuntimeUtil:ECEntityInfo:Unable to create ECEntityInfo", e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exited from getEntity()");
        }
        return entityInfo;
    }

    /**
     * This method will give file name on which data will stored.
     *
     * @param eSite
     * @return trackerFileName
     */
    public static String getTrackerFileName(EndUserSite eSite) {
        String locale = StringUtils.EMPTY;
        // A master site always gets an empty locale part, and so does a non-master site with no
        // locale.
        if (!eSite.isMasterSite()) {
            locale = (StringUtils.isEmpty(eSite.getLocale())) ? "" : eSite.getLocale();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Locale name :" + locale);
        }
        String branch = eSite.getBranch();
        // Only the last segment of the branch is kept. For example, branch "main/site1" with
        // locale "en_US" gives "site1ectracking_en_US.trackermap", and a master site gives
        // "site1ectracking_.trackermap". A branch with no "/" is kept whole, because lastIndexOf
        // returns -1 and the substring starts at 0.
        String trackerFileName = branch.substring(branch.lastIndexOf("/") + 1) + "ectracking_" + locale + ".trackermap";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Tracker File Name :" + trackerFileName);

        }
        return trackerFileName;
    }

    /**
     * This method will give entity id.
     *
     * @param ecCacheDataMap
     * @param relPath
     * @return entityId null if no entity found or return entity id
     */
    public static String getEntityID(Map<String, String> ecCacheDataMap, String relPath) {

        String entityId = "";

        try {
            if (StringUtils.isNotBlank(relPath)) {
                // Backslashes become forward slashes before decoding, so "a%20b\c.page" turns into
                // the key "a b/c.page".
                relPath = relPath.replace("\\", "/");
            }

            String decodedRelPath = URLDecoder.decode(relPath, Charset.defaultCharset().name());

            if (null != ecCacheDataMap) {
                // The lookup must match the decoded path exactly. A path not in the map gives
                // null, and a null map leaves "".
                entityId = ecCacheDataMap.get(decodedRelPath);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("relative path is:" + decodedRelPath);
                LOGGER.debug("entity id is:" + entityId);
            }

        } catch (Exception e) {
            // Any failure here, decoding included, is only logged, and the current entityId value
            // is returned.
            LOGGER.error("URL decoding failed for the Relative path", e);
        }
        return entityId;
    }

    private static class JSONHelper {

        /**
         * Each id triggers a fresh parse of the same text through getJsonElement. Ids without a
         * top-level entry are left out of the map, so the map itself is never null.
         */
        private static Map<String, ECEntityInfo> getEntitysMap(String jsonData, List<String> eIdList) throws Exception {
            Gson gson = new Gson();

            Map<String, ECEntityInfo> entityMap = new HashMap<String, ECEntityInfo>();

            for (String eId : eIdList) {
                JsonElement jsonElements = getJsonElement(jsonData, eId);
                if (null != jsonElements) {
                    entityMap.put(eId, gson.fromJson(jsonElements.toString(), ECEntityInfo.class));
                }
            }

            return entityMap;
        }

        private static JsonElement getJsonElement(String jsonData, String id) throws Exception {
            JsonElement jsonElements = null;

            try {
                Gson gson = new Gson();

                JsonObject jsonObject = gson.fromJson(jsonData, JsonObject.class);

                // Empty input parses to null, and that case also gives null instead of failing.
                jsonElements = (jsonObject != null) ? jsonObject.get(id) : null;
            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :getJsonElement:JsonSyntaxException", e);
                throw e;
            }

            return jsonElements;
        }

        private static JsonObject getJsonObj(String jsonData) throws Exception {
            JsonObject jsonObject = null;

            try {
                Gson gson = new Gson();

                // May return null for empty input. Malformed text is logged and rethrown to the
                // caller.
                jsonObject = gson.fromJson(jsonData, JsonObject.class);

            } catch (JsonSyntaxException e) {
                LOGGER.error("JSONHelper :getJsonObj:JsonSyntaxException", e);
                throw e;
            }

            return jsonObject;
        }
    }

}
