/*
 * Reads and writes a font setting kept as attributes (Size, Color, Family, Style, Weight) on a
 * Font child of the property's datum element. Both constructors cache that child in mFontElement,
 * and every getter and setter acts on it directly, so they assume the datum already has one. All
 * three setValues overloads end in the five-string version, which writes only attributes that
 * differ and reports whether anything changed. The static convertToDatum and convertToJson move
 * the same five values between the XML datum and a JSON object with lowercase keys, on top of
 * BaseProperty's conversion.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.web.site.form.RuntimePropertiesForm;

import java.util.List;

import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class FontProperty extends Property
{
    private static final long serialVersionUID = 1L;
    
    /**************
     * Constants
     **************/
    // XML elements
    private static final String ELEMENT_FONT = "Font";

    // XML attributes
    private static final String ATTRIBUTE_SIZE = "Size";
    private static final String ATTRIBUTE_COLOR = "Color";
    private static final String ATTRIBUTE_FAMILY = "Family";
    private static final String ATTRIBUTE_STYLE = "Style";
    private static final String ATTRIBUTE_WEIGHT = "Weight";
    
    // JSON elements
    private static final String JSON_FONT = ELEMENT_FONT.toLowerCase();
    
    // JSON attributes
    private static final String JSON_FAMILY = ATTRIBUTE_FAMILY.toLowerCase();
    /**
     * Each JSON key is the XML attribute name lowercased, so Size becomes size and Weight becomes
     * weight inside the font object.
     */
    private static final String JSON_SIZE = ATTRIBUTE_SIZE.toLowerCase();
    private static final String JSON_COLOR = ATTRIBUTE_COLOR.toLowerCase();
    private static final String JSON_STYLE = ATTRIBUTE_STYLE.toLowerCase();
    private static final String JSON_WEIGHT = ATTRIBUTE_WEIGHT.toLowerCase();
    
    /**
     * Stays null when the datum has no Font child; the accessors then fail, and validate is what
     * reports the missing child.
     */
    private Element mFontElement = null;

    /**
     * The datum must already be built when this runs, because the Font child is looked up once
     * here and never again.
     */
    public FontProperty(PropertyParentIfc theParent, Element theDatum)
    {
        // Call super constructor
        super(theParent, theDatum);

        mFontElement = mElement.element(ELEMENT_FONT);
    }

    public FontProperty(Replicant pReplicant) {
    	super(pReplicant);
    	mFontElement = mElement.element(ELEMENT_FONT);
	}


    /**
     * Getters pass "" as the default, so a missing attribute reads as an empty string rather than
     * null.
     */
    public String getSize()
    {
        // Returns the font size
        return mFontElement.attributeValue(ATTRIBUTE_SIZE, "");
    }

    public void setSize(String theSize)
    {
        // Sets the font size
        mFontElement.addAttribute(ATTRIBUTE_SIZE, theSize);
    }


    public String getFamily()
    {
        // Returns the font family
        return mFontElement.attributeValue(ATTRIBUTE_FAMILY, "");
    }

    public void setFamily(String theFamily)
    {
        // Sets the font family
        mFontElement.addAttribute(ATTRIBUTE_FAMILY, theFamily);
    }


    public String getStyle()
    {
        // Returns the font style
        return mFontElement.attributeValue(ATTRIBUTE_STYLE, "");
    }

    public void setStyle(String theStyle)
    {
        // Sets the font style
        mFontElement.addAttribute(ATTRIBUTE_STYLE, theStyle);
    }

    public String getWeight()
    {
        // Returns the font weight
        return mFontElement.attributeValue(ATTRIBUTE_WEIGHT, "");
    }

    public void setWeight(String pWeight)
    {
        // Sets the font weight
        mFontElement.addAttribute(ATTRIBUTE_WEIGHT, pWeight);
    }

    public String getColor()
    {
        // Returns the font color
        return mFontElement.attributeValue(ATTRIBUTE_COLOR, "");
    }

    public void setColor(String theColor)
    {
        // Sets the font color
        mFontElement.addAttribute(ATTRIBUTE_COLOR, theColor);
    }
 
    /**
     * Reads the five font fields for one node id from the form and applies them in the order the
     * five-string overload expects: size, style, color, family, weight.
     */
    public boolean setValues(RuntimePropertiesForm pForm, String pNodeId)
    {
    	return setValues(pForm.getFontSize(pNodeId), pForm.getFontStyle(pNodeId), pForm.getFontColor(pNodeId), pForm.getFontFamily(pNodeId), pForm.getFontWeight(pNodeId));
    }
    
    /**
     * Each attribute is compared with its current value, read with a default of "", and written
     * only on a mismatch. For example, if Size is absent and pSize is "", nothing is written; if
     * pSize is "12px", Size is set and the result is true.
     */
    public boolean setValues(String pSize, String pStyle, String pColor, String pFamily, String pWeight) {
    	boolean isChanged = false;
    	
    	//Verify that the old value matches the new value - only update if this is different
    	if (!mFontElement.attributeValue(ATTRIBUTE_SIZE, "").equals(pSize)) {
    		isChanged = true;
    		mFontElement.addAttribute(ATTRIBUTE_SIZE, pSize);
    	}
    	if (!mFontElement.attributeValue(ATTRIBUTE_STYLE, "").equals(pStyle)) {
    		isChanged = true;
    		mFontElement.addAttribute(ATTRIBUTE_STYLE, pStyle);
    	}
    	if (!mFontElement.attributeValue(ATTRIBUTE_COLOR, "").equals(pColor)) {
    		isChanged = true;
    		mFontElement.addAttribute(ATTRIBUTE_COLOR, pColor);
    	}
    	if (!mFontElement.attributeValue(ATTRIBUTE_FAMILY, "").equals(pFamily)) {
    		isChanged = true;
    		mFontElement.addAttribute(ATTRIBUTE_FAMILY, pFamily);
    	}
    	if (!mFontElement.attributeValue(ATTRIBUTE_WEIGHT, "").equals(pWeight)) {
    		isChanged = true;
    		mFontElement.addAttribute(ATTRIBUTE_WEIGHT, pWeight);
    	}
    	
    	return isChanged;

    }
    
    /**
     * Copies all five values from another font property through its getters, so its absent
     * attributes arrive as "".
     */
    public boolean setValues(FontProperty pFont) {
    	return setValues(pFont.getSize(), pFont.getStyle(), pFont.getColor(), pFont.getFamily(), pFont.getWeight());
    }
    
    /** {@inheritDoc} */
	@Override
	public void validate(List pErrors) {
		super.validate(pErrors);
		// A property whose datum lacks a Font child gets one font validation error, on top of
		// whatever the base check adds.
		if (null == mElement || null == mElement.element("Font")) {
			pErrors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.font"));
		}
	}

	/**
	 * Builds the base datum and then a Font child from the nested font object; all five keys are
	 * required, because getString throws on a missing key.
	 */
	public static Element convertToDatum(JSONObject pJsonProperty) throws JsonConversionException {
		Element datum = BaseProperty.convertToDatum(pJsonProperty);

		try {
			//Extract the JSON Font object
			JSONObject jsonFont = pJsonProperty.getJSONObject(JSON_FONT);

			//Add font datum attributes
			Element fontElem = datum.addElement(ELEMENT_FONT);
			fontElem.addAttribute(ATTRIBUTE_COLOR, jsonFont.getString(JSON_COLOR));
			fontElem.addAttribute(ATTRIBUTE_FAMILY, jsonFont.getString(JSON_FAMILY));
			fontElem.addAttribute(ATTRIBUTE_SIZE, jsonFont.getString(JSON_SIZE));
			fontElem.addAttribute(ATTRIBUTE_STYLE, jsonFont.getString(JSON_STYLE));
			fontElem.addAttribute(ATTRIBUTE_WEIGHT, jsonFont.getString(JSON_WEIGHT));

			return datum;
		} catch (JSONException jEx) {
			throw new JsonConversionException(pJsonProperty, "There was an error parsing the font property keys", jEx);
		}
	}
	
	public static JSONObject convertToJson(Element pDatum) throws JsonConversionException {
		JSONObject jsonObject = BaseProperty.convertToJson(pDatum);
		try {

			Element fontElem = pDatum.element(ELEMENT_FONT);
			// With no Font child, only the base JSON is returned and no font key is added.
			if (null == fontElem) {
				return jsonObject;
			}
			JSONObject jsonFont = new JSONObject();
			// attributeValue gives null for an absent attribute, and org.json's put with a null
			// value leaves that key out of the font object.
			jsonFont.put(JSON_COLOR, fontElem.attributeValue(ATTRIBUTE_COLOR));
			jsonFont.put(JSON_FAMILY, fontElem.attributeValue(ATTRIBUTE_FAMILY));
			jsonFont.put(JSON_SIZE, fontElem.attributeValue(ATTRIBUTE_SIZE));
			jsonFont.put(JSON_STYLE, fontElem.attributeValue(ATTRIBUTE_STYLE));
			jsonFont.put(JSON_WEIGHT, fontElem.attributeValue(ATTRIBUTE_WEIGHT));

			jsonObject.put(JSON_FONT, jsonFont);

			return jsonObject;
		} catch (JSONException jEx) {
			throw new JsonConversionException("There was an error converting the element to json", jEx);
    	}
	}

}
