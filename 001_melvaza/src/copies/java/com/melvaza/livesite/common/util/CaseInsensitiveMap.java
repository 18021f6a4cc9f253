package com.melvaza.livesite.common.util;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Case-insensitive, locale-dependant Map implementation, based on version of Map passed in on construction.
 * 
 * @param <V>
 *          the type of object used as a Map value.
 */
public class CaseInsensitiveMap<V> implements Map<String, V> {
	/**
	 * Map of to implement case insensitive version of.
	 */
	protected final Map<String, V> mMap;

	/**
	 * Locale to use when converting keys.
	 */
	protected final Locale mLocale;

	/**
	 * Creates new CaseInsensitiveMap instance, using specified Map object as basis.
	 * @param map
	 *          Map to implement a case-insensitive version of.
	 * @param locale
	 *          Locale to use when converting key values to lower cae.
	 */
	public CaseInsensitiveMap(final Map<String, V> map, final Locale locale) {
		// Keys are stored lowercased in mLocale. The given map is used directly, not copied, so
		// entries put straight into it with upper-case keys cannot be found through get.
		if (map == null) {
			throw new IllegalArgumentException("Wrapped map must not be null.");
		}

		if (locale == null) {
			throw new IllegalArgumentException("Locale must not be null.");
		}

		mMap = map;
		mLocale = locale;
	}

	/**
	 * Creates new CaseInsensitiveMap instance, using specified Map object as basis.
	 * @param map
	 *          Map to implement a case-insensitive version of.
	 */
	public CaseInsensitiveMap(final Map<String, V> map) {
		// The default locale is read once, at construction. Lowercasing depends on the locale
		// (Turkish 'I'), so keys stored under one locale may not be found under another.
		this(map, Locale.getDefault());
	}

	/**
	 * Creates new CaseInsensitiveMap instance, implemented using ConCurrentHashMap.
	 */
	public CaseInsensitiveMap() {
		// ConcurrentHashMap rejects null values, so put with a null value throws
		// NullPointerException.
		this(new ConcurrentHashMap<String, V>());
	}

	/**
	 * Returns wrapped delegate Map object.
	 * @return Wrapped delegate Map object.
	 */
	public Map<String, V> getWrappedMap() {
		return mMap;
	}

	// Implementation of Map interface.

	/**
	 * Removes all values and keys from this Map.
	 */
	public void clear() {
		mMap.clear();
	}

	/**
	 * Returns true if map contains specified key, irregardless of case.
	 * @param key
	 *          Case insensitive key to test for.
	 * @return True if key exists, ignoring case sensitivity.
	 * @throws ClassCastException
	 *           if key is not a String.
	 * @see java.util.Map#containsKey(Object)
	 */
	public boolean containsKey(final Object key) throws ClassCastException {
		// A null key throws NullPointerException and a key that is not a String throws
		// ClassCastException, instead of returning false.
		return mMap.containsKey(((String) key).toLowerCase(mLocale));
	}

	/**
	 * Returns true if value exists in this Map.
	 * @param value
	 *          to check for presence.
	 * @return True, if value exists in this Map, otherwise false.
	 * @see java.util.Map#containsValue(Object)
	 */
	public boolean containsValue(final Object value) {
		return mMap.containsValue(value);
	}

	/**
	 * Returns Set collection of Map.Entry elements in map.
	 * @return Set collection of Map.Entry elements in map.
	 * @see java.util.Map#entrySet()
	 */
	public Set<Map.Entry<String, V>> entrySet() {
		// Entries show keys in their stored lowercase form, not as they were put.
		return mMap.entrySet();
	}

	/**
	 * Returns true if given object is a Map and is equal to this Map.
	 * @param other
	 *          object to compare with.
	 * @return true if given object is a Map and is equal to this Map.
	 * @see java.util.Map#equals(Object)
	 */
	public boolean equals(final Object other) {
		// Compares stored entries, so a map keyed "Foo" does not equal one holding "foo".
		return (other instanceof Map) && mMap.equals(other);
	}

	/**
	 * Gets value using specified key, irregardless of its case.
	 * @param key
	 *          key to get value for.
	 * @return value for specified key, or null if no corresponding object exists.
	 * @throws ClassCastException
	 *           if key is not a String object.
	 */
	public V get(final Object key) throws ClassCastException {
		return mMap.get(((String) key).toLowerCase(mLocale));
	}

	/**
	 * Returns hashcode for wrapped Map.
	 * @return hashcode for wrapped Map.
	 * @see java.util.Map#hashCode()
	 */
	public int hashCode() {
		return mMap.hashCode();
	}

	/**
	 * Returns true if map is empty.
	 * @return true if map is empty.
	 * @see java.util.Map#isEmpty()
	 */
	public boolean isEmpty() {
		return mMap.isEmpty();
	}

	/**
	 * Returns Set collection of map keys.
	 * @return Set of strings, representing all keys in wrapped Map.
	 * @see java.util.Map#keySet()
	 */
	public Set<String> keySet() {
		return mMap.keySet();
	}

	/**
	 * Puts specified value into wrapped map's value set, with given key.
	 * @param key
	 *          to reference value 'value'.
	 * @param value
	 *          to place in Map.
	 * @return Copy of previous value before it was replaced.
	 * @see java.util.Map#put(Object, Object)
	 */
	public V put(final String key, final V value) {
		// put("Foo", v) and then put("FOO", w) replace the same entry; the second call returns v.
		return mMap.put(key.toLowerCase(mLocale), value);
	}

	/**
	 * Puts all objects from given Map into wrapped map.
	 * @param map
	 *          to copy from.
	 * @see java.util.Map#putAll(Map)
	 */
	public void putAll(final Map<? extends String, ? extends V> map) {
		for (Map.Entry<? extends String, ? extends V> entry : map.entrySet()) {
			// Source keys that differ only in case end up as one entry; the last in the source's
			// iteration order wins.
			mMap.put(entry.getKey().toLowerCase(mLocale), entry.getValue());
		}
	}

	/**
	 * Removes object with key 'key', if it exists, irregardless of case.
	 * @param key
	 *          case to remove.
	 * @return Previous value of object before its removal, or null if key didn't exist.
	 * @throws ClassCastException
	 *           if key is not a String.
	 * @see java.util.Map#remove(Object)
	 */
	public V remove(final Object key) throws ClassCastException {
		return mMap.remove(((String) key).toLowerCase(mLocale));
	}

	/**
	 * Returns size of wrapped map.
	 * @return size of wrapped map.
	 * @see java.util.Map#size()
	 */
	public int size() {
		return mMap.size();
	}

	/**
	 * Returns Collection of all values in this map.
	 * @return Collection of all values in this map.
	 * @see java.util.Map#values()
	 */
	public Collection<V> values() {
		return mMap.values();
	}

	/**
	 * Returns string representation of this map.
	 * @return string representation of this map.
	 */
	public String toString() {
		// Object.toString gives the class name and hash, followed by the wrapped map's contents.
		return super.toString() + mMap.toString();
	}
}
