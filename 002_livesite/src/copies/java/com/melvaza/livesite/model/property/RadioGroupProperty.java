package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.model.PropertyParentIfc;

import org.dom4j.Element;

/**
 * Class for the RadioGroup parameter type
 * */
public class RadioGroupProperty extends BaseSelectProperty {

    private static final long serialVersionUID = 1L;

    public RadioGroupProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }
    
    public RadioGroupProperty(Replicant r){
        super(r);
    }

    /**
     * Returns the list of Options for this RadioGroup
     * 
     * @return Array of SelectOption objects
     * @see SelectOption
     */
    public SelectOption[] getOptions() {
        // Runs only for external options with at least one entry. Only the first option with the
        // stored value is marked. If none matches, the first option is selected and written back,
        // and mIsAutoUpdated makes later setValue calls report a change.
        SelectOption[] options = super.getOptions();

        if (getIsExternal() && 0 != options.length) {
            String selectedValue = getValue();
            boolean foundSelected = false;
            for (int x=0; x<options.length && !foundSelected; x++){
                if (options[x].getValue().equals(selectedValue)) {
                    options[x].setIsSelected(true);
                    foundSelected = true;
                }
            }

            if (!foundSelected) {
                options[0].setIsSelected(true);
                setValue(options[0].getValue(), options[0].getLabel());
                mIsAutoUpdated = true;
            }
        }
        return options;
    }

    /**
     * Returns the value of the selected option
     *
     * @return  String value of Value field of selected option
     */
    public String getValue() {
        // The first Option whose Selected equals Constants.TRUE wins. With none selected this
        // returns "". A selected Option lacking a Value child throws NullPointerException.
        Element selectedOption =
            (Element) mElement.selectSingleNode("Option[@Selected='" + com.melvaza.livesite.system.Constants.TRUE + "']");

        if (null != selectedOption) {
            return selectedOption.element("Value").getText();
        }

        return "";
    }

    /**
     * Sets the value and label of the first option if its value differs
     * from the given one
     *
     * @param   value       The new value to set as the selected option
     * @param   label       Human readable label option (for display)
     *
     * @return  True if the value was change, false otherwise
     */
    public boolean setValue(String value, String label) {
        // Rewrites the first Option element, not the selected one, so at least one Option is
        // required. When unchanged, it returns mIsAutoUpdated so an earlier automatic selection
        // still counts as a change.
        SelectOption option = new SelectOption(mElement.element("Option"));
        if (!option.getValue().equals(value)) {
            option.setLabel(label);
            option.setValue(value);
            super.resetOptions();
            return true;
        }
        return mIsAutoUpdated;
    }

    /**
     * Sets which option is selected based upon the value
     *
     * @param   value       The new value to set as the selected option
     *
     * @return  True if the value was updated
     */
    public boolean setValue(String value) {

        // Every option is re-flagged. All options with an equal value become selected, and an
        // unknown value deselects all. Returns true if any flag flipped or an auto-update
        // happened.
        boolean isChanged = mIsAutoUpdated;
        SelectOption[] options = super.getOptions();
        for(int i = 0; i < options.length; i++ ) {
            boolean thisIsSelected = options[i].getIsSelected();
            options[i].setIsSelected(options[i].getValue().equals(value));
            isChanged = isChanged || thisIsSelected != options[i].getIsSelected();
        }
        return isChanged;
    }

    /**
     * Displays list of Options, highlighting the selected one(s)
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());

        buff.append("RadioGroup Selected Value [" + getValue() + "]\n");
        return buff.toString();
    }
    
    /**
     * Adds the value and display text of the selected option, if any
     * @param h    Hashtable instance that contains the JSP parameter names & values
     * @param e    Datum to be processed
     */
    public static void processDatum(Hashtable h, Element e) {
        String name = BaseProperty.getName(e);
        
        // Matches the literal 'true'. With no selected option, nothing is added. Otherwise, for
        // name "Size", this adds "Size" and "SizeDisplay", and both Value and Display children
        // must exist.
        Element selectedOption = (Element) e.selectSingleNode("Option[@Selected='true']");
        if (null == selectedOption) {
            return;
        } else {
            h.append(name, selectedOption.element("Value").getText());
            h.append(name + "Display", selectedOption.element("Display").getText());
        }
    }
}
