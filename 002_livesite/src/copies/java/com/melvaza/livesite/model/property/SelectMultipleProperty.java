/*
 * A SelectMultipleProperty keeps several selected options as Option children of a dom4j element,
 * each marked Selected and numbered by an Order attribute. getValues reports the selection. For
 * external properties it takes Option elements whose values still appear in getOptions; a vanished
 * value sets mIsAutoUpdated, which setValues(String[]) then reports as a change. The setValues
 * overloads either reselect and renumber the existing options or rebuild them outright.
 * processDatum reads a serialized element back into value and display lists sorted by Order.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.system.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class SelectMultipleProperty extends BaseSelectProperty {
    private static final long serialVersionUID = 1L;

    public SelectMultipleProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    public SelectMultipleProperty(Replicant r) {
        super(r);
    }

    public SelectOption[] getOptions() {
        if (null == mOptions) {
            // Sorts only while mOptions is null; later calls return mOptions as it stands.
            Arrays.sort(super.getOptions(), new OptionOrderComparator());
        }
        return mOptions;
    }

    public String getValue() {
        // Joins the values with commas: {"a","b"} gives "a,b", and no values give an empty string.
        return StringUtils.join(getValues(), ",");
    }

    public String[] getValues() {
        SelectOption[] options = getOptions();
        String[] values;
        if (getIsExternal()) {
            // For external properties, reads every Option element in document order, selected or
            // not, and keeps only values found among getOptions.
            List opt = mElement.selectNodes("Option");
            List vals = new ArrayList();
            Iterator it = opt.iterator();
            while (it.hasNext()) {
                Element option = (Element) it.next();
                String val = option.element("Value").getText();
                // Only add to valid values if it is found in the options.
                boolean found = false;
                for (int j = 0; j < options.length && !found; j++) {
                    if (options[j].getValue().equals(val)) {
                        vals.add(val);
                        found = true;
                    }
                }
                if (!found) {
                    // A stored value missing from the options marks the property as auto-updated
                    // rather than failing.
                    mIsAutoUpdated = true;
                }
            }
            values = (String[]) (String[]) vals.toArray(new String[vals.size()]);
        } else {
            // For non-external properties, returns the values of selected options in the order
            // getOptions returns them.
            List optionVector = new ArrayList();
            for (int i = 0; i < options.length; i++) {
                if (options[i].getIsSelected()) {
                    optionVector.add(options[i].getValue());
                }
            }

            values = new String[optionVector.size()];
            Iterator i = optionVector.iterator();
            int cnt = 0;
            while (i.hasNext()) {
                values[cnt] = (String) i.next();
                cnt++;
            }
        }
        return values;
    }

    public boolean setValues(String[] values) {
        // Starts true if getValues dropped a stale external value, so that change is reported even
        // when the loop alters nothing.
        boolean isChanged = mIsAutoUpdated;
        SelectOption[] options = getOptions();
        for (int i = 0; i < options.length; i++) {
            boolean thisIsSelected = options[i].getIsSelected();
            int thisOrder = options[i].getOrder();
            options[i].setIsSelected(false);
            // If a value repeats in the array, the last index sets the order. Example: options A,
            // B, C with values {"C","A"} leave C at order 1, A at order 2, and B unselected with
            // no Order.
            for (int j = 0; j < values.length; j++) {
                if (options[i].getValue().equals(values[j])) {
                    options[i].setIsSelected(true);
                    options[i].setOrder(j + 1);
                }
            }
            isChanged = isChanged || (((thisIsSelected != options[i].getIsSelected()) || (thisOrder != options[i]
                    .getOrder())));
        }

        return isChanged;
    }

    /**
     * Sets the selected values of this object to be the values in the arrays provided to the
     * method.
     *
     * @param values    Array of corresponding values
     * @param labels    Array of corresponding display values
     * @return          true if the values changed
     */
    public boolean setValues(String[] values, String[] labels) {
        // Arrays.equals is order-sensitive, so the same values in a different order still cause a
        // rebuild.
        if (Arrays.equals(values, getValues())) {
            return false;
        }
        // Options are then written straight into the element. labels must be empty or at least as
        // long as values, or labels[i] throws.
        removeOptions();
        resetOptions();
        for (int i = 0; i < values.length; i++) {
            Element e = mElement.addElement("Option");
            e.addAttribute("Order", Integer.toString(i + 1));
            e.addAttribute("Selected", Constants.TRUE);
            // Display and Value children must exist before the SelectOption setters write into
            // them.
            e.addElement("Display");
            e.addElement("Value");
            SelectOption option = new SelectOption(e);
            option.setValue(values[i]);
            if (labels.length > 0) {
                option.setLabel(labels[i]);
            }
        }
        return true;
    }

    public boolean setDependentDatumParameter(String value, String id) {
        boolean isChanged = false;
        // first DatumParameter whose text equals the value, matched without building an XPath
        Element datumParameter = null;
        Iterator it = mElement.elements("DatumParameter").iterator();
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

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("SelectMultiple Selected Values [" + getValue() + "]\n");
        return buff.toString();
    }

    /**
     * Ensures results is in correct order
     *
     * @param h Hashtable that result will be accumulated in.
     * @param e Element representing a select multiple if all selected options are included in the
     *          Hashtable. whether or not all options are included depends on the property.
     */
    public static void processDatum(com.melvaza.livesite.common.util.Hashtable h, Element e) {
        String name = BaseProperty.getName(e);
        List options = e.selectNodes("Option[@Selected='" + Constants.TRUE + "']");
        // Nothing is appended when no option is selected.
        if (options.isEmpty()) {
            return;
        }
        Hashtable displays = new Hashtable(options.size());
        Hashtable values = new Hashtable(options.size());
        Iterator it = options.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            // An Option without an Order attribute aborts the whole read.
            String order = el.attributeValue("Order");
            if (null == order) {
                throw new RuntimeException("Element missing required attribute Order: " + el.asXML());
            }
            displays.put(order, el.element("Display").getText());
            values.put(order, el.element("Value").getText());
        }

        List sortedDisplays = new ArrayList();
        List sortedValues = new ArrayList();
        // Keys are sorted with StringUtil.getLongComparator, and both lists follow that order.
        Enumeration enm = displays.sortedKeys(StringUtil.getLongComparator());
        while (enm.hasMoreElements()) {
            Object key = enm.nextElement();
            sortedDisplays.add(displays.get(key));
            sortedValues.add(values.get(key));
        }

        h.append(name + "Display", sortedDisplays);
        h.append(name, sortedValues);
    }
}
