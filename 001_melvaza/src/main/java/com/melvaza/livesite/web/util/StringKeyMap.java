package com.melvaza.livesite.web.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * String-keyed map (wraps/delegates to HashMap).
 *
 */
public class StringKeyMap implements Map, Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Factory-wrapper method that avoids redundant wrappers.
     * 
     * @param map Map.
     * @return A wrapped or the original StringKeyMap.
     */
    public static StringKeyMap wrap(Map map) {
        // Returns the same instance for a StringKeyMap, so changes through the result reach the
        // argument; other maps are copied once. A null map throws NullPointerException in putAll.
        StringKeyMap newMap;
        if (map instanceof StringKeyMap) {
            newMap = (StringKeyMap) map;
        } else {
            newMap = new StringKeyMap();
            newMap.putAll(map);
        }
        return newMap;
    }
    
    
    /**
     * Delegate.
     */
    protected Map mDelegate = new HashMap();

    /**
     * Convenience (keys are always strings).
     *
     * Null-safe since the Map contract permits null keys.
     *
     * @param key Key.
     * @return string Key.
     */
    protected String stringify(Object key) {
        // Keys are matched by their toString, so Integer 1 and "1" name the same entry and a put
        // under either replaces the other.
        return key == null ? null : key.toString();
    }

    /**
     * Clear.
     */
    @Override
    public void clear() {
        mDelegate.clear();
    }

    /**
     * Contains key (note: converted to string).
     * @param key Key.
     * @return contains key, boolean.
     */
    @Override
    public boolean containsKey(Object key) {
        return mDelegate.containsKey(stringify(key));
    }

    /**
     * Contains value.
     * @param value Value.
     * @return contains value, boolean.
     */
    @Override
    public boolean containsValue(Object value) {
        // Values are compared as given; only keys are converted.
        return mDelegate.containsValue(value);
    }

    /**
     * Entry set.
     * @return Entry set.
     */
    @Override
    public Set entrySet() {
        // Live views of the delegate: removing through them skips stringify, so keySet().remove(1)
        // does not remove "1".
        return mDelegate.entrySet();
    }

    /**
     * Equals.
     * @param o Object to compare with.
     * @return equal, boolean.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof StringKeyMap) {
            // True only for another StringKeyMap with equal contents; any other Map, even with the
            // same entries, gives false.
            return mDelegate.equals(((StringKeyMap)o).mDelegate);
        } else {
            return false;
        }
    }

    /**
     * Get.
     * @param key Key.
     * @return Get value of a specified key.
     */
    @Override
    public Object get(Object key) {
        return mDelegate.get(stringify(key));
    }

    /**
     * Hash code.
     * @return Hash code.
     */
    @Override
    public int hashCode() {
        return mDelegate.hashCode();
    }

    /**
     * Is empty.
     * @return Is empty, boolean.
     */
    @Override
    public boolean isEmpty() {
        return mDelegate.isEmpty();
    }

    /**
     * Key set.
     * @return The key set.
     */
    @Override
    public Set keySet() {
        return mDelegate.keySet();
    }

    /**
     * Put.
     * @param key Key.
     * @param value Value.
     * @return The previous value of the key.
     */
    @Override
    public Object put(Object key, Object value) {
        return mDelegate.put(stringify(key), value);
    }

    /**
     * Put all.
     *
     * Note: not the most efficient implementation because we need to stringify the key.
     *
     * @param map Map.
     */
    @Override
    public void putAll(Map map) {
        Object key;
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            key = it.next();
            // The source is read with its original key. When two source keys share a string form,
            // such as 1 and "1", the one iterated later wins.
            mDelegate.put(stringify(key), map.get(key));
        }
    }

    /**
     * Remove.
     * @param key Key.
     * @return Object.
     */
    @Override
    public Object remove(Object key) {
        return mDelegate.remove(stringify(key));
    }

    /**
     * Size.
     * @return Map size.
     */
    @Override
    public int size() {
        return mDelegate.size();
    }

    /**
     * Values.
     * @return Values.
     */
    @Override
    public Collection values() {
        return mDelegate.values();
    }

    /**
     * To string override.
     * @return To string override.
     */
    @Override
    public String toString() {
        return mDelegate.toString();
    }
}
