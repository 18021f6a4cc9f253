/*
 * Turns a parsed JSON object into a new instance of the helper's bean class. It hands the object's
 * JSON text and that instance to JsonUtils.fromJson, using this helper's JsonConfig.
 */
package com.melvaza.livesite.json;

import org.json.JSONObject;

public class JsonBeanHelper extends ClassTypeBean implements FromJsonHelper {

    protected JsonConfig mConfig;

    /**
     * With an empty JsonConfig, no allow, deny or per-property helper rules apply.
     */
    public JsonBeanHelper(Class type) {
        super(type);
        mConfig = new JsonConfig();
    }

    public JsonBeanHelper(Class type, JsonConfig config) {
        super(type);
        mConfig = config;
    }

    /**
     * @param jsonData is a {@link JSONObject}
     * @return an initialized Object, see {@link #getType()}
     */
    public Object fromJson(Object jsonData, JsonState state) {
        if (jsonData instanceof JSONObject) {
            try {
                String json = ((JSONObject) jsonData).toString();
                // Class.newInstance needs an accessible no-argument constructor. If it fails, the
                // error is wrapped below with the current state.
                Object obj = getType().newInstance();
                JsonUtils.fromJson(json, obj, mConfig);
                return obj;
            } catch (JsonException je) {
                throw je;
            } catch (Exception e) {
                throw new JsonException("Error handling json: '" + jsonData + "'", e, state);
            }
        } else {
            // Unlike the map and collection helpers, this helper rejects JSON text given as a
            // String.
            String msg = "must be jsonObject ["
                    + (null != jsonData ? jsonData.getClass().getName() : "null") + "].";
            throw new JsonException(msg, state);
        }
    }
}
