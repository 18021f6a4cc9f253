package com.melvaza.livesite.json.xml;

import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.json.JsonVariantHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles conversions between JSON, Java objects, and DOM4J XML documents.
 *
 * JSON as XML has a structure like:
 *
 *  <Object>
 *      <Prop Name="foo"><Value Type="Number">1</Value></Prop>
 *      <Prop Name="bar"><Array><Value Type="Number">2</Value><Value Type="Number">3</Value></Array></Prop>
 *      <Prop Name="baz"><Value Type="Number">4</Value></Prop>
 *  </Object>
 *
 * The specific XML elements can be customized via calls like JsonXmlConverter.setElementObject(String).
 */
public class JsonXmlConverter
{
    /**
     * Default element names.
     */
    public static final String ELEMENT_PROPERTY = "Prop";
    public static final String ELEMENT_VALUE = "Value";
    public static final String ATTR_NAME = "Name";
    public static final String ATTR_TYPE = "Type";
    public static final String TYPE_OBJECT = "Object";
    public static final String TYPE_ARRAY = "Array";
    public static final String TYPE_STRING = "String";
    public static final String TYPE_NUMBER = "Number";
    public static final String TYPE_BOOLEAN = "Boolean";
    public static final String TYPE_NULL = "Null";

    /**
     * Shared by every static conversion. The helper is set once in the static block below, before
     * any static or instance call can use it.
     */
    protected static final JsonConfig CONFIG = new JsonConfig();

    static
    {
        CONFIG.helper(new JsonVariantHelper());
    }

    protected String mElementObject = TYPE_OBJECT;
    protected String mElementArray = TYPE_ARRAY;
    protected String mElementProperty = ELEMENT_PROPERTY;
    protected String mElementString = ELEMENT_VALUE;
    protected String mElementNumber = ELEMENT_VALUE;
    protected String mElementBoolean = ELEMENT_VALUE;
    protected String mElementNull = TYPE_NULL;
    protected String mAttrName = ATTR_NAME;
    protected String mAttrType = ATTR_TYPE;

    /**
     * A null type value means that kind is written without a Type attribute and is recognized on
     * reading by element name alone. String, number and boolean all share the "Value" element, so
     * they keep non-null types to stay distinguishable.
     */
    protected String mTypeObject = null;
    protected String mTypeArray = null;
    protected String mTypeString = TYPE_STRING;
    protected String mTypeNumber = TYPE_NUMBER;
    protected String mTypeBoolean = TYPE_BOOLEAN;
    protected String mTypeNull = null;

    /**
     * Creates a new instance of a JsonXmlConverter.
     */
    public JsonXmlConverter()
    {

    }

    /**
     * Sets the element name used for JSON objects; defaults to "Object".
     */
    public void setElementObject(final String pElement)
    {
        mElementObject = pElement;
    }

    /**
     * Sets the element name used for JSON arrays; defaults to "Array".
     */
    public void setElementArray(final String pElement)
    {
        mElementArray = pElement;
    }

    /**
     * Sets the element name used for JSON properties; defaults to "Prop".
     */
    public void setElementProperty(final String pElement)
    {
        mElementProperty = pElement;
    }

    /**
     * Sets the element name used for string values; defaults to "Value".
     */
    public void setElementString(final String pElement)
    {
        mElementString = pElement;
    }

    /**
     * Sets the element name used for numeric values; defaults to "Value".
     */
    public void setElementNumber(final String pElement)
    {
        mElementNumber = pElement;
    }

    /**
     * Sets the element name used for boolean values; defaults to "Value".
     */
    public void setElementBoolean(final String pElement)
    {
        mElementBoolean = pElement;
    }

    /**
     * Sets the element name used for null values; defaults to "Null".
     */
    public void setElementNull(final String pElement)
    {
        mElementNull = pElement;
    }

    /**
     * Sets the attribute name used for property names; defaults to "Name".
     */
    public void setAttributeName(final String pAttr)
    {
        mAttrName = pAttr;
    }

    /**
     * Sets the attribute name used for types; defaults to "Type".
     */
    public void setAttributeType(final String pAttr)
    {
        mAttrType = pAttr;
    }

    /**
     * Sets the type value used for objects; defaults to null.
     */
    public void setTypeObject(final String pType)
    {
        mTypeObject = pType;
    }

    /**
     * Sets the type value used for arrays; defaults to null.
     */
    public void setTypeArray(final String pType)
    {
        mTypeArray = pType;
    }

    /**
     * Sets the type value used for strings; defaults to "String".
     */
    public void setTypeString(final String pType)
    {
        mTypeString = pType;
    }

    /**
     * Sets the type value used for numbers; defaults to "Number".
     */
    public void setTypeNumber(final String pType)
    {
        mTypeNumber = pType;
    }

    /**
     * Sets the type value used for booleans; defaults to "Boolean".
     */
    public void setTypeBoolean(final String pType)
    {
        mTypeBoolean = pType;
    }

    /**
     * Sets the type value used for nulls; defaults to null.
     */
    public void setTypeNull(final String pType)
    {
        mTypeNull = pType;
    }

    //---- Static methods ----//

    /**
     * Converts a source JSON string to a Java object.
     */
    public static Object javaFromJson(final String pJsonSrc)
    {
        return JsonUtils.fromJson(pJsonSrc, CONFIG);
    }

    /**
     * Converts a source Java type to a JSON string.
     */
    public static String jsonFromJava(final Object pJavaSrc)
    {
        if (pJavaSrc == null)
        {
            return JSONObject.NULL.toString();
        }

        if (pJavaSrc instanceof String)
        {
            return JSONObject.quote((String) pJavaSrc);
        }

        if (pJavaSrc instanceof Number)
        {
            try
            {
                // org.json rejects NaN and infinite values here with a JSONException, which is
                // rethrown as an IllegalArgumentException.
                return JSONObject.numberToString((Number) pJavaSrc);
            }
            catch (final JSONException pExc)
            {
                throw new IllegalArgumentException (
                    "Unable to convert Number of type " +
                    pJavaSrc.getClass().getName() + ": " +
                    pJavaSrc.toString(), pExc);
            }
        }

        if (pJavaSrc instanceof Boolean)
        {
            return pJavaSrc.toString();
        }

        // Only a Map or a List goes to JsonUtils. A Set or any other type falls through and
        // throws, although xmlFromJava accepts any Collection.
        if (pJavaSrc instanceof Map)
        {
            return JsonUtils.toJson(pJavaSrc, CONFIG);
        }

        if (pJavaSrc instanceof List)
        {
            return JsonUtils.toJson(pJavaSrc, CONFIG);
        }

        throw new IllegalArgumentException (
                "Unable to convert object of type " +
                pJavaSrc.getClass().getName() + ": " +
                pJavaSrc.toString());
    }

    /**
     * Converts a source object to an XML element in a DOM4J Document.
     */
    public Element xmlFromJava(final Object pJavaSrc)
    {
        if (pJavaSrc == null)
        {
            return createElement(mElementNull, mTypeNull, null);
        }

        if (pJavaSrc instanceof String)
        {
            return createElement(mElementString, mTypeString, (String) pJavaSrc);
        }

        if (pJavaSrc instanceof Number)
        {
            return createElement(mElementNumber, mTypeNumber,
                ((Number) pJavaSrc).toString());
        }

        if (pJavaSrc instanceof Boolean)
        {
            return createElement(mElementBoolean, mTypeBoolean,
                ((Boolean) pJavaSrc).toString());
        }

        // Must be checked before Map, because the Map branch passes its entries here one at a
        // time. The key is written with toString(), so a null key throws NullPointerException. The
        // property element never carries a Type attribute.
        if (pJavaSrc instanceof Map.Entry)
        {
            final Element elt = createElement(mElementProperty, null, null)
                .addAttribute(mAttrName,
                    ((Map.Entry) pJavaSrc).getKey().toString());

            elt.add(xmlFromJava(((Map.Entry) pJavaSrc).getValue()));
            return elt;
        }

        // Child order follows the map's iteration order. Pass the map through sortKeys first to
        // get a stable order.
        if (pJavaSrc instanceof Map)
        {
            final Element obj = createElement(mElementObject, mTypeObject, null);

            for (Iterator it = ((Map) pJavaSrc).entrySet().iterator() ; it.hasNext() ; )
            {
                obj.add(xmlFromJava(it.next()));
            }

            return obj;
        }

        if (pJavaSrc instanceof Collection)
        {
            final Element arr = createElement(mElementArray, mTypeArray, null);

            for (Iterator it = ((Collection) pJavaSrc).iterator() ; it.hasNext() ; )
            {
                arr.add(xmlFromJava(it.next()));
            }

            return arr;
        }

        throw new IllegalArgumentException (
            "Unable to convert object of type " +
            pJavaSrc.getClass().getName() + ": " +
            pJavaSrc.toString());
    }

    /**
     * Creates a new element with the given element name, type, and text.
     */
    protected Element createElement(final String pElement, final String pType, final String pText)
    {
        final Element elt = DocumentHelper.createElement(pElement);
        // A null type leaves the Type attribute off and null text leaves the element empty, so
        // with default settings null becomes <Null/>.
        if (pType != null)
        {
            elt.addAttribute(mAttrType, pType);
        }
        if (pText != null)
        {
            elt.setText(pText);
        }
        return elt;
    }

    /**
     * Converts an element from a DOM4J Document to a Java object.
     */
    public Object javaFromXml(final Element pXmlSrc)
    {
        //---- Try to determine type by the TYPE attribute ----//

        String type = pXmlSrc.attributeValue(mAttrType);

        // A Type attribute takes priority over the element name, and an unrecognized value throws
        // instead of falling back. A null type value never matches, since equals(null) is false.
        if (type != null)
        {
            if (type.equals(mTypeNull))
            {
                return null;
            }
            else if (type.equals(mTypeString))
            {
                return fromString(pXmlSrc);
            }
            else if (type.equals(mTypeBoolean))
            {
                return fromBoolean(pXmlSrc);
            }
            else if (type.equals(mTypeNumber))
            {
                return fromNumber(pXmlSrc);
            }
            else if (type.equals(mTypeArray))
            {
                return fromArray(pXmlSrc);
            }
            else if (type.equals(mTypeObject))
            {
                return fromObject(pXmlSrc);
            }

            throw new IllegalArgumentException (
                "Can't convert XML of " + mAttrType + "='" + type + "'");
        }

        //---- Try to determine type by the element name ----//

        type = pXmlSrc.getName();

        // Name matching applies only to kinds configured with a null type, so with defaults a
        // <Value> lacking a Type attribute throws. If several kinds share one element name, the
        // first matching branch in this order wins.
        if (type.equals(mElementObject) && mTypeObject == null)
        {
            return fromObject(pXmlSrc);
        }
        else if (type.equals(mElementArray) && mTypeArray == null)
        {
            return fromArray(pXmlSrc);
        }
        else if (type.equals(mElementString) && mTypeString == null)
        {
            return fromString(pXmlSrc);
        }
        else if (type.equals(mElementNumber) && mTypeNumber == null)
        {
            return fromNumber(pXmlSrc);
        }
        else if (type.equals(mElementBoolean) && mTypeBoolean == null)
        {
            return fromBoolean(pXmlSrc);
        }
        else if (type.equals(mElementNull) && mTypeNull == null)
        {
            return null;
        }

        //----

        throw new IllegalArgumentException (
            "Can't convert XML of <" + type + "/>");
    }

    /**
     * Converts an element to a String.
     */
    protected String fromString(final Element pElt)
    {
        return pElt.getText();
    }

    /**
     * Converts an element to a Boolean.
     */
    protected Boolean fromBoolean(final Element pElt)
    {
        // Any text other than "true" in any letter case yields false, and so does empty text.
        return Boolean.valueOf(pElt.getText());
    }

    /**
     * Converts an element to a Number, a Long if there are no
     * decimal points or exponents, otherwise a Double.
     */
    protected Number fromNumber(final Element pElt)
    {
        final String s = pElt.getText();

        // Empty text gives null, not zero.
        if ((s == null) || "".equals(s))
        {
            return null;
        }

        // "42" and "-7" become Long, while "4.2" and "1e3" become Double (1e3 gives 1000.0).
        // Integer text beyond the long range makes Long.valueOf throw NumberFormatException.
        if ((s.indexOf('.') == -1) && (s.indexOf('e') == -1) && (s.indexOf('E') == -1))
        {
            return Long.valueOf(s);
        }

        return Double.valueOf(s);
    }

    /**
     * Converts an element to an ArrayList. Each element of the
     * ArrayList is converted to its Java value before adding to
     * the List.
     */
    protected List fromArray(final Element pElt)
    {
        List list = new ArrayList(pElt.elements().size());

        // Every child element is converted, in document order.
        for (final Iterator it = pElt.elements().iterator() ; it.hasNext() ; )
        {
            list.add (
                javaFromXml((Element) it.next()));
        }

        return list;
    }

    /**
     * Converts an element to a HashMap. Each value of the
     * Map is converted to its Java value before adding to
     * the Map.
     */
    protected Map fromObject(final Element pElt)
    {
        Map map = new HashMap(pElt.elements().size());

        for (final Iterator it = pElt.elements().iterator() ; it.hasNext() ; )
        {
            final Element elt = (Element) it.next();

            // Each child is treated as a property. A missing Name attribute gives a null key, and
            // a later duplicate name overwrites an earlier one. Only the first child element is
            // read as the value, and a property with no child element throws
            // IndexOutOfBoundsException.
            final String name = elt.attributeValue(mAttrName);
            final Element val = elt.elements().get(0);
            map.put(name, javaFromXml(val));
        }

        return map;
    }

    //----

    /**
     * Converts an XML element to a JSON string.
     */
    public String jsonFromXml(final Element pXmlSrc)
    {
        return jsonFromJava(javaFromXml(pXmlSrc));
    }

    /**
     * Converts a JSON string to an XML element.
     */
    public Element xmlFromJson(final String pJsonSrc)
    {
        return xmlFromJava(javaFromJson(pJsonSrc));
    }

    //---- Just a convenience method ----//

    /**
     * Recursively sorts the keys of Maps within a List or Map. Just a convenience method.
     */
    public static Object sortKeys(final Object pJava)
    {
        // Lists and Maps are rebuilt at every level. Other values, including Sets, are returned
        // unchanged and not copied.
        if (pJava instanceof List)
        {
            final List src = (List) pJava;
            final List sorted = new ArrayList(src.size());

            for (Iterator it = src.iterator() ; it.hasNext() ; )
            {
                sorted.add(sortKeys(it.next()));
            }

            return sorted;
        }
        else if (pJava instanceof Map)
        {
            // Keys are cast to String, so a map with other key types fails with
            // ClassCastException. A null key makes the TreeMap throw NullPointerException.
            final Map<String, Object> src = (Map<String, Object>) pJava;
            final Map<String, Object> sorted = new TreeMap<String, Object>();

            for (final String key : src.keySet())
            {
                sorted.put(key, sortKeys(src.get(key)));
            }

            return sorted;
        }

        return pJava;
    }
}
