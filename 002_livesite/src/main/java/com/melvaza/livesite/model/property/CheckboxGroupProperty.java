/*
 * Multi-select property whose selection lives in Option elements. For local options, each option's
 * selected flag is the state, and setValues toggles those flags. For external options, the chosen
 * Option elements are copied under the property's element, and getValues keeps only those still
 * present in the fetched list, flagging an auto-update when one has gone. processDatum reads the
 * selected options of a raw element into a Hashtable under the property's name.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.system.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CheckboxGroupProperty extends BaseSelectProperty {

    private static final long serialVersionUID = 1L;

    /**
     * XPath for the Option children whose Selected attribute equals Constants.TRUE; processDatum
     * uses it.
     */
    public static final String DATUM_SELECT = "Option[@Selected='" + Constants.TRUE + "']";

    /**
     * Standard Constructor
     * 
     * @param parent
     * @param element
     */
    public CheckboxGroupProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    /**
     * Replicant Constructor
     * 
     * @param r
     */
    public CheckboxGroupProperty(Replicant r) {
        super(r);
    }

    /**
     * Joins the selected values with StringUtil.join using a comma separator.
     */
    public String getValue() {
        return StringUtil.join(",", getValues());
    }

    public String[] getValues() {
        String[] values;
        SelectOption[] options = getOptions();
        // External selections are the Option children stored on this element, checked against the
        // freshly fetched options.
        if (getIsExternal()) {
            List optionElements = this.mElement.selectNodes(ELEMENT_OPTION);
            List vals = new ArrayList(optionElements.size());
            Iterator it = optionElements.iterator();
            while (it.hasNext()) {
                Element option = (Element) it.next();
                String val = option.element(ELEMENT_VALUE).getText();
                boolean found = false;
                for (int j = 0; j < options.length && !found; j++) {
                    if (options[j].getValue().equals(val)) {
                        vals.add(val);
                        found = true;
                    }
                }
                // A stored value no longer offered externally is dropped and marks the property
                // auto-updated, so the next setValues reports a change.
                if (!found) {
                    mIsAutoUpdated = true;
                }
            }
            values = (String[]) vals.toArray(new String[vals.size()]);
        } else {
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

    public boolean setValues(String values[]) {
        // Starts from mIsAutoUpdated so an earlier auto-drop counts as a change. The external
        // branch replaces this with setExternalValues, which always returns true.
        boolean isChanged = mIsAutoUpdated;
        if (getIsExternal()) {
            isChanged = setExternalValues(values);
        } else {
            SelectOption[] options = getOptions();
            for (int i = 0; i < options.length; i++) {
                boolean thisIsSelected = options[i].getIsSelected();
                options[i].setIsSelected(false);
                for (int j = 0; j < values.length; j++) {
                    if (options[i].getValue().equals(values[j])) {
                        options[i].setIsSelected(true);
                    }
                }
                // Options A, B and C with B selected, set to {"A"}: B turns off and A turns on, so
                // the result is true. A value that matches no option is ignored.
                isChanged = isChanged || (thisIsSelected != options[i].getIsSelected());
            }
        }
        return isChanged;
    }

    /**
     * Replaces the stored selection with copies of the matching external Option elements, in the
     * order the values were given. A value found twice is stored twice.
     */
    private boolean setExternalValues(String[] values) {
        Element data = DocumentHelper.createElement("Data");
        getExternalValue(data);
        // Values missing from the external Options list are ignored. Each one is looked up before the
        // current selection is detached.
        Element[] opts = new Element[values.length];
        // Marks Selected on the fetched scratch copy, so the copies added below carry the
        // attribute.
        for (int i = 0; i < values.length; i++) {
            Element e = findExternalOption(data, values[i]);
            if (e == null) {
                continue;
            }
            e.addAttribute("Selected", "true");
            opts[i] = e;
        }
        // All current Option children are removed even when no value matched, leaving an empty
        // selection.
        List options = this.mElement.selectNodes(ELEMENT_OPTION);
        Iterator it = options.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            e.detach();
        }
        for (int i = 0; i < opts.length; i++) {
            if (opts[i] != null) {
                this.mElement.add(opts[i].createCopy());
            }
        }
        // Always reports a change, whether or not the selection differs.
        return true;
    }

    // Finds the first Options/Option whose Value equals the given value,
    // without building an XPath expression from the value.
    private static Element findExternalOption(Element data, String value) {
        // Searches only Options/Option directly under the given element and compares each Value
        // child's full text exactly.
        Iterator candidates = data.selectNodes(ELEMENT_OPTIONS + "/" + ELEMENT_OPTION).iterator();
        while (candidates.hasNext()) {
            Element candidate = (Element) candidates.next();
            Iterator valueIt = candidate.elementIterator(ELEMENT_VALUE);
            while (valueIt.hasNext()) {
                if (((Element) valueIt.next()).getStringValue().equals(value)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("CheckboxGroup Selected Values [" + getValue() + "]\n");
        return buff.toString();
    }

    /**
     * Works on a raw element without building a property. The Display and Value lists are
     * index-aligned in document order.
     */
    public static void processDatum(Hashtable h, Element e) {
        String name = BaseProperty.getName(e);
        List options = e.selectNodes(DATUM_SELECT);
        int length = options.size();
        String[] optionDisplays = new String[length];
        String[] optionValues = new String[length];
        int i = 0;
        Iterator it = options.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            optionDisplays[i] = el.element(ELEMENT_DISPLAY).getText();
            optionValues[i] = el.element(ELEMENT_VALUE).getText();
            i++;
        }
        // For Name "colors", the displays go to key "colorsDisplay" and the values to "colors";
        // the merging is left to Hashtable.append.
        h.append(name + "Display", Arrays.asList(optionDisplays));
        h.append(name, Arrays.asList(optionValues));
    }
}
