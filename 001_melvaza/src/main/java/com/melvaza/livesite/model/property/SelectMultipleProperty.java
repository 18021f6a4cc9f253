package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.system.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This concrete class loads and manages a Select Multiple workflow property.
 */
public class SelectMultipleProperty extends BaseSelectProperty {
    private static final long serialVersionUID = 1L;

    /**
     * @see BaseProperty
     */
	public SelectMultipleProperty(PropertyParentIfc parent, Element element) {
		super(parent, element);
	}
	
	public SelectMultipleProperty(Replicant replicant) {
		super(replicant);
	}
    
    public SelectOption[] getOptions() {
        // The sort runs only while mOptions is still null. Once set, the cached array is returned
        // as is, even after setOrder calls.
        if (mOptions == null)
            Arrays.sort(super.getOptions(), new OptionOrderComparator());
        return mOptions;
    }
    
    /**
     * @see PropertyIfc#getValue()
     */
    public String getValue() {
        return StringUtils.join(getValues(), ",");
    }
    
    /**
     * This method returns the currently selected values for this property.
     * For external properties, the values are returned in the order of the
     * Option elements and do NOT include any value that is not found among
     * the available options.
     * 
     * @see SelectOption
     */
    public String[] getValues() {
        SelectOption[] options = getOptions();
        
        String[] values;
        // External properties take their order from the Option elements themselves, not from the
        // sorted options.
        if (getIsExternal())
        {        
            List opt = mElement.selectNodes("Option");
            List vals = new ArrayList();
        
            for (Iterator it = opt.iterator(); it.hasNext(); ) {
                Element option = (Element)it.next();
                
                String val = option.element("Value").getText();

                boolean found = false;
                for (int j = 0; j < options.length && !found; j++) {
                    if (options[j].getValue().equals(val)) {
                        vals.add(val);
                        found = true;
                    }
                }
                // A stored value missing from the available options is dropped here. The flag
                // makes the next setValues(String[]) report a change.
                if (!found)
                    mIsAutoUpdated = true;
            }
        
            values = (String[]) vals.toArray(new String[vals.size()]);

        }
        else {
            // Non-external properties return selected options in the order of the sorted options
            // array.
            List optionVector = new ArrayList();
            
            for (int i = 0; i < options.length; i++)
                if (options[i].getIsSelected())
                    optionVector.add(options[i].getValue());
            
            values = new String[optionVector.size()];
            Iterator i = optionVector.iterator();
            int cnt = 0;
            while (i.hasNext())
            	values[cnt++] = (String) i.next();    
        }       
        return values;
    }

    /**
     * Set multiple values for this property.
     * 
     * @see #setValue(String)
     */
    public boolean setValues(String[] values) {
        // Starts true if getValues dropped a stale external value, so the caller persists the
        // cleanup even when the selection is unchanged.
        boolean isChanged = mIsAutoUpdated;
        
        SelectOption[] options = getOptions();
        for (int i = 0; i < options.length; i++) {
            
            boolean thisIsSelected = options[i].getIsSelected();
            int thisOrder = options[i].getOrder();
            // Options not named in values end up unselected. Values matching no option are
            // ignored.
            options[i].setIsSelected(false);
            
            for (int j = 0; j < values.length; j++) {
                if (options[i].getValue().equals(values[j])) {
                    options[i].setIsSelected(true);
                    // Order is 1-based by index in values. For {"a","b","a"}, option a ends with
                    // Order 3 because the last match wins.
                    options[i].setOrder(j + 1);
                }
            }
            
            isChanged = isChanged 
                || thisIsSelected != options[i].getIsSelected() 
                || thisOrder != options[i].getOrder();
        }      
        
        return isChanged;
    }    
    
    
    /**
     * This method will add or set new options for a particular external
     * Select Multiple property.
     * 
     * @return true if the options were replaced, and false if the values
     *         were already the current values
     */
    public boolean setValues(String[] values, String[] labels) {
        
        // Order matters here. {"a","b"} against current {"b","a"} still rebuilds the options.
        if (Arrays.equals(values, getValues()))
            return false;
            
        // Old Option elements go first, so the new ones below are the only options left.
        removeOptions();
        
        // Reset the options, so they'll be reloaded
        resetOptions();

        for (int i = 0; i < values.length; i++) {
            Element e = mElement.addElement("Option");
            e.addAttribute("Order", Integer.toString(i+1));
            e.addAttribute("Selected", Constants.TRUE);
            e.addElement("Display");
            e.addElement("Value");
            
            SelectOption option = new SelectOption(e);
            option.setValue(values[i]);
            // An empty labels array leaves labels unset. Otherwise labels needs at least as many
            // entries as values.
            if (labels.length > 0)
                 option.setLabel(labels[i]);
        }
        
        return true;
    }
    
    public boolean setDependentDatumParameter(String value, String id) {
    	boolean isChanged = false;
    	// Find the first DatumParameter whose text equals the value
    	Element datumParameter = null;
    	// A null value is matched as the text "null".
    	String match = String.valueOf(value);
    	List<Element> datumParameters = mElement.elements("DatumParameter");
    	for (Element candidate : datumParameters) {
    		if (candidate.getStringValue().equals(match)) {
    			datumParameter = candidate;
    			break;
    		}
    	}
    	// Without a DatumParameter whose text equals the value, nothing changes.
    	if (datumParameter == null) {
    		return isChanged;
    	}
    	Attribute datumParameterAttribute = datumParameter.attribute("SourceID");
    	String originalValue = datumParameterAttribute.getValue();
    	
    	// If the attribute's value is the same there is no need to reset it
    	if (!id.equals(originalValue)) {
    		datumParameterAttribute.setValue(id);
    		isChanged = true;
        }
    	
    	return isChanged;
    }

    /**
     * @see BaseProperty
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("SelectMultiple Selected Values [" + getValue() + "]\n");
        return buff.toString();
    }
    
    /**
     * @see BaseProperty#processDatum(Hashtable, Element)
     */
    public static void processDatum(Hashtable h, Element e) {
        // Get the datum name
        String name = BaseProperty.getName(e);
        
        // Get the selected values
        List options = e.selectNodes("Option[@Selected='" 
        		+ Constants.TRUE + "']");
        
        // Compute the hashtables and return if we don't have any data
        if (options.isEmpty())
            return;
        // Keyed by Order text, so duplicate Order values keep only the last option read.
        Hashtable displays = new Hashtable(options.size());
        Hashtable values = new Hashtable(options.size());
        
        Iterator it = options.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            String order = el.attributeValue("Order");
            if (null == order)
                throw new RuntimeException(
                		"Element missing required attribute Order: " + el.asXML());
            displays.put(order,el.element("Display").getText());
            values.put(order, el.element("Value").getText());
        }

        // Sort the hashtables into the lists that we add to the parameters
        List sortedDisplays = new ArrayList();
        List sortedValues = new ArrayList();
        // Numeric key order, so Order "10" comes after "2".
        Enumeration enm = displays.sortedKeys(StringUtil.getLongComparator());
        while (enm.hasMoreElements()) {
            Object key = enm.nextElement();
            sortedDisplays.add(displays.get(key));
            sortedValues.add(values.get(key));
        }
        h.append(name + "Display", sortedDisplays);
        h.append(name, sortedValues);
    }
	
	public static Element convertToDatum(JSONObject jsonProperty) throws JsonConversionException {
        Element datum = BaseSelectProperty.convertToDatum(jsonProperty);
        try {
            // Min and Max are copied as strings without any range check.
            if (jsonProperty.has(JSON_MIN)) {
                datum.addAttribute("Min", jsonProperty.getString(JSON_MIN));
            }
            if (jsonProperty.has(JSON_MAX)) {
                datum.addAttribute("Max", jsonProperty.getString(JSON_MAX));
            }
        } catch (JSONException e) {
            throw new JsonConversionException(jsonProperty, "There was an error parsing the select multiple property keys", e);
        }
        return datum;
	}

	public static JSONObject convertToJson(Element datum) throws JsonConversionException {
		JSONObject jsonObject = BaseSelectProperty.convertToJson(datum);
        try {
            if (null != datum.attribute("Min")) {
                jsonObject.put(JSON_MIN, datum.attributeValue("Min"));
            }
            if (null != datum.attribute("Max")) {
                jsonObject.put(JSON_MAX, datum.attributeValue("Max"));
            }
        } catch (JSONException e) {
            throw new JsonConversionException("There was an error converting the element to json", e);
        }
        return jsonObject;
	}
}
