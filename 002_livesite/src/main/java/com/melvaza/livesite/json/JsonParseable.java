package com.melvaza.livesite.json;

import org.json.JSONException;

/**
 * A JsonParseable is an object that can be initialized from a json representation.
 *
 */
public interface JsonParseable {

    /**
     * Initializes this object from a string representation in JSON format. This method can also
     * optionally perform additional processing on newly initialized properties.
     *
     * @param json a string representation of this object that was emitted in the JSON format
     * @throws org.json.JSONException indicates an error handling the contents of the json string
     */
    public void fromJson(String json) throws JSONException;

}
