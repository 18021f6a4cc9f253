/*
 * Keeps a font's size, style, color, family and weight as attributes on a Font child of the
 * property element. Each getter returns the empty string for a missing attribute. setValues
 * compares all five attributes against the stored ones and writes only those that differ. It can
 * take its input from a form, from separate strings, or from another FontProperty, and it returns
 * whether anything changed. validate reports an error when the Font child is missing, which every
 * accessor depends on.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.web.site.form.RuntimePropertiesForm;

import java.util.List;

import org.dom4j.Element;

public class FontProperty extends Property {

    private static final long serialVersionUID = 1L;

    private static final String ELEMENT_FONT = "Font";
    private static final String ATTRIBUTE_SIZE = "Size";
    private static final String ATTRIBUTE_COLOR = "Color";
    private static final String ATTRIBUTE_FAMILY = "Family";
    private static final String ATTRIBUTE_STYLE = "Style";
    private static final String ATTRIBUTE_WEIGHT = "Weight";

    /**
     * The first Font child, cached by each constructor; null when the element has none.
     */
    private Element mFontElement = null;

    public FontProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
        mFontElement = (Element) mElement.element(ELEMENT_FONT);
    }

    public FontProperty(Replicant r) {
        super(r);
        mFontElement = (Element) mElement.element(ELEMENT_FONT);
    }

    public String getSize() {
        return mFontElement.attributeValue(ATTRIBUTE_SIZE, "");
    }

    public void setSize(String size) {
        mFontElement.addAttribute(ATTRIBUTE_SIZE, size);
    }

    public String getFamily() {
        return mFontElement.attributeValue(ATTRIBUTE_FAMILY, "");
    }

    public void setFamily(String family) {
        mFontElement.addAttribute(ATTRIBUTE_FAMILY, family);
    }

    public String getStyle() {
        return mFontElement.attributeValue(ATTRIBUTE_STYLE, "");
    }

    public void setStyle(String style) {
        mFontElement.addAttribute(ATTRIBUTE_STYLE, style);
    }

    public String getWeight() {
        return mFontElement.attributeValue(ATTRIBUTE_WEIGHT, "");
    }

    public void setWeight(String weight) {
        mFontElement.addAttribute(ATTRIBUTE_WEIGHT, weight);
    }

    public String getColor() {
        return mFontElement.attributeValue(ATTRIBUTE_COLOR, "");
    }

    public void setColor(String color) {
        mFontElement.addAttribute(ATTRIBUTE_COLOR, color);
    }

    public boolean setValues(RuntimePropertiesForm form, String propertyID) {
        // The form values are passed in size, style, color, family, weight order, matching the
        // parameters below.
        return (setValues(form.getFontSize(propertyID), form
                .getFontStyle(propertyID), form.getFontColor(propertyID), form
                .getFontFamily(propertyID), form.getFontWeight(propertyID)));
    }

    public boolean setValues(String size, String style, String color,
            String family, String weight) {

        // Each argument is compared with the stored value, where a missing attribute counts as the
        // empty string. A null argument therefore always counts as a change, and an empty one
        // never does for a missing attribute.
        boolean isChanged = false;

        if (!mFontElement.attributeValue(ATTRIBUTE_SIZE, "").equals(size)) {
            isChanged = true;
            mFontElement.addAttribute(ATTRIBUTE_SIZE, size);
        }

        if (!mFontElement.attributeValue(ATTRIBUTE_STYLE, "").equals(style)) {
            isChanged = true;
            mFontElement.addAttribute(ATTRIBUTE_STYLE, style);
        }

        if (!mFontElement.attributeValue(ATTRIBUTE_COLOR, "").equals(color)) {
            isChanged = true;
            mFontElement.addAttribute(ATTRIBUTE_COLOR, color);
        }

        if (!mFontElement.attributeValue(ATTRIBUTE_FAMILY, "").equals(family)) {
            isChanged = true;
            mFontElement.addAttribute(ATTRIBUTE_FAMILY, family);
        }

        if (!mFontElement.attributeValue(ATTRIBUTE_WEIGHT, "").equals(weight)) {
            isChanged = true;
            mFontElement.addAttribute(ATTRIBUTE_WEIGHT, weight);
        }

        // True when at least one of the five attributes was written.
        return isChanged;
    }

    public boolean setValues(FontProperty font) {
        // Copies all five attributes from another font; attributes missing there come across as
        // empty strings.
        return setValues(font.getSize(), font.getStyle(), font.getColor(), font
                .getFamily(), font.getWeight());
    }

    @Override
    public void validate(List l) {
        super.validate(l);

        // A property without a Font child gets a font validation error.
        if (null == mElement || null == mElement.element(ELEMENT_FONT)) {
            l.add(new PropertyError(new String[] { getID() },
                    "ComponentProperties.Error.Validation.font"));
        }
    }
}
