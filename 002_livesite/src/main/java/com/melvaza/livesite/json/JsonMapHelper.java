/*
 * Builds a Map from a JSON object, or from JSON object text, and converts each value to getType()
 * through JsonUtils while JsonState tracks the property path. Keys are the JSON property names.
 * Properties that the config's allow and deny sets rule out are left out of the map. The map
 * class, HashMap by default, is created reflectively.
 */
package com.melvaza.livesite.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.TypedMap;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapHelper extends ClassTypeBean implements FromJsonHelper {

    protected Class mMapClass = HashMap.class;
    protected Class mKeyClass = String.class;

    public JsonMapHelper() {
        super();
    }

    public JsonMapHelper(Class type) {
        super(type);
    }

    public JsonMapHelper(Class mapClass, Class type) {
        super(type);
        mMapClass = mapClass;
    }

    /**
     * {@inheritDoc}
     *
     * @param jsonData is a {@link JSONObject} or a string of one
     */
    public Object fromJson(Object jsonData, JsonState state) {
        if (jsonData instanceof JSONObject) {
            return fromJson((JSONObject) jsonData, state);
        } else if (jsonData instanceof String) {
            try {
                return fromJson(new JSONObject((String) jsonData), state);
            } catch (JSONException e) {
                throw new JsonException(e, state);
            }
        } else {
            String msg = "JsonMapHelper.fromJson(Object, JsonState) was passed a data type "
                    + "it is unfamiliar with ["
                    + (null != jsonData ? jsonData.getClass().getName() : "null") + "].";
            throw new JsonException(msg, state);
        }
    }

    /**
     * @param jsonObject is a {@link JSONObject}
     * @param state is the current de-marshalling state
     * @return a {@link Map} initialized from the specified JSON
     */
    protected Map fromJson(JSONObject jsonObject, JsonState state) {
        try {
            // TypedMap rejects a put whose key is not a String or whose value is not of getType().
            // That error is wrapped below as a JsonException.
            Map map = TypedMap.decorate((Map) mMapClass.newInstance(), mKeyClass, getType());
            Iterator iter = jsonObject.keys();
            String property;
            Object jsonValue;
            while (iter.hasNext()) {
                property = (String) iter.next();
                // The push comes before the skip check because skipProperty and nested helpers
                // read the full dot path. The matching pop runs even for skipped properties.
                state.pushProperty(property);
                if (!state.skipProperty()) {
                    jsonValue = jsonObject.get(property);
                    map.put(property, JsonUtils.getFromJsonValue(jsonValue, mType, state));
                }
                state.popProperty();
            }
            return map;
        } catch (JsonException je) {
            throw je;
        } catch (Exception e) {
            // The state still holds the failing property's path, because its pop was never
            // reached.
            throw new JsonException(e, state);
        }
    }

}
