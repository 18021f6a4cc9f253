package com.melvaza.livesite.json;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A FromJsonHelper delegate that needs to handle arrays and lists.
 *
 */
public abstract class BaseCollectionHelper extends ClassTypeBean implements FromJsonHelper {

    protected Class mCollectionClass = ArrayList.class;

    public BaseCollectionHelper() {
        super();
    }

    public BaseCollectionHelper(Class type) {
        super(type);
    }

    public BaseCollectionHelper(Class collectionClass, Class type) {
        super(type);
        mCollectionClass = collectionClass;
    }

    /**
     * {@inheritDoc}
     *
     * @param jsonData is {@link JSONArray} or String json containing an array
     */
    public Object fromJson(Object jsonData, JsonState state) {
        if (jsonData instanceof JSONArray) {
            return fromJson((JSONArray) jsonData, state);
        } else if (jsonData instanceof String) {
            try {
                return fromJson(new JSONArray((String) jsonData), state);
            } catch (JSONException e) {
                throw new JsonException(e, state);
            }
        } else {
            String msg = "JsonListHelper.fromJson(Object, JsonState) was passed a data type "
                    + "it is unfamiliar with [" + (null != jsonData ? jsonData.getClass().getName() : "null") + "].";
            throw new JsonException(msg, state);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param jsonArray
     * @param state
     * @return a {@link List} or {@link Set}
     */
    public abstract Collection fromJson(JSONArray jsonArray, JsonState state);

    /**
     * Utility method for use by concrete subclass implementations of {@link #fromJson(JSONArray, JsonState)}.
     *
     * @param collection for Object insertion
     * @param jsonArray
     * @param state
     * @return an initialized List with Object elements
     */
    protected Collection fromJson(Collection collection, JSONArray jsonArray, JsonState state) {
        try {
            Object jsonValue;
            for (int cnt = 0, len = jsonArray.length(); cnt < len; cnt++) {
                state.pushProperty("[]");
                jsonValue = jsonArray.get(cnt);
                collection.add(JsonUtils.getFromJsonValue(jsonValue, mType, state));
                state.popProperty();
            }
            return collection;
        } catch (JsonException je) {
            throw je;
        } catch (Exception e) {
            throw new JsonException(e, state);
        }
    }

}
