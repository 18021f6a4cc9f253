/*
 * SelectOption exposes one dom4j Option element as a label/value bean. The label and value live in
 * the Display and Value child elements; selection and order live in the Selected and Order
 * attributes. Every getter and setter reads or writes the element directly, so changes reach the
 * shared XML at once. The no-argument constructor sets no element, so any accessor called
 * afterwards throws NullPointerException.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.system.Constants;

import org.dom4j.Element;

public class SelectOption extends LabelValueBean {
    private static final long serialVersionUID = 1L;

    protected static final String ELEMENT_OPTION = "Option";
    protected static final String ELEMENT_DISPLAY = "Display";
    protected static final String ELEMENT_VALUE = "Value";
    protected static final String ATTRIBUTE_SELECTED = "Selected";
    protected static final String ATTRIBUTE_ORDER = "Order";

    private Element mElement = null;


    protected SelectOption() {
    }

    protected SelectOption(Element element) {
        this.mElement = element;
    }

    public boolean getIsSelected() {
        return (mElement.attributeValue(ATTRIBUTE_SELECTED, Constants.FALSE).equals(Constants.TRUE));
    }

    public void setIsSelected(boolean isSelected) {
        if (isSelected) {
            mElement.addAttribute(ATTRIBUTE_SELECTED, Constants.TRUE);
        } else {
            // dom4j removes an attribute when given a null value, so deselecting also clears the
            // order.
            mElement.addAttribute(ATTRIBUTE_SELECTED, null);
            mElement.addAttribute(ATTRIBUTE_ORDER, null);
        }
    }

    /**
     * @return the order, or Integer.MAX_VALUE if none is set
     */
    public int getOrder() {
        String order = mElement.attributeValue(ATTRIBUTE_ORDER);
        if ((null == order) || (0 == order.length())) {
            // A missing or empty Order reads as Integer.MAX_VALUE; non-numeric text throws
            // NumberFormatException.
            return Integer.MAX_VALUE;
        } else {
            return Integer.parseInt(order);
        }
    }

    public void setOrder(int order) {
        mElement.addAttribute(ATTRIBUTE_ORDER, Integer.toString(order));
    }

    public String getLabel() {
        // Needs a Display child: without one, element() returns null and this line throws.
        return mElement.element(ELEMENT_DISPLAY).getText();
    }

    public void setLabel(String display) {
        mElement.element(ELEMENT_DISPLAY).setText(display);
    }

    public String getValue() {
        return mElement.element(ELEMENT_VALUE).getText();
    }

    public void setValue(String value) {
        mElement.element(ELEMENT_VALUE).setText(value);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("label [" + getLabel() + "]");
        buff.append("  value [" + getValue() + "]");
        buff.append("  is selected [" + getIsSelected() + "]");
        buff.append("  order [" + getOrder() + "]");
        return buff.toString();
    }
}
