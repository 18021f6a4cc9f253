/*
 * Holds a multi-select property whose selected options name rules, ordered by each option's Order
 * attribute. The same XML element also carries rule settings: content types, action parameters, a
 * stop-on-first-true flag and an event visitor. The getters read these settings from the element
 * on first use and cache them. setValue and setValues rebuild the Option children, and
 * processDatum turns selected options into ordered display and value lists. getDependantURIs maps
 * the selected values to rule URIs, while the static convertToDatum and convertToJson layer the
 * rule keys on top of the select-multiple conversion between JSON and the XML datum.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.model.page.PageAttributes;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.system.RulesFileType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Property container that handles Rule
 */
public class RuleProperty extends SelectMultipleProperty {
    private static final long serialVersionUID = 1L;

    public static final String ELEMENT_ACTION_PARAMETERS = "ActionParameters";
    public static final String ELEMENT_CONTENT_TYPES = "ContentTypes";
    
    public static final String ELEMENT_CONTENT_TYPE = "ContentType";
    
    public static final String JSON_ACTION_PARAMETERS = "actionParameters";
    public static final String JSON_CONTENT_TYPES = "contentTypes";
    
    /**
     * Written by convertToDatum as the only content type when the JSON has no contentTypes key at
     * all; getContentTypes itself adds no such default.
     */
    public static final String DEFAULT_CONTENT_TYPE = "$ALL";
    
    /**
     * These three caches stay null until their getter first reads mElement; after that, later
     * edits to the element are not reflected in them.
     */
    protected Boolean mIsStopOnFirstTrue;
    protected Map<String, String> mActionParameters;
    protected List<String> mContentTypes;
    
    /**
     * @see BaseProperty
     */
    public RuleProperty(Element element) {
        // No parent is given here, so this property is built from the element alone.
        super(null, element);
    }
    
    public RuleProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }
    
    public RuleProperty(Replicant replicant) {
        super(replicant);
    }
    
    /**
     * @see SelectMultipleProperty
     */
    public String[] getValues() {
        // Unlike the parent, there is no external-property branch: only the isSelected flags of
        // the options count, and the result follows the array order from getOptions.
        SelectOption[] options = getOptions();
        List optionVector = new ArrayList();

        for (int i = 0; i < options.length; i++)
            if (options[i].getIsSelected())
                optionVector.add(options[i].getValue());

        String[] values = new String[optionVector.size()];
        Iterator i = optionVector.iterator();
        int cnt = 0;
        while (i.hasNext())
            values[cnt++] = (String) i.next();

        return values;
    }
    
    /**
     * Set multiple values for this property.
     * 
     * @see SelectMultipleProperty#setValues(String[])
     */
    public boolean setValues(Collection rules, String[] values) {
        SelectOption[] options = getOptions();

        // A length mismatch counts as a change at once, so the loop below is skipped and the
        // options are rebuilt straight from the rules list.
        boolean isChanged = (options.length != values.length);

        // The loop stops at the first difference, so options after that point keep their old
        // flags; this is harmless because a change leads to a full rebuild.
        for (int i = 0; i < options.length && !isChanged; i++) {

            boolean thisIsSelected = options[i].getIsSelected();
            int thisOrder = options[i].getOrder();

            // Each option is first cleared and then marked again if it matches a requested value,
            // taking that value's 1-based index as its Order; for example, values [b, a] give b
            // Order 1 and a Order 2.
            options[i].setIsSelected(false);
            for (int j = 0; j < values.length; j++) {
                if (options[i].getValue().equals(values[j])) {
                    options[i].setIsSelected(true);
                    options[i].setOrder(j + 1);
                }
            }

            if ((thisIsSelected != options[i].getIsSelected()) 
                    || (thisOrder != options[i].getOrder())) {
                isChanged = true;
            }
        }

        if (isChanged) {
            // Rebuilding keeps only the values that have a matching LabelValueBean in rules. An
            // unmatched value is dropped silently, but the index still advances, so the Orders can
            // skip a number.
            removeOptions();

            for (int i = 0; i < values.length; i++) {
                Element optionNode;
                Iterator iter = rules.iterator();
                while (iter.hasNext()) {
                    LabelValueBean option = (LabelValueBean)iter.next();
                    if (option.getValue().equals(values[i])) {
                        optionNode = addOption(option);
                        optionNode.addAttribute("Order", Integer.toString(i+1));
                        optionNode.addAttribute("Selected", Constants.TRUE);
                        break;
                    }
                }
            }
        }

        return isChanged;
    }
    
    /**
     * Sets the following data into the Hashtable:
     * 
     * <ul>
     *   <li>&lt;datumName>Display - list of the selected display values</li>
     *   <li>&lt;datumName>        - list of the selected values</li>
     * </ul>
     */
    public static void processDatum(Hashtable h, Element e) {
        // Get the datum name
        String name = BaseProperty.getName(e);
        
        // Get the selected values
        List options = e.selectNodes("Option[@Selected='" 
        		+ Constants.TRUE + "']");
        
        // Each selected option must carry an Order attribute and both Display and Value children;
        // a missing Order throws right away, and a missing child makes element() return null.
        int length = options.size();
        Hashtable displays = new Hashtable(length);
        Hashtable values = new Hashtable(length);
        
        Iterator it = options.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            String order = el.attributeValue("Order");
            if (null == order)
                throw new RuntimeException(
                		"Missing required attribute Order: " + e.asXML());
            displays.put(order,el.element("Display").getText());
            values.put(order, el.element("Value").getText());
        }

        // Sort the hashtables into the lists that we add to the parameters
        List sortedDisplays = new ArrayList();
        List sortedValues = new ArrayList();
        Enumeration enm = displays.sortedKeys(StringUtil.getLongComparator());
        while (enm.hasMoreElements()) {
            Object key = enm.nextElement();
            sortedDisplays.add(displays.get(key));
            sortedValues.add(values.get(key));
        }
        // Unlike the parent version, this one does not return early when nothing is selected, so
        // both keys get empty lists.
        h.append(name + "Display", sortedDisplays);
        h.append(name, sortedValues);
    }
    
    /**
     * @see BaseProperty
     */
    public void calculatePageAttributes(PageAttributes attributes) {
        // Do nothing.  Rules contribute no page attributes.
    }

    /**
     * Rules are not optimizable.
     * 
     * @return false
     */
    public boolean isOptimizable() {
    	return false;
	}

    /**
     * Rules are not optimizable.
     * 
     * @return false
     */
	public boolean canBeOptimized() {
		return false;
	}
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(super.toString());
		buff.append("Rule {");
		buff.append("  Values=");
		buff.append(getValue());
		buff.append("\n  ActionParameters=");
		buff.append(mActionParameters);
		buff.append("\n  mContentTypes=");
		buff.append(mContentTypes);
		buff.append("\n  mIsStopOnFirstTrue=");
		buff.append(mIsStopOnFirstTrue);
		buff.append("\n  mEventVisitor=");
		buff.append(getEventVisitor());
		buff.append("}\n");
		return buff.toString();
	}
	public void validate(List l) {

		// Boolean.valueOf accepts "true" in any case, and an absent attribute defaults to FALSE,
		// so only an explicit true value records the error.
		boolean isRep = Boolean.valueOf(mElement.attributeValue("Replicatable", Constants.FALSE));
		if (isRep)
			l.add(new PropertyError(new String[]{getID()}, 
					"ComponentProperties.Error.Validation.repltruenotallowed"));
 
	}
	/**
	 * Set the attribute value representing a "compound value" which contains a
	 * delimited set of rule names 
	 */
	public boolean setValue(String compoundValue) {
		//convert compound value param to list of Lv beans.
		List<LabelValueBean> ruleLVBeans = new ArrayList<LabelValueBean>();
		// A blank input leaves the list empty, so the call below removes every option and leaves
		// the rule unselected. The parts are split on plain commas with no trimming, so "a, b"
		// passes " b" on to getRuleName.
		if (StringUtils.isNotBlank(compoundValue)) {
			String values[] = compoundValue.split(",");
			for (String value : values) {
				String ruleName = RulesFileType.RULE.getRuleName(value);
				LabelValueBean lvBean = new LabelValueBean(RulesFileType.getRuleFileName(ruleName), ruleName);
				ruleLVBeans.add(lvBean);
			}
		}
		removeOptions();
        Element optionNode;
        // Orders run from 1 in input order; for example, "x,y" gives x Order 1 and y Order 2, both
        // selected.
        int order = 1;
        for ( LabelValueBean option : ruleLVBeans) {
            optionNode = addOption(option);
            optionNode.addAttribute("Order", String.valueOf(order++));
            optionNode.addAttribute("Selected",Constants.TRUE);
		}
		// Always reports a change, even when the new options equal the old ones.
		return true;
	}
	
	/**
	 * determines if processing should continue if one rule evaluates to true
	 * @return whether or not processing should continue if one rule evaluates to true
	 */
	public boolean isStopOnFirstTrue() {
		// Boolean.parseBoolean treats anything other than a case-insensitive "true", including an
		// absent attribute, as false. The result is then cached.
		if(null == mIsStopOnFirstTrue) {
			mIsStopOnFirstTrue = Boolean.parseBoolean(
					mElement.attributeValue(
							"StopOnFirstTrue","false"));	
		}
		return mIsStopOnFirstTrue;
	}
	
	/**
	 * gets the name of the event visitor handler 
	 * which will invoke this group of rules
	 * @return the name of the event visitor
	 */
	public String getEventVisitor() {
		return mElement.attributeValue("EventVisitor");
	}
	
	/**
	 * gets the parameters to be passed to the action processor
	 * upon successful/failed rule execution
	 * @return the action parameters
	 */
	public Map<String,String> getActionParameters() {
		// The map is built once and the same instance is returned each time, so edits by callers
		// persist in this object.
		if(null == mActionParameters) {
			mActionParameters = new HashMap<String,String>();
			Element eActionParameters = mElement.element(ELEMENT_ACTION_PARAMETERS);
			if(null != eActionParameters) {
				// Each Param adds Name to text; a repeated Name keeps the later text, and a Param
				// with no Name goes in under a null key.
				List<Element> params = eActionParameters.elements("Param");
				for (Element eParam : params )
					mActionParameters.put(
							eParam.attributeValue("Name"), 
							eParam.getText());			
			}
		}
		return mActionParameters;
	}
	
	
	public List<String> getContentTypes() {
		// Content types are read in document order from the ContentType children, and an absent
		// ContentTypes element gives an empty list.
		if(null == mContentTypes) {
			mContentTypes = new LinkedList<String>();
			Element eContentTypes = mElement.element(ELEMENT_CONTENT_TYPES);
			if(null != eContentTypes) {
				List<Element> types = eContentTypes
						.elements(ELEMENT_CONTENT_TYPE);
				for(Element type : types) {					
					mContentTypes.add(type.getText());
				}
			}			
		}
		return mContentTypes;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Set getDependantURIs(EndUserSite site) {
		// Each selected value becomes one rule URI built from its relative vpath; the set is sized
		// to the number of selected values.
		String values[] = getValues();
		Set<DependentURI> relativeVPaths = new HashSet<DependentURI>(values.length);
		for(String value : values) {
			String relativeVPath = RulesFileType.RULE.getRelativeVpath(value);
			relativeVPaths.add(DependentURI.createRuleURI(relativeVPath));
		}
		return relativeVPaths;
	}
	
	 public static Element convertToDatum(JSONObject jsonProperty) throws JsonConversionException {
        Element datum = SelectMultipleProperty.convertToDatum(jsonProperty);
        try {
            // A contentTypes key holding an empty array writes an empty ContentTypes element,
            // whereas an absent key writes the single default.
            if (jsonProperty.has(JSON_CONTENT_TYPES))
            {
                JSONArray contentTypesJson = jsonProperty.getJSONArray(JSON_CONTENT_TYPES);
                Element contentTypesElem = datum.addElement(ELEMENT_CONTENT_TYPES);
                for (int i = 0; i < contentTypesJson.length(); i++)
                {
                    String contentType = contentTypesJson.getString(i);
                    contentTypesElem.addElement(ELEMENT_CONTENT_TYPE, contentType);
                }
            }
            else 
            {
                Element contentTypesElem = datum.addElement(ELEMENT_CONTENT_TYPES);
                contentTypesElem.addElement(ELEMENT_CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
            }
            if (jsonProperty.has(JSON_ACTION_PARAMETERS))
            {
                JSONArray actionParamsJson = jsonProperty.getJSONArray(JSON_ACTION_PARAMETERS);
                Element actionParamsElem = datum.addElement(ELEMENT_ACTION_PARAMETERS);
                for (int i = 0; i < actionParamsJson.length(); i++)
                {
                    // Each array entry must be an object with both the name and value keys; a
                    // missing one raises a JSONException, which is wrapped below.
                    JSONObject actionParamJson = actionParamsJson.getJSONObject(i);
                    Element actionParamElem = actionParamsElem.addElement("Param");
                    
                    actionParamElem.addAttribute("Name", actionParamJson.getString(JSON_NAME));
                    actionParamElem.setText(actionParamJson.getString(JSON_VALUE));
                }
            }
        } catch (JSONException e) {
            throw new JsonConversionException(jsonProperty, "There was an error parsing the rule property keys", e);
        }
        return datum;
    }

    public static JSONObject convertToJson(Element datum) throws JsonConversionException {
        JSONObject jsonObject = SelectMultipleProperty.convertToJson(datum);
        try {
            // ContentTypes and ActionParameters are emitted only when their elements exist, so a
            // datum without ContentTypes converts back to a JSON object without contentTypes,
            // which convertToDatum then turns into the default.
            if (null != datum.element(ELEMENT_CONTENT_TYPES))
            {
                JSONArray jsonContentTypes = new JSONArray();
                // Every child element is read here whatever its name, not only ContentType
                // children.
                Iterator<Element> it = datum.element(ELEMENT_CONTENT_TYPES).elementIterator();
                while (it.hasNext()) {
                    Element contentTypeElem = it.next();
                    jsonContentTypes.put(contentTypeElem.getText());
                }
                jsonObject.put(JSON_CONTENT_TYPES, jsonContentTypes);
            }
            if (null != datum.element(ELEMENT_ACTION_PARAMETERS))
            {
                JSONArray jsonActionParams = new JSONArray();
                // Every child is treated as a Param, with its Name attribute and text copied into
                // a name and value pair.
                Iterator<Element> it = datum.element(ELEMENT_ACTION_PARAMETERS).elementIterator();
                while (it.hasNext()) {
                    Element actionParamElem = it.next();
                    JSONObject actionParamJson = new JSONObject();
                    actionParamJson.put(JSON_NAME, actionParamElem.attributeValue("Name"));
                    actionParamJson.put(JSON_VALUE, actionParamElem.getText());
                    jsonActionParams.put(actionParamJson);
                }
                jsonObject.put(JSON_ACTION_PARAMETERS, jsonActionParams);
            }
        } catch (JSONException e) {
            throw new JsonConversionException("There was an error converting the element to json", e);
        }
        return jsonObject;
    }
}
