package com.melvaza.livesite.web.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Generic map bean.
 *
 * @see StringKeyMap as well.
 *
 */
public class MapBean implements Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;
  
    /**
     * Encapsulated map.
     */
    protected StringKeyMap mMap;  // note: never a null
    
    /**
     * Comparator (optional).
     */
    protected Comparator mComparator = null;
    
    
    /**
     * Constructor.
     */
    public MapBean() {
        mMap = new StringKeyMap();  
    }
    
    /**
     * Constructor.
     * @param map Map.
     */
    public MapBean(Map map) {
        // A StringKeyMap is shared as is; any other map is copied with keys turned into strings,
        // so later changes to that map are not seen here.
        mMap = StringKeyMap.wrap(map);
    }

    /**
     * Get the map.
     * @return The map.
     */
    public Map getMap() {
        // Returns the live internal map, not a copy.
        return mMap;
    }

    /**
     * Set the map.
     * @param map The map.
     */
    public void setMap(Map map) {
        // A null map fails inside wrap with NullPointerException, which keeps mMap non-null.
        mMap = StringKeyMap.wrap(map);
    }
    
    /**
     * Get the entry set.
     * @return The entry set.
     */
    public Set getEntrySet() {
        return mMap.entrySet();
    }
    
    /**
     * Get the value of the specified key.
     * @param key Key.
     * @return The value.
     */
    public Object getValue(String key) {
        // Stored keys are strings, so a map built with Integer 1 as a key is found here under "1".
        return mMap.get(key);
    }
    
    /**
     * Check if the internal map is empty
     * @return Boolean.
     */
    public boolean isEmpty(){
    	return mMap.isEmpty();
    }

    /**
     * Get the key set.
     * @return The key set.
     */
    public Set getKeySet() {
        return mMap.keySet();
    }

    /**
     * Set the value of the specified key.
     * @param key Key.
     * @param value Value.
     */
    public void setValue(String key, Object value) {
        mMap.put(key, value);
    }
    
    /**
     * Get the map size.
     * @return Size.
     */
    public int getSize() {
        return mMap.size();
    }
    
    /**
     * Get the values.
     * @return Values.
     */
    public Collection getValues() {
        return mMap.values();
    }

    /**
     * Get the sorted values (natural order unless a comparator is set).
     *
     * @return Values (sorted).
     */
    public List getSortedValues() {
        // Sorting a copy leaves the map's own values view untouched.
        List values = new ArrayList(mMap.values());
        if (mComparator == null) {
            // With no comparator, every value must be Comparable to the others; mixed types or a
            // null value make the sort throw.
            Collections.sort(values);
        } else {
            Collections.sort(values, mComparator);
        }
        return values;
    }

    /**
     * Get the comparator used to sort values (note: optional).
     * 
     * @return The comparator.
     */
    public Comparator getComparator() {
        return mComparator;
    }
    
    /**
     * Set the comparator used to sort values.
     * @param comparator The comparator.
     */
    public void setComparator(Comparator comparator) {
        mComparator = comparator;
    }
    
    /**
     * To string override.
     * @return String.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("mMap", mMap) 
            .toString();
    }
}
