/*
 * Turns a JSON array of label/value objects into a typed list holding only each element's value,
 * binding each element to a LabelValueBean through JsonUtils.getFromJsonValue.
 */
package com.melvaza.livesite.json;

import com.melvaza.livesite.common.web.LabelValueBean;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.list.TypedList;
import org.json.JSONArray;

/**
 * A collection of labelvaluebeans becomes a collection of strings
 */
public class LVBeantoStringListHelper extends JsonListHelper {

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.json.JsonListHelper#fromJson(org.json.JSONArray,
     *      com.melvaza.livesite.json.JsonState)
     */
    @Override
    public Collection fromJson(JSONArray jsonArray, JsonState state) {

        try {
            int len = jsonArray.length();
            // The inherited collection class must be a List with a no-argument constructor, and
            // TypedList rejects any added value that is not of getType().
            Collection list = TypedList.decorate((List) mCollectionClass
                    .newInstance(), getType());
            for (int i = 0; i < len; i++) {
                // Pushing "[]" lets property helpers and skip rules see the element path; it is
                // popped after each add.
                state.pushProperty("[]");
                Object jsonValue = jsonArray.get(i);
                LabelValueBean lvb = (LabelValueBean) JsonUtils
                        .getFromJsonValue(jsonValue, LabelValueBean.class, state);
                list.add(lvb.getValue());
                state.popProperty();
            }
            return list;
        } catch (Exception e) {
            // Every failure, a JsonException included, is wrapped, so the property path stays only
            // in the cause.
            throw new RuntimeException(e);
        }
    }

}
