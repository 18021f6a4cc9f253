package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.system.Constants;

import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RadioGroup datum.
 */
public class RadioGroupProperty extends BaseSelectProperty
{

	private static final long serialVersionUID = 1L;

    /**
     * Create a RadioGroup instance.
     * @param parent The parent of the element
     * @param element the Element for the RadioGroup
     */
    public RadioGroupProperty(PropertyParentIfc parent, Element element)
    {
        super(parent, element);
    }

    /**
     * Create a new RadioGroup given by the 
     * replication
     * @param r the replication radio group
     */
    public RadioGroupProperty(Replicant r)
    {
        super(r);
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.property.BaseSelectProperty#getOptions()
     */
    @Override
    public SelectOption[] getOptions()
    {
        // This applies only to external options with at least one entry. If the stored value
        // matches none of them, the first option is selected and written back as the value.
        // mIsAutoUpdated is then set so that a later setValue still reports a change. For example,
        // stored "x" with options a, b selects a.
        SelectOption[] options = super.getOptions();

        if (getIsExternal() && 0 != options.length)
        {
            String selectedValue = this.getValue();
            boolean foundSelected = false;
            // Only the first option with a matching value is marked selected.
            for (int x = 0; x < options.length && !foundSelected; x++)
            {
                if (options[x].getValue().equals(selectedValue))
                {
                    options[x].setIsSelected(true);
                    foundSelected = true;
                }
            }
            if (!foundSelected)
            {
                options[0].setIsSelected(true);
                setValue(options[0].getValue(), options[0].getLabel());
                mIsAutoUpdated = true;
            }
        }
        return options;
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.property.BaseSelectProperty#getValue()
     */
    @Override
    public String getValue()
    {
        // The value comes from the first Option whose Selected equals Constants.TRUE. With none
        // selected it is the empty string, and a selected Option must have a Value child.
        Element selectedOption = (Element)mElement.selectSingleNode("Option[@Selected='" + Constants.TRUE + "']");
        if (null != selectedOption)
        {
            return selectedOption.element("Value").getText();
        }
        else
        {
            return "";
        }
    }

    /**
     * Sets the value of the datum to the given value.
     * @param value The value to set the datum.
     * @param label The label to set the datum label
     * @return True if the value has changed.
     */
    public boolean setValue(String value, String label)
    {
        // This writes into the first Option element. When that option already holds the value,
        // mIsAutoUpdated is returned so that an automatic selection in getOptions still counts as
        // a change.
        SelectOption option = new SelectOption(mElement.element("Option"));
        if (!option.getValue().equals(value))
        {
            option.setLabel(label);
            option.setValue(value);
            resetOptions();
            return true;
        }
        else
        {
            return mIsAutoUpdated;
        }
    }

    /*
     * returns true if new value is different from the old value
     */
    @Override
    public boolean setValue(String value)
    {
        // Starting from mIsAutoUpdated keeps an automatic selection reported as a change. Every
        // option is reset, so a value matching none deselects all, and duplicate values select
        // every match.
        boolean isChanged = mIsAutoUpdated;
        SelectOption[] options = super.getOptions();
        for (int i = 0; i < options.length; i++)
        {
            boolean thisIsSelected = options[i].getIsSelected();
            options[i].setIsSelected(options[i].getValue().equals(value));
            isChanged = isChanged || thisIsSelected != options[i].getIsSelected();
        }
        return isChanged;
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.model.property.BaseSelectProperty#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("RadioGroup Selected Value [" + getValue() + "]\n");
        return buff.toString();
    }

    /**
     * Process a radio group datum and place the value and display in the hash table.
     * @param h The hash table
     * @param e The element containing the datum
     */
    @SuppressWarnings("unchecked")
    public static void processDatum(Hashtable h, Element e)
    {
        String name = BaseProperty.getName(e);
        Element selectedOption = (Element)e.selectSingleNode("Option[@Selected='true']");
        // With no selected option nothing is appended. Otherwise two entries are added: for name
        // "Align", these are "Align" with the Value text and "AlignDisplay" with the Display text.
        if (null == selectedOption)
        {
            return;
        }
        h.append(name, selectedOption.element("Value").getText());
        h.append(name + "Display", selectedOption.element("Display").getText());
    }
    
    public static Element convertToDatum(JSONObject jsonProperty) throws JsonConversionException{
    	Element datum = BaseSelectProperty.convertToDatum(jsonProperty);
    	try{
    		// Min and Max are copied only when present, and always as string attributes.
    		if(jsonProperty.has(JSON_MIN)){
    			datum.addAttribute("Min", jsonProperty.getString(JSON_MIN));
    		}
    		if(jsonProperty.has(JSON_MAX)){
    			datum.addAttribute("Max", jsonProperty.getString(JSON_MAX));
    		}
    		
    	}catch(JSONException e){
    		throw new JsonConversionException(jsonProperty, "There was an error parsing the radio group property keys", e);
    	}
    	return datum;
    }
    
    /**
     * Converts the given element to json
     * @param datum the radio group element
     * @return the json representation of the radio group
     * @throws JsonConversionException 
     */
    public static JSONObject convertToJson(Element datum) throws JsonConversionException{
    	JSONObject jsonObject  = BaseSelectProperty.convertToJson(datum);
    	try{
    		if(null != datum.attribute("Min")){
        		jsonObject.put(JSON_MIN, datum.attributeValue("Min"));
        	}
        	if(null != datum.attribute("Max")){
        		jsonObject.put(JSON_MAX, datum.attributeValue("Max"));
        	}
    	}catch(JSONException e){
    		throw new JsonConversionException("There was an error converting the element to json",e);
    	}
    	
    	return jsonObject;
    }
    
}
