/*
 * Converts component models between a dom4j XML form and org.json structures. convert splits a
 * component element into its top-level property datums and the contents of its Data child. Datums
 * go through PropertyDatumConverter and other Data children (controllers, externals, rules-engine
 * output) through convertNonDatums. The merged data object is then nested under the "data" key.
 * The Element overload of convertToData builds on convert to flatten that data into an array,
 * while the JSONArray overload goes the other way, wrapping converted datum elements in a new Data
 * root for a ComponentData.
 */
package com.melvaza.livesite.model.page.json;

import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.ComponentData;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.json.PropertyDatumConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public final class ComponentModelConverter
{
   private static Log logger = LogFactory.getLog(ComponentModelConverter.class);
   
   private ComponentModelConverter()
   {
   }

   public static ComponentData convertToData(JSONArray properties) throws JsonConversionException
   {
      // Datum elements are appended under the new root in the order the converter returns them.
      List<Element> datumXml = PropertyDatumConverter.convert(properties);

      Element rootNode = DocumentHelper.createElement("Data");
      for (Element datum : datumXml)
      {
         rootNode.add(datum);
      }

      return new ComponentData(rootNode);
   }
   
   /**
    * Returns one array entry per key of the converted "data" object, so property datums at the top
    * level of the component are not included. Each node's "properties" object is replaced by an
    * array of its values, so the property ids survive only if the values themselves carry them.
    * The array order is whatever order keys() yields.
    */
   public static JSONArray convertToData(Element componentModel) throws JsonConversionException
   {
      JSONObject compObj = convert(componentModel);
      JSONArray compDataArray = new JSONArray();
      try
      {
         JSONObject compDataObj = compObj.getJSONObject("Data".toLowerCase());
         Iterator<String> dataKeysIt = compDataObj.keys();
         while(dataKeysIt.hasNext())
         {
            String nodeId = dataKeysIt.next();
            // getJSONObject throws JSONException when a data entry is not an object, which is
            // rethrown as JsonConversionException below.
            JSONObject obj = compDataObj.getJSONObject(nodeId);
            if (obj.has("properties")) 
            {
               JSONObject propsObj = obj.getJSONObject("properties");
               Iterator<String> propKeysIt = propsObj.keys();
               JSONArray newPropsArray = new JSONArray();
               while(propKeysIt.hasNext())
               {
                  String propId = propKeysIt.next();
                  JSONObject childPropObj = propsObj.getJSONObject(propId);
                  newPropsArray.put(childPropObj);
               }
               // Overwrites the object form in place, so the entry produced by convert is changed
               // rather than copied.
               obj.put("properties", newPropsArray);
            }
            compDataArray.put(obj);
         }
         
      }
      catch(JSONException e)
      {
         throw new JsonConversionException("There was an error converting the component data to a JSONarray", e);
      }
      return compDataArray;
   }

   /**
    * Only children named Datum, Group or Data are read; any other direct child of the component is
    * ignored. Example: a component holding a Datum and a Data element that contains a Datum and an
    * External yields the top-level property keys plus a "data" object holding both the datum and
    * the external entry.
    */
   public static JSONObject convert(Element componentModel) throws JsonConversionException
   {
      // copy the child elements of the component, decide what XML namespace the object will fall in:
      // PROPERTY or DATA
      List<Element> childPropertyDatums = new ArrayList<Element>();
      List<Element> childDataDatums = new ArrayList<Element>();
      List<Element> childNonDatums = new ArrayList<Element>();
      for (Element childElem : componentModel.elements())
      {
         if (childElem.getName().equals("Datum")
               || childElem.getName().equals("Group"))
         {
            // top level property datums
            childPropertyDatums.add(childElem);
         }
         else if (childElem.getName().equals("Data"))
         {
            // children of data
            for (Element dataChildElem : childElem.elements())
            {
               if (dataChildElem.getName().equals("Datum")
                     || dataChildElem.getName().equals("Group"))
               {
                  childDataDatums.add(dataChildElem);
               }
               else
               {
                  childNonDatums.add(dataChildElem);
               }
            }
         }
      }

      JSONObject propertyDatumObj = PropertyDatumConverter.convert(childPropertyDatums);

      JSONObject dataDaumObj = PropertyDatumConverter.convert(childDataDatums);
      JSONObject nonDatumObj = convertNonDatums(childNonDatums);

      // Datum entries and non-datum entries end up side by side in the single object stored under
      // "data".
      JSONObject dataObj = JsonUtils.concatObjects(dataDaumObj, nonDatumObj);

      try
      {
         // "Data".toLowerCase() yields the key "data", the same key the Element overload of
         // convertToData reads back.
         propertyDatumObj.put("Data".toLowerCase(), dataObj);
      }
      catch (JSONException e)
      {
         throw new JsonConversionException("Could not add the data to the properties", e);
      }

      return propertyDatumObj;
   }

   /**
    * Builds one entry per element, keyed by its id, else its name, else the element name. Because
    * JSONObject.put overwrites, a later entry with the same key replaces an earlier one.
    * Unrecognized element names are logged and skipped rather than failing the conversion.
    */
   protected static JSONObject convertNonDatums(List<Element> nonDatums) throws JsonConversionException
   {
      JSONObject nonDatumsListObj = new JSONObject();
      for (Element childElem : nonDatums)
      {
         JSONObject jsonNonDatum = new JSONObject();
         boolean skipDatum = false;
         String elementName = childElem.getName();
         if (elementName.equals("Controllers"))
         {
            // Controllers is converted recursively, so its entry is an object of its own children
            // keyed by the same rules.
            JSONObject controllers = convertNonDatums(childElem.elements());
            jsonNonDatum = controllers;
         }
         else if (elementName.equals("Controller")
               || elementName.equals("External")
               || elementName.equals("Prefix")
               || elementName.equals("Generator")
               || elementName.equals("PropertyPrefix"))
         {
            // A Parameters child is preferred; a Param child is used only when no Parameters child
            // exists.
            Element params = (Element) childElem.selectSingleNode("Parameters");
            JSONObject paramDatums = new JSONObject();
            if (null == params)
            {
               // fall back to a Param element
               params = (Element) childElem.selectSingleNode("Param");
            }
            if (null != params)
            {
               paramDatums = PropertyDatumConverter.convert(params.elements());
               // Detaching removes the parameter element from the caller's DOM tree, which also
               // keeps it out of the loop over the remaining children below.
               params.detach();
            }

            try
            {
               String name = childElem.attributeValue("Name");
               if (null != name)
               {
                  jsonNonDatum.put("Name".toLowerCase(), name);
               }
               jsonNonDatum.put(BaseProperty.JSON_TYPE, elementName);

               for (Element e : childElem.elements())
               {
                  // Each remaining child is serialized and reparsed with org.json's XML converter
                  // and stored under its element name, so a repeated child name keeps only the
                  // last one.
                  jsonNonDatum.put(e.getName(), XML.toJSONObject(e.asXML()));
               }
               jsonNonDatum.put("Parameters".toLowerCase(), paramDatums);

            }
            catch (JSONException e)
            {
               throw new JsonConversionException("Could not convert external to JSON", e);
            }
         }
         else if ( elementName.equals("RulesEngine") || 
                   elementName.equals("Result") )
         {
            try
            {
               JSONObject objBase = XML.toJSONObject(childElem.asXML());
               // Copies the top-level keys of the parsed XML into a fresh object.
               jsonNonDatum = new JSONObject( objBase, JSONObject.getNames(objBase));
            }
            catch (JSONException e)
            {
               throw new JsonConversionException("Could not convert external output to JSON", e);
            }
         }
         else
         {
            logger.warn("unmappable non datum element, skipping: " + childElem.asXML());
            skipDatum = true; 
         }

         if (!skipDatum)
         {
            try
            {
               String key = null;
               if (jsonNonDatum.has(BaseProperty.JSON_ID))
               {
                  key = jsonNonDatum.getString(BaseProperty.JSON_ID);
               }
               else if (jsonNonDatum.has(BaseProperty.JSON_NAME))
               {
                  key = jsonNonDatum.getString(BaseProperty.JSON_NAME);
               }
               else
               {
                  // Example: a Result element whose entry has neither an id nor a name key is
                  // stored under "Result".
                  key = elementName;
               }
               nonDatumsListObj.put(key, jsonNonDatum);
            }
            catch (JSONException e)
            {
               throw new JsonConversionException("Could not derive the key for this element", e);
            }
         }
      }
      return nonDatumsListObj;
   }
}
