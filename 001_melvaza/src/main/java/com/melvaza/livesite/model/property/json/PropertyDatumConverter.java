/*
 * Converts component property definitions between JSON and dom4j Datum elements in both
 * directions. Each direction reads a type string and dispatches to the matching property class's
 * static convertToDatum or convertToJson method, so adding a property type means adding a branch
 * to both chains. JSON-to-XML fails on the first bad entry, while XML-to-JSON skips unmappable
 * elements with a warning. The two overloads are told apart only by parameter type: a JSONArray
 * input gives a List of elements, a List of elements gives a JSONObject.
 */
package com.melvaza.livesite.model.property.json;

import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.BooleanProperty;
import com.melvaza.livesite.model.property.CheckboxGroupProperty;
import com.melvaza.livesite.model.property.ColorProperty;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.model.property.DateProperty;
import com.melvaza.livesite.model.property.FileProperty;
import com.melvaza.livesite.model.property.FontProperty;
import com.melvaza.livesite.model.property.ImageCropProperty;
import com.melvaza.livesite.model.property.ImageProperty;
import com.melvaza.livesite.model.property.LiveSitePageProperty;
import com.melvaza.livesite.model.property.NumberProperty;
import com.melvaza.livesite.model.property.PageLinkProperty;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.model.property.RadioGroupProperty;
import com.melvaza.livesite.model.property.RuleProperty;
import com.melvaza.livesite.model.property.SelectMultipleProperty;
import com.melvaza.livesite.model.property.SelectSingleProperty;
import com.melvaza.livesite.model.property.StringProperty;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.model.property.TextareaProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PropertyDatumConverter {

	/**
	 * Shared by every call; used only to warn about skipped elements in the XML-to-JSON direction.
	 */
	private static Log logger = LogFactory.getLog(PropertyDatumConverter.class);

	/**
	 * Helper class to convert between JSON property arrays and dom4j Datum Elements
	 *
	 */
	private PropertyDatumConverter() {}

	/**
	 * Converts a JSON array of componentProperty definitions to a List of
	 * XML Datum Elements
	 *
	 * @param jsonProperties JSON array of componentProperty definitions
	 *
	 * @return A List of XML Datum Elements
	 *
	 * @throws JsonConversionException In the event the input contains an invalid property definition
	 */
	public static List<Element> convert(JSONArray jsonProperties)
	throws JsonConversionException {

		// Elements are added in the order of the JSON array, one per entry, so the result has the
		// same length as the input when conversion succeeds.
		List<Element> datums = new ArrayList<Element>();

		// Loop through each JSON property object and convert between dom4j and JSON
		for (int i = 0; i < jsonProperties.length(); i++) {

	    	String type = null;
	    	JSONObject jsonProp = null;
	    	Element datum = null;

	    	// Both lookups share one catch: a null jsonProp means the array entry itself was not a
	    	// JSON object, otherwise the object lacked the type key.
	    	try {
	    		jsonProp = jsonProperties.getJSONObject(i);
	    		type = jsonProp.getString(
	    				BaseProperty.JSON_TYPE);
	    	} catch (JSONException e) {
	    		if (null == jsonProp) {
	    			throw new JsonConversionException("Error retrieving JSON property object", e);
	    		} else {
	    			throw new JsonConversionException(jsonProp,
	    					"JSON object missing required property "
	    					+ BaseProperty.JSON_TYPE + ": " + jsonProp.toString(), e);
	    		}
	    	}

	    	// Type names are matched exactly and case-sensitively; Group is handled by
	    	// PropertyGroup rather than a Property subclass.
	    	if (type.equals("Boolean")) {
	    		datum = BooleanProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("CheckboxGroup")) {
	    		datum = CheckboxGroupProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Color")) {
	    		datum = ColorProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Date")) {
	    		datum = DateProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("DCR")) {
	    		datum = DCRProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("File")) {
	    		datum = FileProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Font")) {
	    		datum = FontProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Image")) {
	    		datum = ImageProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("ImageCrop")) {
	    		datum = ImageCropProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Number")) {
	    		datum = NumberProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("PageLink")) {
	    		datum = PageLinkProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("LiveSitePage")) {
	    		datum = LiveSitePageProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("RadioGroup")) {
	    		datum = RadioGroupProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Rule")) {
	    		datum = RuleProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("SelectSingle")) {
	    		datum = SelectSingleProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("SelectMultiple")) {
	    		datum = SelectMultipleProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("String")) {
	    		datum = StringProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Summary")) {
	    		datum = SummaryProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Textarea")) {
	    		datum = TextareaProperty.convertToDatum(jsonProp);
	    	} else if (type.equals("Group")) {
	    		datum = PropertyGroup.convertToDatum(jsonProp);
	    	} else {
	    		// Any unknown type aborts the whole conversion, and no partial list is returned.
	    		throw new JsonConversionException(jsonProp,
	    				"JSON object maps to an unsupported property");
	    	}
	    	datums.add(datum);
	    }

		return datums;
	}

	/**
	 * Converts a List of Livesite componentProperties Elements into
	 * a JSON object
	 *
	 * @param datums A List of Datum and Group Elements
	 *
	 * @return JSON object of componentProperty definitions, keyed by ID or name
	 *
	 * @throws JsonConversionException In the event of a problem reading the Datum Element
	 */
	public static JSONObject convert(List<Element> datums)
	throws JsonConversionException {

		// Results are keyed, not ordered, so the list order of the input is not kept.
		JSONObject jsonDatums = new JSONObject();

		// Loop through each Property in the List provided
		for (Element datum : datums) {

			JSONObject jsonDatum = new JSONObject();

			// If the datum is of an unmapped type, ignore it
			boolean skipDatum = false;

			// Read before the element name is checked; it is only consulted for Datum elements.
			String type = datum.attributeValue("Type");

			// Check to make sure this is a <Datum>, and not something else.
			if(!datum.getName().equals("Datum")){

				String elementName = datum.getName();

				// A Group element is converted directly by PropertyGroup, while any other
				// non-Datum element is logged and left out.
				if (elementName.equals("Group")) {
					jsonDatum = PropertyGroup.convertToJson(datum);
				}
				else {
					logger.warn("unmappable property/element, skipping: "+ datum.asXML());

					// Skip datum
					skipDatum = true;

				}

			}
			else{

				// Same type names as the JSON-to-XML chain, except that an unknown type here is
				// skipped with a warning instead of failing.
				if (type.equals("Boolean")) {
					jsonDatum = BooleanProperty.convertToJson(datum);
				} else if (type.equals("CheckboxGroup")) {
					jsonDatum = CheckboxGroupProperty.convertToJson(datum);
				} else if (type.equals("Color")) {
					jsonDatum = ColorProperty.convertToJson(datum);
				} else if (type.equals("Date")) {
					jsonDatum = DateProperty.convertToJson(datum);
				} else if (type.equals("DCR")) {
					jsonDatum = DCRProperty.convertToJson(datum);
				} else if (type.equals("File")) {
					jsonDatum = FileProperty.convertToJson(datum);
				} else if (type.equals("Font")) {
					jsonDatum = FontProperty.convertToJson(datum);
				} else if (type.equals("Image")) {
					jsonDatum = ImageProperty.convertToJson(datum);
				} else if (type.equals("ImageCrop")) {
					jsonDatum = ImageCropProperty.convertToJson(datum);
				} else if (type.equals("Number")) {
					jsonDatum = NumberProperty.convertToJson(datum);
				} else if (type.equals("PageLink")) {
					jsonDatum = PageLinkProperty.convertToJson(datum);
				} else if (type.equals("LiveSitePage")) {
					jsonDatum = LiveSitePageProperty.convertToJson(datum);
				} else if (type.equals("RadioGroup")) {
					jsonDatum = RadioGroupProperty.convertToJson(datum);
				} else if (type.equals("Rule")) {
					jsonDatum = RuleProperty.convertToJson(datum);
				} else if (type.equals("SelectSingle")) {
					jsonDatum = SelectSingleProperty.convertToJson(datum);
				} else if (type.equals("SelectMultiple")) {
					jsonDatum = SelectMultipleProperty.convertToJson(datum);
				} else if (type.equals("String")) {
					jsonDatum = StringProperty.convertToJson(datum);
				} else if (type.equals("Summary")) {
					jsonDatum = SummaryProperty.convertToJson(datum);
				} else if (type.equals("Textarea")) {
					jsonDatum = TextareaProperty.convertToJson(datum);
				} else if (type.equals("Group")) {
					jsonDatum = PropertyGroup.convertToJson(datum);
				} else {
					logger.warn("Unmappable property type, skipping: " + type);
					// Skip datum
					skipDatum = true;
				}
			}

			// If skip datum was never set, then don't skip it. :)
			if (!skipDatum) {
				try {
					// The ID takes priority as the key, falling back to the name; since put
					// replaces an existing key, a later datum with the same key overwrites an
					// earlier one.
					if (jsonDatum.has(BaseProperty.JSON_ID)) {
						jsonDatums.put(jsonDatum.getString(BaseProperty.JSON_ID), jsonDatum);
					} else if (jsonDatum.has(BaseProperty.JSON_NAME)) {
						jsonDatums.put(
								jsonDatum.getString(BaseProperty.JSON_NAME), jsonDatum);
					} else {
						// A datum with neither key is dropped from the result after this warning.
						logger.warn("The datum does not have a valid key, ID or name, thus we're skipping it " + jsonDatum.toString());
					}
				} catch (JSONException e) {
					// A getString failure, for example a key whose value is not a string, ends the
					// whole conversion.
					throw new JsonConversionException("Could not get the ID of the datum", e);
				}
	    	}
	    }
		return jsonDatums;
	}
}
