package com.melvaza.livesite.opendeploy.web.service;

import com.melvaza.opendeploy.web.service.common.CSKeyValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static utility class for creating {@link CSKeyValuePair} instances.
 * 
 */
public final class CSKeyValuePairUtils {
    
    /**
     * Protected constructor for utility class.
     *
     */
    protected CSKeyValuePairUtils() {}
    
    /**
     * Creates a {@code CSKeyValuePair} instance for given {@code key} and {@code value} strings.
     * 
     * <p>Backslashes in the value are escaped by doubling them; a null value becomes an empty string.
     * 
     * @param key
     * @param value
     * @return
     * @throws java.lang.IllegalArgumentException if the key contains an equals sign.
     */
    public static CSKeyValuePair create(String key, String value) {
        // Key and value are joined with '=', so an '=' in the key would make the split point
        // ambiguous. A null key throws NullPointerException here.
        if(key.indexOf("=") > -1) {
            throw new IllegalArgumentException("Invalid key: " + key + ", keys cannot contain the = (equals) sign.");
        }
        CSKeyValuePair pair = new CSKeyValuePair();
        // Example: key dir with value C:\tmp produces the pair dir=C:\\tmp.
        pair.setKeyValuePair(key + "=" + (value == null ? "" : value.replace("\\", "\\\\")));
        return pair;
    }
    
    /**
     * Converts given map into an array of {@code CSKeyValuePair} instances.
     * 
     * @param map
     * @return
     */
    public static CSKeyValuePair[] toArray(Map<String, Object> map) {
        List<CSKeyValuePair> keyValuePairs = new ArrayList<CSKeyValuePair>();
        for(Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Null values become empty strings and other values use toString(). Pairs follow the
            // map's iteration order. One key containing '=' aborts the whole conversion.
            keyValuePairs.add(create(entry.getKey(), (value == null ? "" : value.toString())));
        }
        return keyValuePairs.toArray(new CSKeyValuePair[0]);
    }
}
