/*
 * Decides whether two JSON strings hold the same data. Each string is parsed through JsonUtils
 * with a JsonVariantHelper as root helper, then the resulting maps, lists and scalars are compared
 * recursively. Map key order is ignored but list order is not, and a key holding null counts the
 * same as a missing key. At every level, values must have the same runtime class before equals is
 * tried.
 */
package com.melvaza.livesite.json;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs a semantic comparison of two JSON Strings.
 *
 */
@SuppressWarnings("unchecked")
public final class JsonComparator {
    protected static final Log LOGGER =
        LogFactory.getLog(JsonComparator.class);

    /**
     * One instance is shared by every call, and the static block installs it as the default
     * config's root helper.
     */
    protected static final FromJsonHelper DEFAULT_HELPER = new JsonVariantHelper();
    protected static final JsonConfig DEFAULT_CONFIG = new JsonConfig();

    static {
        DEFAULT_CONFIG.helper(DEFAULT_HELPER);
    }

    private JsonComparator() {
    }

    public static boolean equals(String json1, String json2) {
        return equals(json1, DEFAULT_CONFIG, json2, DEFAULT_CONFIG);
    }

    public static boolean equals(String json1, JsonConfig config1, String json2,
        JsonConfig config2) {

        // This replaces the root helper of both configs passed in, so a caller's configs still
        // have JsonVariantHelper as root helper after this returns.
        config1.helper(DEFAULT_HELPER);
        config2.helper(DEFAULT_HELPER);

        Object json1Obj = JsonUtils.fromJson(json1, config1);
        Object json2Obj = JsonUtils.fromJson(json2, config2);

        // Different top-level classes, such as a map against a list, end the comparison at once.
        if (json1Obj.getClass() != json2Obj.getClass()) {
            return false;
        } else {
            if (json1Obj instanceof Map) {
                return equals((Map) json1Obj, (Map) json2Obj);
            } else if (json1Obj instanceof List) {
                return equals((List) json1Obj, (List) json2Obj);
            } else {
                return json1Obj.equals(json2Obj);
            }
        }
    }

    protected static boolean equals(Map<String, Object> json1, Map<String, Object> json2) {
        boolean match = true;

        for (Iterator<String> keys = json1.keySet().iterator(); keys.hasNext()
            && match;) {
            String key = keys.next();
            Object obj1 = json1.get(key);
            Object obj2 = json2.get(key);

            // A pair of nulls passes, and so does a key that is null in json1 and absent from
            // json2. Example: {"a":null} against {} matches, because json2.get returns null for
            // the missing key.
            if ((obj1 != null) || (obj2 != null)) {
                if ((obj1 == null) || (obj2 == null) || (obj1.getClass() != obj2.getClass())) {
                    match = false;
                } else if (obj1 instanceof Map) {
                    match = equals((Map) obj1, (Map) obj2);
                } else if (obj1 instanceof List) {
                    match = equals((List) obj1, (List) obj2);
                } else {
                    match = obj1.equals(obj2);
                }
            }

            // On a nested mismatch, each level logs its own key, so the debug output lists the
            // path from the innermost key outward.
            if (LOGGER.isDebugEnabled() && !match) {
                LOGGER.debug("Map key " + key);
            }
        }

        // This second pass catches keys that only json2 has, and they pass only when their value
        // is null. Example: {} against {"b":1} fails here on b.
        for (Iterator<String> keys = json2.keySet().iterator(); keys.hasNext()
            && match;) {
            String key = keys.next();
            match = json1.containsKey(key) || (json2.get(key) == null);

            if (LOGGER.isDebugEnabled() && !match) {
                LOGGER.debug("Map key " + key);
            }
        }

        return match;
    }

    protected static boolean equals(List<Object> json1,
        List<Object> json2) {
        boolean match = true;

        // Lists of unequal size never match. Otherwise elements are compared by index, so [1,2]
        // and [2,1] differ.
        if (json1.size() != json2.size()) {
            match = false;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("List size mismatch");
            }
        } else {
            for (int cnt = 0; (cnt < json1.size()) && match; cnt++) {
                Object obj1 = json1.get(cnt);
                Object obj2 = json2.get(cnt);

                if ((obj1 != null) || (obj2 != null)) {
                    if ((obj1 == null) || (obj2 == null) || (obj1.getClass() != obj2.getClass())) {
                        match = false;
                    } else if (obj1 instanceof Map) {
                        match = equals((Map) obj1, (Map) obj2);
                    } else if (obj1 instanceof List) {
                        match = equals((List) obj1, (List) obj2);
                    } else {
                        match = obj1.equals(obj2);
                    }
                }

                if (LOGGER.isDebugEnabled() && !match) {
                    LOGGER.debug("List index " + cnt);
                }
            }
        }

        return match;
    }
}
