/*
 * Collection helper that builds a Set of getType() elements from a JSON array. Elements that are
 * equal collapse into one entry.
 */
package com.melvaza.livesite.json;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.set.TypedSet;
import org.json.JSONArray;

public class JsonSetHelper extends BaseCollectionHelper {

	public JsonSetHelper() {
		super();
		// This replaces the ArrayList default from BaseCollectionHelper, which would fail the cast
		// to Set.
		mCollectionClass = HashSet.class;
	}

	public JsonSetHelper(Class type) {
		super(type);
		mCollectionClass = HashSet.class;
	}

	public JsonSetHelper(Class setClass, Class type) {
		super(setClass, type);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return a {@link Set}
	 */
	public Collection fromJson(JSONArray jsonArray, JsonState state) {
		try {
			return fromJson(TypedSet.decorate((Set) mCollectionClass
					.newInstance(), getType()), jsonArray, state);
		} catch (JsonException je) {
			throw je;
		} catch (Exception e) {
			throw new JsonException(e, state);
		}
	}

}
