package com.melvaza.livesite.json;

public interface FromJsonHelper {

    /**
     * Invoked by {@link JsonUtils} to get an Object from a JSONObject, JSONArray, or String value.
     *
     * @param jsonData is a {@link JSONObject} in string form, {@link JSONArray} or {@link JSONArray} in string form
     * @param state is a snapshot of the current json de-marshalling state
     * @return an initialized Object from the string
     */
    public Object fromJson(Object jsonData, JsonState state);

}
