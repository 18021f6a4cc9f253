/*
 * Collection helper that builds a List of getType() elements from a JSON array. Element conversion
 * comes from BaseCollectionHelper, and TypedList rejects elements of any other class.
 */
package com.melvaza.livesite.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.list.TypedList;
import org.json.JSONArray;

public class JsonListHelper extends BaseCollectionHelper {

    public JsonListHelper() {
        super();
        mCollectionClass = ArrayList.class;
    }

    public JsonListHelper(Class type) {
        super(type);
        mCollectionClass = ArrayList.class;
    }

    /**
     * The list class given here must implement List and have a no-argument constructor. Otherwise
     * the cast or newInstance fails, and the failure is wrapped as a JsonException.
     */
    public JsonListHelper(Class listClass, Class type) {
        super(listClass, type);
    }

    /**
     * {@inheritDoc}
     *
     * @return a {@link List}
     */
    public Collection fromJson(JSONArray jsonArray, JsonState state) {
        try {
            return fromJson(TypedList
                    .decorate((List) mCollectionClass.newInstance(), getType()),
                    jsonArray, state);
        } catch (JsonException je) {
            throw je;
        } catch (Exception e) {
            throw new JsonException(e, state);
        }
    }

}
