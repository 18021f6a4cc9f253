/*
 * Holds one node of a module state tree (name, path, default and exposed flags, default parameter
 * values and optional child states) and converts it to and from dom4j XML. parse reads IsDefault
 * and IsExposed attributes, Name and Path elements, DefaultParamValue entries under
 * DefaultParamValues, and a nested States element, which parseAll turns into child ModuleStates
 * that each parse themselves, so the whole tree is built recursively. toElement writes the same
 * shape back, and the static toElement(List) wraps a list of states in a States element, so output
 * from toElement can be read again by parse.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Used to store module states.  
 * Each state (or sub-state) has a name, a path and list of parameter values.
 */
public class ModuleState implements Serializable, XmlEmittable, XmlParseable {

    private static final long serialVersionUID = -4879299405175157276L;

    // XML Format element and attribute names.
    public static final String ELEMENT_STATES = "States";
    public static final String ELEMENT_STATE = "State";
    public static final String ATTR_IS_DEFAULT = "IsDefault";
    public static final String ATTR_IS_EXPOSED = "IsExposed";
    public static final String ATTR_NAME = "Name";
    public static final String ELEMENT_NAME = "Name";
    public static final String ELEMENT_PATH = "Path";
    public static final String ELEMENT_PARAM_VALUES = "DefaultParamValues";
    public static final String ELEMENT_PARAM_VALUE = "DefaultParamValue";
    
    private String name;
    private String path;
    private boolean isDefault = false;
    private boolean isExposed = true;
    /**
     * Keys are parameter names from the Name attribute and values are the element text; parse adds
     * to this map rather than replacing it.
     */
    private Map<String, String> defaultParamValues = new HashMap<String, String>();
    /**
     * Stays null for a leaf state; parse sets it only when a States child element exists, and
     * toElement emits child states only when it is non-null.
     */
    private List<ModuleState> childStates;

    /**
     * Constructor
     */
    public ModuleState() {
    }

    /**
     * Copy constructor
     */
    public ModuleState(ModuleState mCopy) {
        // The map and child list are assigned by reference, so the copy and the source share them
        // and a change made through either is seen by both.
        this.name = mCopy.name;
        this.isDefault = mCopy.isDefault;
        this.isExposed = mCopy.isExposed;
        this.path = mCopy.path;
        this.defaultParamValues = mCopy.defaultParamValues;
        this.childStates = mCopy.childStates;
    }
        
    /**
     * Constructs a ModuleState object from XML definition.
     */
    public ModuleState(Element e) {
        parse(e);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isExposed() {
        return isExposed;
    }

    public void setExposed(boolean isExposed) {
        this.isExposed = isExposed;
    }

    public Map<String, String> getDefaultParamValues() {
        return defaultParamValues;
    }

    public void setDefaultParamValues(Map<String, String> defaultParamValues) {
        this.defaultParamValues = defaultParamValues;
    }

    public List<ModuleState> getChildStates() {
        return childStates;
    }

    public void setChildStates(List<ModuleState> childStates) {
        this.childStates = childStates;
    }
    
    /**
     * Convenience method to create a List of ModuleStates from an Element that contains sub states.
     */
    public static List<ModuleState> parseAll(Element e) {
        List<ModuleState> moduleStates = new ArrayList<ModuleState>();
        for (Object stateObj : e.elements(ELEMENT_STATE)) {
            Element stateElem = (Element) stateObj;
            moduleStates.add(new ModuleState(stateElem));
        }
        return moduleStates;
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlParseable#parse(org.dom4j.Element)
     */
    @Override
    public void parse(Element root) {
        // Boolean.parseBoolean returns false for a missing attribute, so a State element without
        // IsExposed parses as unexposed even though the field starts as true.
        isDefault = Boolean.parseBoolean(root.attributeValue(ATTR_IS_DEFAULT));
        isExposed = Boolean.parseBoolean(root.attributeValue(ATTR_IS_EXPOSED));
        name = root.elementText(ELEMENT_NAME);
        path = root.elementText(ELEMENT_PATH);
        Element defaultPathValuesElem = root.element(ELEMENT_PARAM_VALUES);
        if (defaultPathValuesElem != null) {
            for (Object pathValueObj : defaultPathValuesElem.elements(ELEMENT_PARAM_VALUE)) {
                Element pathValueElem = (Element)pathValueObj;
                // A repeated parameter name keeps only the last value read, because HashMap.put
                // replaces the earlier entry.
                defaultParamValues.put(pathValueElem.attributeValue(ATTR_NAME), pathValueElem.getText());
            }
        }
        
        // Parse child states, if any.
        Element childStatesElem = root.element(ELEMENT_STATES);
        if (childStatesElem != null) {
            // Each child element goes through the ModuleState(Element) constructor, so nesting of
            // any depth is parsed.
            childStates = parseAll(childStatesElem);
        }
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
     */
    @Override
    public Element toElement() {
        return toElement(ELEMENT_STATE);
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement(java.lang.String)
     */
    @Override
    public Element toElement(String elementName) {
        // The root takes the caller's name, but child states are always written as State elements
        // through the static toElement.
        Element statesElem = DocumentHelper.createElement(elementName);
        statesElem.addAttribute(ATTR_IS_DEFAULT, String.valueOf(isDefault));
        statesElem.addAttribute(ATTR_IS_EXPOSED, String.valueOf(isExposed));
        statesElem.addElement(ELEMENT_NAME).setText(name);
        statesElem.addElement(ELEMENT_PATH).setText(path);
        
        // An empty map still writes an empty DefaultParamValues element; only a null map leaves it
        // out.
        if (defaultParamValues != null) {
            Element defaultValuesElem = statesElem.addElement(ELEMENT_PARAM_VALUES);
            for (String pathParam : defaultParamValues.keySet()) {
                Element defaultValueElem = defaultValuesElem.addElement(ELEMENT_PARAM_VALUE);
                defaultValueElem.addAttribute(ATTR_NAME, pathParam);
                defaultValueElem.setText(defaultParamValues.get(pathParam));
            }
        }
        
        // Add child states.
        if (childStates != null) {
            // Children are wrapped in a States element, which matches what parse looks for on the
            // way back in.
            statesElem.add(toElement(childStates));
        }
        
        return statesElem;
    }

    /**
     * Writes each state with its default State element name, in list order.
     */
    public static Element toElement(List<ModuleState> moduleStates) {
        Element statesElem = DocumentHelper.createElement(ELEMENT_STATES);
        for (ModuleState state : moduleStates) {
            statesElem.add(state.toElement());
        }
        return statesElem;
    }
}
