package com.melvaza.livesite.json;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Utility for converting objects to and fro json
 */
public final class JsonUtils {

    /** logger */
    protected static final Log LOGGER = LogFactory.getLog(JsonUtils.class);

    /** private constructor */
    private JsonUtils() {
        // hide ctor
    }

    /**
     * Pretty print json.
     * 
     * @param jsonText 
     *          the json text
     * @return the pretty printed json text
     */
    public static String prettyPrint(String jsonText) {
        // Two spaces is the default indent.
        return prettyPrint(jsonText, 2);
    }

    /**
     * Pretty print.
     * 
     * @param jsonText 
     *          the json text to format
     * @param indentFactor 
     *          number of spaces to indent
     * @return and returns indented json text
     */
    public static String prettyPrint(String jsonText, int indentFactor) {
        try {
            // The text must be a JSON object; array or scalar text fails to parse here.
            JSONObject jsonObj = new JSONObject(jsonText);
            return jsonObj.toString(indentFactor);
        } catch (JSONException e) {
            // Callers get the unchecked JsonException instead of the checked parser exception.
            throw new JsonException(e);
        }
    }

    /**
     * To json.
     * 
     * @param bean
     *          the object to serialize to json
     * @return a stringified version of the object in json
     */
    public static String toJson(Object bean) {
        // Bare values are returned here because JSONStringer only accepts values inside an array
        // or object. Everything else goes through the writer.
        String prim = toPrimitive(bean);
        if (prim != null)
            return prim;
        return toJson(bean, new JsonConfig());
    }

    /**
     * To json.
     * 
     * @param bean 
     *          the bean to serialize to json
     * @param config 
     *          the config
     * @return the json text representing the bean
     */
    public static String toJson(Object bean, JsonConfig config) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("object:[" + bean.getClass().getName() + "]");
            LOGGER.debug("config:[" + config + "]");
        }
        JSONStringer writer = new JSONStringer();
        // The state is created once per call and shared by the whole recursion. It tracks the
        // property path used for skip rules and error reports.
        toJson(writer, bean, new JsonState(config));
        return writer.toString();
    }

    /**
     * Helper to return a primitive type if the bean is a primative, null
     * otherwise.
     * 
     * @param bean
     *          the bean
     * @return json text or null if not primitive
     */
    protected static String toPrimitive(Object bean) {
        // A null bean becomes the JSON literal null.
        if (bean == null)
            return JSONObject.NULL.toString();
        if (bean instanceof Number) {
            try {
                // numberToString rejects NaN and infinite values; that failure becomes an
                // IllegalArgumentException.
                return JSONObject.numberToString((Number) bean);
            } catch (JSONException e) {
                throw new IllegalArgumentException(
                        "Unable to convert Number of type "
                                + bean.getClass().getName() + ": "
                                + bean.toString(), e);
            }
        } else if (bean instanceof Boolean)
            return bean.toString();
        else if (bean instanceof String)
            return JSONObject.quote((String) bean);
        else if (bean.getClass().isEnum())
            return JSONObject.quote(bean.toString());
        // Null here means "not a bare value", which is distinct from the "null" text returned for
        // a null bean.
        return null;
    }

    /**
     * To json.
     * 
     * @param writer
     *          the writer to append the json to
     * @param object 
     *          the object to convert to json
     * @param state
     *          the state
     */
    protected static void toJson(JSONStringer writer, Object object,
            JsonState state) {
        try {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(state.getCurrentProperty());

            // These checks must come before the Collection, Map and bean branches. The null test
            // must also come first so getClass is never reached on null.
            if (object == null || object instanceof Number
                    || object instanceof Boolean || object instanceof String
                    || object.getClass().isEnum()) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("primative type:[" + object + "]");
                // primative type
                writer.value(object);
            } else if (object instanceof Document) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("xml type:[\n"
                            + Dom4jUtils.toString((Document) object) + "\n]");
                // A dom4j Document is written as one JSON string holding its XML text, not as
                // nested JSON.
                writer.value(Dom4jUtils.toString((Document) object, false, true));
            } else if (object instanceof Collection) {
                writer.array();
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("is collection");
                // Elements push no property of their own, so skip rules and helpers see the
                // enclosing property's path.
                for (Iterator iter = ((Collection) object).iterator(); iter
                        .hasNext();) {
                    toJson(writer, iter.next(), state);
                }
                writer.endArray();
            } else if (object.getClass().isArray()) {
                writer.array();
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("is array");
                // Array.get boxes elements, so primitive arrays work as well.
                for (int i = 0; i < Array.getLength(object); i++) {
                    toJson(writer, Array.get(object, i), state);
                }
                writer.endArray();
            } else if (object instanceof Map) {
                Map map = (Map) object;
                writer.object();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("is map");
                }
                for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                    // Map keys must be Strings; any other key type fails the cast and is reported
                    // as a JsonException with the current path.
                    String property = (String) iter.next();
                    // The push before the skip check and the pop after either branch keep the path
                    // balanced for the next key.
                    state.pushProperty(property);
                    if (!state.skipProperty()) {
                        writer.key(property);
                        toJson(writer, map.get(property), state);
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("skipping:[" + property + "]");
                        }
                    }
                    state.popProperty();
                }
                writer.endObject();
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("is object:[" + object.getClass().getName()
                            + "]");
                }
                // use all readable property names
                Set beanProperties = getReadablePropertyNames(object);
                // A bean with no readable properties is written as an empty object.
                if (!beanProperties.isEmpty()) {
                    writer.object();
                    // Key order follows the HashSet and is unspecified.
                    for (Iterator iter = beanProperties.iterator(); iter
                            .hasNext();) {
                        String property = (String) iter.next();
                        state.pushProperty(property);
                        if (!state.skipProperty()) {
                            writer.key(property);
                            Object simpleProperty = PropertyUtils
                                    .getSimpleProperty(object, property);
                            toJson(writer, simpleProperty, state);
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("skipping:[" + property + "]");
                            }
                        }
                        state.popProperty();
                    }
                    writer.endObject();
                } else {
                    writer.object();
                    writer.endObject();
                }
            }
        } catch (JsonException je) {
            // An error from a deeper level is rethrown unchanged so it is not wrapped a second
            // time.
            throw je;
        } catch (Exception e) {
            throw new JsonException(e, state);
        }
    }

    /**
     * From json.
     * 
     * @param jsonText 
     *          the json text
     * @param bean 
     *          the bean
     */
    public static void fromJson(String jsonText, Object bean) {
        // Uses a default config.
        fromJson(jsonText, bean, new JsonConfig());
    }

    /**
     * From json.
     * 
     * @param jsonText 
     *          the json text to set values into the specified bean
     * @param bean 
     *          the bean to set properties on using the given json
     * @param config 
     *          the config
     */
    public static void fromJson(String jsonText, Object bean, JsonConfig config) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("json:[" + jsonText + "]");
            LOGGER.debug("object:[" + bean.getClass().getName() + "]");
            LOGGER.debug("config:[" + config + "]");
        }
        JsonState state = new JsonState(config, jsonText);
        try {
            // The target type selects the parse. Arrays and Collections need JSON array text, and
            // anything else needs object text. A target array must already be at least as long as
            // the JSON array.
            if (bean.getClass().isArray() || bean instanceof Collection) {
                fromJson(new JSONArray(jsonText), bean, state);
            } else {
                fromJson(new JSONObject(jsonText), bean, state);
            }
        } catch (JsonException je) {
            throw je;
        } catch (Exception e) {
            throw new JsonException(e, state);
        }
    }

    /**
     * From json.
     * 
     * @param jsonText 
     *            the json text to transform into a bean
     * @param config 
     *            the config that must have a helper for the root element of the
     *            json text
     * @return an object for the root helper using the passed json text
     */
    public static Object fromJson(String jsonText, JsonConfig config) {
        JsonState state = new JsonState(config, jsonText);
        // The root helper receives the raw text unparsed and must implement FromJsonHelper.
        Object helper = config.getRootHelper();
        if (helper instanceof FromJsonHelper)
            return ((FromJsonHelper) helper).fromJson(jsonText, state);
        else
            throw new JsonException(
                    "Calls to JsonUtils.fromJson(String, JsonConfig) require a root helper in the passed JsonConfig.");
    }

    /**
     * From json.
     * 
     * @param jsonObject
     *          the json object
     * @param bean
     *          the bean to set the parsed json values into
     * @param state
     *          the state
     */
    protected static void fromJson(JSONObject jsonObject, Object bean,
            JsonState state) {

        try {
            for (Iterator iter = jsonObject.keys(); iter.hasNext();) {
                String property = (String) iter.next();
                state.pushProperty(property);
                if (!state.skipProperty()) {
                    // assign the JSONObject using the property
                    Object jsonValue = jsonObject.isNull(property) ? null
                            : jsonObject.get(property);

                    // A Map takes every key not skipped. Values are converted without a type hint,
                    // so nested objects become HashMaps and arrays become ArrayLists.
                    if (bean instanceof Map)
                        ((Map) bean).put(property,
                                getFromJsonValue(jsonValue, null, state));

                    else if (PropertyUtils.isWriteable(bean, property)) {
                        // The declared property type drives the conversion of nested objects,
                        // arrays, enums, Documents and Strings.
                        Class valueClass = PropertyUtils.getPropertyType(bean,
                                property);
                        // pass the jsonValue and the property type
                        PropertyUtils.setSimpleProperty(bean, property,
                                getFromJsonValue(jsonValue, valueClass, state));
                    } else if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("skipping " + property);
                    }
                }
                state.popProperty();
            }

        } catch (JsonException je) {
            throw je;
        } catch (Exception e) {
            throw new JsonException(e, state);
        }

    }

    /**
     * From json.
     * 
     * @param jsonArray
     *          the json array with values to set into the given collection
     * @param vector
     *          the vector of the collection to bind the values to
     * @param state
     *          the state
     */
    protected static void fromJson(JSONArray jsonArray, Object vector,
            JsonState state) {
        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // A JSON null becomes Java null. Array.set rejects null for a primitive component
                // type.
                Object jsonValue = jsonArray.isNull(i) ? null : jsonArray.get(i);
                // Collections are appended to, while arrays are filled by index. Array slots
                // beyond the JSON length stay unchanged.
                if (vector instanceof Collection)
                    ((Collection) vector).add(getFromJsonValue(jsonValue, null,
                            state));
                else {
                    Class valueClass = vector.getClass().getComponentType();
                    Array.set(vector, i,
                            getFromJsonValue(jsonValue, valueClass, state));
                }
            }
        } catch (JsonException je) {
            throw je;
        } catch (Exception e) {
            throw new JsonException(e, state);
        }
    }

    /**
     * From json value.
     * 
     * @param jsonValue
     *          the json value to convert to an instance
     * @param valueClass 
     *          the expected class of the value represented by the json object
     * @param state
     *          the state
     * @return the instance that the json array or object represents
     */
    protected static Object getFromJsonValue(Object jsonValue,
            Class valueClass, JsonState state) {
        if (null == jsonValue)
            return null;
        // A helper registered for the current path takes over all conversion, including scalars.
        // Only null bypasses it.
        Object helper = state.getPropertyHelper();
        if (helper instanceof FromJsonHelper) {
            return ((FromJsonHelper) helper).fromJson(jsonValue, state);
        } else if (jsonValue instanceof JSONObject) {
            JSONObject jsonObjVal = (JSONObject) jsonValue;
            // Without a type, or for any Map-typed target, a HashMap is built.
            if (valueClass == null || Map.class.isAssignableFrom(valueClass)) {
                Map map = new HashMap();
                fromJson(jsonObjVal, map, state);
                return map;
            } else {
                try {
                    // The target class needs an accessible no-arg constructor; interfaces and
                    // abstract types fail here.
                    Object bean = valueClass.newInstance();
                    fromJson(jsonObjVal, bean, state);
                    return bean;
                } catch (JsonException je) {
                    throw je;
                } catch (Exception e) {
                    throw new JsonException(e, state);
                }
            }
        } else if (jsonValue instanceof JSONArray) {
            JSONArray jsonArrVal = (JSONArray) jsonValue;
            if (valueClass == null
                    || Collection.class.isAssignableFrom(valueClass)) {
                // Any Collection-typed or untyped target receives an ArrayList.
                Collection collection = new ArrayList();
                fromJson(jsonArrVal, collection, state);
                return collection;
            } else if (valueClass.isArray()) {
                Object array = Array.newInstance(
                        valueClass.getComponentType(),
                        jsonArrVal.length());
                fromJson(jsonArrVal, array, state);
                return array;
            } else
                return jsonArrVal.toString();
        } else if (valueClass != null) {
            // handle special cases
            if (jsonValue instanceof String) {
                String jsonStringVal = (String) jsonValue;
                if (Document.class.isAssignableFrom(valueClass)) {
                    // XML text in a string is parsed into a Document, mirroring how toJson writes
                    // Documents.
                    return Dom4jUtils.newDocument(jsonStringVal);
                } else if (valueClass.isEnum()) {
                    // The string must exactly match the constant name. toPrimitive writes
                    // toString(), so a round trip needs toString to return the name.
                    return Enum.valueOf(valueClass, (String) jsonValue);
                }
            }
            
            if (String.class.isAssignableFrom(valueClass) && jsonValue != null) {
                // Scalars bound to a String property become their text, e.g. 42 becomes "42".
                return String.valueOf(jsonValue);
            }
        }
        // Otherwise the parsed value (Integer, Double, Boolean, String) is passed through
        // unconverted. The setter must accept that type.
        return jsonValue;
    }

    /**
     * Concat objects.
     * 
     * @param first
     *          the first json object
     * @param second
     *          the json object whose keys are added after the first's; a key in both takes
     *          this one's value
     * @return a new json object with the keys of both
     */
    public static JSONObject concatObjects(JSONObject first, JSONObject second) {
        JSONObject result = new JSONObject();
        try {
            for (JSONObject source : new JSONObject[] { first, second }) {
                for (Iterator iter = source.keys(); iter.hasNext();) {
                    String key = (String) iter.next();
                    result.put(key, source.get(key));
                }
            }
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        return result;
    }

    /**
     * Gets the readable properties in an object.
     * 
     * @param bean
     *          the bean
     * 
     * @return the readable property names
     */
    protected static Set getReadablePropertyNames(Object bean) {
        Set names = new HashSet();
        // Descriptors come from getters and setters, so a name can be present with no getter.
        PropertyDescriptor[] props = PropertyUtils.getPropertyDescriptors(bean);
        for (int i = 0; i < props.length; i++) {
            PropertyDescriptor property = props[i];
            String name = property.getName();
            // special case, don't want 'class' getting into
            // json
            if ("class".equals(name))
                continue;
            // internal property when object is from hibernate
            if ("hibernateLazyInitializer".equals(name))
                continue;
            // This drops write-only properties, which getSimpleProperty could not read.
            if (PropertyUtils.isReadable(bean, name)) {
                names.add(props[i].getName());
            }
        }
        return names;
    }
}
