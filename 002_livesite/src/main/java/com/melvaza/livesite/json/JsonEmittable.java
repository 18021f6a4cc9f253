package com.melvaza.livesite.json;

import org.json.JSONException;

/**
 * A JsonEmittable is an object that can be written in JSON format.
 *
 */
public interface JsonEmittable {

	/**
	 * Writes this object to its string representation in JSON format.
	 *
	 * @return this object in json format
	 * @throws org.json.JSONException
	 *             indicates an error handling json
	 */
	public String toJson() throws JSONException;
}
