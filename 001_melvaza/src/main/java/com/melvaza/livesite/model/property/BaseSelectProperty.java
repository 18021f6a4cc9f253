/*
 * Adds a list of choices to a property, held as Option child elements with Display and Value text
 * and optional Selected and Order attributes. getOptions turns them into a SelectOption array: for
 * an external property it re-reads the options from the external value on every call, otherwise it
 * builds the array once from mElement and caches it. addOption and removeOptions edit the elements
 * but leave the cache alone, so a caller must call resetOptions before the changes show. validate
 * reports an error when no options come back, and the static converters extend the base ones with
 * an "option" JSON array.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSelectProperty extends Property
{
   private static final long serialVersionUID = 1L;

   public static final String ATTRIBUTE_SELECTED = "Selected";
   public static final String JSON_SELECTED = ATTRIBUTE_SELECTED.toLowerCase();

   /**
    * Cached options; null means not yet built from mElement.
    */
   protected SelectOption[] mOptions = null;
   
   public BaseSelectProperty(PropertyParentIfc parent, Element element)
   {
      super(parent,element);
   }
   
   public BaseSelectProperty(Replicant r)
   {
      super(r);
   }

   protected Element addOption(LabelValueBean option)
   {
      Element eOption = mElement.addElement(ELEMENT_OPTION);
      eOption.addElement(ELEMENT_DISPLAY).addText(option.getLabel());
      eOption.addElement(ELEMENT_VALUE).addText(option.getValue());
      return eOption;
   }
   
   /**
    * The matching nodes are gathered into a list first and then detached one by one; only direct
    * Option children are removed.
    */
   protected void removeOptions()
   {
      List options = mElement.selectNodes(ELEMENT_OPTION);
      
      for (Iterator it = options.iterator(); it.hasNext();)
      {
         Element e = (Element)it.next();
         e.detach();
      }
   }
   
   /**
    * Sorts ascending by order: orders 3 and 1 compare to 2, so 3 goes after 1.
    */
   protected class OptionOrderComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         int i1 = ((SelectOption)o1).getOrder();
         int i2 = ((SelectOption)o2).getOrder();
         
         return i1 - i2;
      }
   }
   
   public SelectOption[] getOptions()
   {
      try
      {
         // The external path rebuilds the array on each call and overwrites the cache, so edits to
         // it do not persist.
         if (getIsExternal())
         {
            Element data = DocumentHelper.createElement("Data");
            getExternalValue(data);
            ArrayList optionList = new ArrayList();
            Element datumElement = data.element(ELEMENT_DATUM);
            Element optionsElement = datumElement.element(ELEMENT_OPTIONS);
            // Options inside an Options wrapper come first, followed by Option elements placed
            // directly under the Datum.
            if (optionsElement != null)
            {
               Iterator it = optionsElement.elementIterator(ELEMENT_OPTION);
               while (it.hasNext())
               {
                  Element e = (Element) it.next();
                  optionList.add(new SelectOption(e));
               }
            }            
            Iterator it = datumElement.elementIterator(ELEMENT_OPTION);
            while (it.hasNext())
            {
               Element e = (Element) it.next();
               optionList.add(new SelectOption(e));
            }
            mOptions = (SelectOption[])optionList.toArray(new SelectOption[optionList.size()]);
         }
         else if (null == mOptions)
         {
            // The element path runs only while the cache is empty, so later element edits are
            // ignored until resetOptions.
            List options = mElement.selectNodes(ELEMENT_OPTION);
            mOptions = new SelectOption[options.size()];
            int i = 0;
            
            for (Iterator it = options.iterator(); it.hasNext();)
            {
               Element e = (Element)it.next();
               mOptions[i] = new SelectOption(e);
               i++;
            }
         }
         return mOptions;
      }
      catch (Exception e)
      {
         // Any failure, including an external value with no Datum element, is logged and yields an
         // empty array, which validate then reports as missing options.
         mLogger.error("Failed to get Options",e);
         return new SelectOption[0];
      }
   }

   protected void resetOptions()
   {
      mOptions = null;
   }
   
   /**
    * Appends each option on its own indented line after the base description; for external
    * properties this fetches the options again.
    */
   public String toString()
   {
      StringBuffer buff = new StringBuffer();
      
      buff.append(super.toString());
      SelectOption[] arr = getOptions();
      buff.append("Select Options:\n");
      for (int i = 0; i < arr.length; i++)
      {
         buff.append("  " + arr[i] + "\n");
      }
      return buff.toString();
   }
    
   /**
    * Runs the inherited checks first, then adds an options error when the array is null or empty.
    */
   public void validate(List l)
   {
      super.validate(l);
      SelectOption[] options = getOptions();

      if (ArrayUtils.isEmpty(options))
      {
         l.add(new PropertyError(new String[] {getID()},
            "ComponentProperties.Error.Validation.options"));         
      }
   }

   /**
    * The "option" array is required, since getJSONArray throws otherwise; each entry needs display
    * and value, while selected and order are copied as strings only when present.
    */
   public static Element convertToDatum(JSONObject jsonProperty) throws JsonConversionException
   {
      Element datum = BaseProperty.convertToDatum(jsonProperty);
      try {
         JSONArray options = jsonProperty.getJSONArray(JSON_OPTION);
         for(int i=0;i<options.length();i++) {
            JSONObject option = options.getJSONObject(i);
            Element optionElem = DocumentHelper.createElement(BaseSelectProperty.ELEMENT_OPTION);
            optionElem.addElement(BaseSelectProperty.ELEMENT_DISPLAY).setText(option.getString(JSON_DISPLAY));
            optionElem.addElement(BaseSelectProperty.ELEMENT_VALUE).setText(option.getString(JSON_VALUE));
            if(option.has(BaseSelectProperty.JSON_SELECTED)) {
               optionElem.addAttribute(BaseSelectProperty.ATTRIBUTE_SELECTED, option.getString(JSON_SELECTED));
            }
            if(option.has(BaseSelectProperty.JSON_ORDER)) {
               optionElem.addAttribute(BaseSelectProperty.ATTRIBUTE_ORDER, option.getString(JSON_ORDER));
            }
            datum.add(optionElem);
         }
      } catch (JSONException e) {
         throw new JsonConversionException(jsonProperty, "There was an error parsing the base select property keys", e);
      }
      return datum;
   }

   /**
    * Always writes an "option" array, empty when the element has no Option children; each Option
    * is expected to have Display and Value children.
    */
   public static JSONObject convertToJson(Element datum) throws JsonConversionException
   {
      JSONObject jsonObject = BaseProperty.convertToJson(datum);
      try {
         JSONArray jsonOptions = new JSONArray();
         Iterator<Element> it = datum.elementIterator(BaseSelectProperty.ELEMENT_OPTION);
         while(it.hasNext()) {
            Element option = it.next();
            JSONObject jsonOption = new JSONObject();
            jsonOption.put(JSON_DISPLAY, option.element(BaseSelectProperty.ELEMENT_DISPLAY).getText());
            jsonOption.put(JSON_VALUE, option.element(BaseSelectProperty.ELEMENT_VALUE).getText());
            if(null != option.attribute(BaseSelectProperty.ATTRIBUTE_SELECTED)) {
               jsonOption.put(JSON_SELECTED, option.attributeValue(BaseSelectProperty.ATTRIBUTE_SELECTED));
            }
            if(null != option.attribute(BaseSelectProperty.ATTRIBUTE_ORDER)) {
               jsonOption.put(JSON_ORDER, option.attributeValue(BaseSelectProperty.ATTRIBUTE_ORDER));
            }
            jsonOptions.put(jsonOption);
         }
         jsonObject.put(JSON_OPTION, jsonOptions);
      } catch (JSONException e) {
         throw new JsonConversionException("There was an error converting the element to json", e);
      }
      return jsonObject;
   }

}
