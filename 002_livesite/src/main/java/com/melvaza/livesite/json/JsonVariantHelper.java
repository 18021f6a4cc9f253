package com.melvaza.livesite.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Class JsonVariantHelper. This class can be used as a helper to handle
 * data objects that could either be a Collection, a Map, a bean or anything
 * else.
 */
public class JsonVariantHelper implements FromJsonHelper {

    /** The key helpers. */
    protected Map<String, Class> mKeyHelpers;

    /**
     * Instantiates a new variant helper.
     */
    public JsonVariantHelper() {
        // Starts with no key mappings, so every JSON object becomes a HashMap.
        mKeyHelpers = new HashMap<String, Class>();
    }

    /**
     * Instantiates a new variant helper.
     * 
     * @param keyHelpers
     *        the keyed helpers
     */
    public JsonVariantHelper(Map<String, Class> keyHelpers) {
        // The given map is kept by reference; addHeyHelper writes into it.
        mKeyHelpers = keyHelpers;
    }

    /**
     * From json.
     * 
     * @param jsonValue 
     *          the json value
     * @param state 
     *          the state
     * @return the object that makes the most sense for the given passed json.
     * @see com.melvaza.livesite.json.FromJsonHelper#fromJson(java.lang.Object, com.melvaza.livesite.json.JsonState)
     */
    public Object fromJson(Object jsonValue, JsonState state) {
        try {
            if (jsonValue == null)
                return null;
            else if (jsonValue instanceof JSONObject) {
                // The class comes from the dotted path of the current property, and unmapped paths
                // get a HashMap. The mapped class needs a no-arg constructor.
                Class bean = mKeyHelpers
                        .get(state.getDotProperty());
                if (bean == null)
                    bean = HashMap.class;
                Object o = bean.newInstance();
                JsonUtils.fromJson((JSONObject) jsonValue, o, state);
                return o;
            } else if (jsonValue instanceof JSONArray) {
                // Arrays always become an ArrayList.
                List bean = new ArrayList();
                JsonUtils.fromJson((JSONArray) jsonValue, bean, state);
                return bean;
            } else if (jsonValue instanceof String) {
                // Strings are read as embedded JSON text. Blank text or the null literal yields
                // null, nested objects and arrays go through the same rules, and scalars are
                // returned as parsed, e.g. "42" gives an Integer.
                String jsonText = ((String) jsonValue).trim();
                if (jsonText.length() == 0)
                    return null;
                Object value = new JSONTokener(jsonText).nextValue();
                if (value instanceof JSONObject || value instanceof JSONArray)
                    return fromJson(value, state);
                else if (!JSONObject.NULL.equals(value))
                    return value;
                else
                    return null;
            } else if (jsonValue instanceof Number || jsonValue instanceof Boolean)
                return jsonValue;
            else
                throw new JsonException("Unable to handle jsonValue of: '"
                        + jsonValue + "'", state);
        } catch (JsonException je) {
            // Other unsupported types reach the throw above. An error from deeper is
            // rethrown unchanged.
            throw je;
        } catch (Exception e) {
            throw new JsonException("Error handling json: '" + jsonValue
                    + "'", e, state);
        }
    }

    /**
     * Add key helper.
     * 
     * @param key 
     *      the key
     * @param objectType 
     *      the object type that any object represented by the json with the
     *      given value that resolves back to the given key
     */
    public void addHeyHelper(String key, Class objectType) {
        mKeyHelpers.put(key, objectType);
    }
}
