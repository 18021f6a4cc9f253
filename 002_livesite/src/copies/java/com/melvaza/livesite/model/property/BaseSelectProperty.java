/*
 * Base for properties that choose from a list of Option elements, each with a Display and a Value.
 * getOptions builds SelectOption objects either from data fetched through getExternalValue,
 * rebuilt on every call, or from the property's own Option children. The local list is cached in
 * mOptions until resetOptions clears it. addOption and removeOptions edit those children, and
 * validate reports a property that has no options.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class BaseSelectProperty extends Property {

    private static final long serialVersionUID = 1L;

    /**
     * Cached options. The local path fills it once; the external path overwrites it on each call.
     */
    protected SelectOption[] mOptions = null;

    /**
     * Standard Constructor
     * 
     * @param parent
     * @param element
     */
    public BaseSelectProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    /**
     * Replicant Constructor
     * 
     * @param r
     */
    public BaseSelectProperty(Replicant r) {
        super(r);
    }

    /**
     * Appends the Option at the end of the element, after any existing ones.
     */
    protected Element addOption(LabelValueBean option) {
        Element eOption = mElement.addElement(ELEMENT_OPTION);
        eOption.addElement(ELEMENT_DISPLAY).addText(option.getLabel());
        eOption.addElement(ELEMENT_VALUE).addText(option.getValue());
        return eOption;
    }

    /**
     * Detaches the Option children without clearing mOptions; callers need resetOptions for
     * getOptions to see the change.
     */
    protected void removeOptions() {
        List options = this.mElement.selectNodes(ELEMENT_OPTION);
        Iterator it = options.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            e.detach();
        }
    }

    /**
     * Sorts ascending by order: orders 3 and 1 compare as 2, so order 1 goes first.
     */
    protected class OptionOrderComparator implements Comparator {
        public int compare(Object a, Object b) {
            int first = ((SelectOption) a).getOrder();
            int second = ((SelectOption) b).getOrder();
            return first - second;
        }
    }

    public SelectOption[] getOptions() {
        try {
            // External options are read from a scratch Data element and never cached, so each call
            // fetches them again.
            if (getIsExternal()) {
                Element data = DocumentHelper.createElement("Data");
                getExternalValue(data);
                ArrayList optionList = new ArrayList();
                // Expects getExternalValue to add a Datum child. If it is absent, the null
                // dereference is caught below and an empty array is returned.
                Element datumElement = data.element(ELEMENT_DATUM);
                Element optionsElement = datumElement.element(ELEMENT_OPTIONS);
                if (optionsElement != null) {
                    Iterator it = optionsElement.elementIterator(ELEMENT_OPTION);
                    while (it.hasNext()) {
                        Element e = (Element) it.next();
                        optionList.add(new SelectOption(e));
                    }
                }
                // Options sitting directly under Datum are added after those inside an Options
                // wrapper, so both layouts are accepted.
                Iterator it = datumElement.elementIterator(ELEMENT_OPTION);
                while (it.hasNext()) {
                    Element e = (Element) it.next();
                    optionList.add(new SelectOption(e));
                }
                mOptions = (SelectOption[]) (SelectOption[]) optionList.toArray(new SelectOption[optionList.size()]);
            } else if (null == mOptions) {
                List options = mElement.selectNodes(ELEMENT_OPTION);
                mOptions = new SelectOption[options.size()];
                int i = 0;
                Iterator it = options.iterator();
                while (it.hasNext()) {
                    Element e = (Element) it.next();
                    mOptions[i] = new SelectOption(e);
                    i++;
                }
            }
            return mOptions;
        } catch (Exception e) {
            mLogger.error("Failed to get Options", e);
            return new SelectOption[0];
        }
    }

    /**
     * Drops the cache so the next getOptions call rebuilds from the element.
     */
    protected void resetOptions() {
        mOptions = null;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        SelectOption[] arr = getOptions();
        buff.append("Select Options:\n");
        for (int i = 0; i < arr.length; i++) {
            buff.append("  " + arr[i] + "\n");
        }
        return buff.toString();
    }

    /**
     * Adds the options error when getOptions yields none, including after a logged failure.
     */
    public void validate(List l) {
        super.validate(l);
        SelectOption[] options = getOptions();
        if (ArrayUtils.isEmpty(options)) {
            l.add(new PropertyError(new String[] { getID() },
                                    "ComponentProperties.Error.Validation.options"));
        }
    }
}
