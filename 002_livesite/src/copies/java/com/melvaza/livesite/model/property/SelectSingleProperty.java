package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.system.Constants;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A list of options, from which only one may be selected.
 */
public class SelectSingleProperty extends BaseSelectProperty {
    private static final long serialVersionUID = 1L;

    public SelectSingleProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    public SelectSingleProperty(Replicant r) {
        super(r);
    }

    /**
     * @see com.melvaza.livesite.model.property.BaseSelectProperty#getOptions()
     */
    public SelectOption[] getOptions() {
        SelectOption[] options = super.getOptions();
        // If this is a single select that uses external values AND it has options,
        // iterate over the values, and if the current selection is not in the list, reset the
        // value to the first selection
        if (getIsExternal() && (0 != options.length)) {
            // Repair for external values: if the current value is found among the options, that
            // option is marked selected.
            String selectedValue = getValue();
            boolean foundSelected = false;
            for (int x = 0; x < options.length && foundSelected == false; x++) {
                if (options[x].getValue().equals(selectedValue)) {
                    options[x].setIsSelected(true);
                    foundSelected = true;
                }
            }
            if (!foundSelected) {
                // When the current value is not found, falls back to the first option. It writes
                // that option's value into the first Option element and sets mIsAutoUpdated, so
                // later setValue calls report a change.
                options[0].setIsSelected(true);
                String value = options[0].getValue();
                String label = options[0].getLabel();
                this.setValue(value, label);
                mIsAutoUpdated = true;
            }
        }
        return options;
    }

    /**
     * Returns the value of the option chosen in this list.
     *
     * @return string value of the chosen option
     */
    public String getValue() {
        // The first option with Selected="true" in document order. Returns "" when none is
        // selected.
        Element selectedOption = (Element) mElement.selectSingleNode("Option[@Selected='" + Constants.TRUE + "']");
        if (null != selectedOption) {
            return selectedOption.element("Value").getText();
        } else {
            return "";
        }
    }

    /**
     * Sets a particular value as being the selected value of this property, writing it into the
     * first option of this Property.
     *
     * @param value String value of the selected option
     * @param label String display name to be displayed for the selected option.
     * @return true if the option's value changed, otherwise whether the options were auto-updated.
     */
    public boolean setValue(String value, String label) {
        // Always writes into the first Option element, creating it as selected with empty Display
        // and Value when it is missing.
        Element nodeOption = mElement.element("Option");
        if (null == nodeOption) {
            nodeOption = mElement.addElement("Option");
            nodeOption.addAttribute("Selected", Constants.TRUE);
            nodeOption.addElement("Display");
            nodeOption.addElement("Value");
        }

        SelectOption option = new SelectOption(nodeOption);

        // The label is updated only when the value differs, so the same value with a new label
        // leaves the label as it is.
        if (!option.getValue().equals(value)) {
            option.setLabel(label);
            option.setValue(value);
            resetOptions();
            return true;
        } else {
            return mIsAutoUpdated;
        }
    }

    /**
     * Set the value of this property to the value specified in 'value'. This is the value -
     * not the display text, as in setValue(value, display).
     *
     * @param value   String value to be selected.
     * @return   Boolean will be true unless the property has not changed value as a result of
     * performing this action
     */
    public boolean setValue(String value) {
        boolean isChanged = mIsAutoUpdated;
        // Reads through super.getOptions, so the external-value repair in this class's getOptions
        // does not run here.
        SelectOption[] options = super.getOptions();
        for (int i = 0; i < options.length; i++) {
            boolean thisIsSelected = options[i].getIsSelected();
            // Every option whose value equals value becomes selected. All others are deselected
            // and lose their Order.
            options[i].setIsSelected(options[i].getValue().equals(value));
            isChanged = isChanged || (thisIsSelected != options[i].getIsSelected());
        }
        return isChanged;
    }


    public boolean setDependentDatumParameter(String value, String id) {
        boolean isChanged = false;
        // first DatumParameter whose text equals the value, matched without building an XPath
        Element datumParameter = null;
        Iterator it = mElement.elements("DatumParameter").iterator();
        // Stops at the first DatumParameter whose text equals value.
        while (it.hasNext() && null == datumParameter) {
            Element candidate = (Element) it.next();
            if (candidate.getStringValue().equals(value)) {
                datumParameter = candidate;
            }
        }
        // Without a matching DatumParameter nothing changes. A match must have a SourceID
        // attribute, or this line throws NullPointerException.
        if (null == datumParameter) {
            return isChanged;
        }
        Attribute datumParameterAttribute = datumParameter.attribute("SourceID");
        String originalValue = datumParameterAttribute.getValue();
        if (!id.equals(originalValue)) {
            datumParameterAttribute.setValue(id);
            isChanged = true;
        }
        return isChanged;
    }

    // overrides toString() method
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("SelectSingle Selected Value [" + getValue() + "]\n");
        return buff.toString();
    }

    /**
     * @param h Hashtable that result will be accumulated in.
     * @param e Element representing a select single property.
     */
    public static void processDatum(com.melvaza.livesite.common.util.Hashtable h, Element e) {
        String name = BaseProperty.getName(e);
        Element selectedOption = (Element) e.selectSingleNode("Option[@Selected='true']");
        // No selected option means nothing is appended for this property.
        if (null == selectedOption) {
            return;
        }
        h.append(name, selectedOption.element("Value").getText());
        h.append(name + "Display", selectedOption.element("Display").getText());
    }
}
