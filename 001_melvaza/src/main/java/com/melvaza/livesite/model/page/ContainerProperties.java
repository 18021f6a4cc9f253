/*
 * Wraps a dom4j <ContainerProperties> element that holds one child element per setting of a
 * component's box. Getters read a child's text and fall back to a default when the child is
 * missing or empty; setters create the child if needed and replace its text. Edits are tracked by
 * a Changed attribute on each child: the set...Changed methods mark a value, updateFromBase copies
 * values from another instance but skips marked ones unless told to overwrite, and clearChanged
 * drops every mark. The nested comparator sorts containers by their fixed layout area index.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.ContainerIfc;
import com.melvaza.livesite.system.Constants;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.Element;

/**
 * The box of a component on a page: its size, position, stacking, background, cache time,
 * place in a fixed layout area and whether it renders at runtime. Held as the
 * &lt;ContainerProperties&gt; element of the component; each value is a child element, and a
 * value edited on the page carries Changed="true" so that an update from the component's
 * template keeps it.
 */
public class ContainerProperties implements ContainerIfc, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT = "ContainerProperties";
    protected static final String CHANGED = "Changed";
    private static final String ATTR_ID = "ComponentID";
    private static final String CACHE_TIME = "CacheTime";
    private static final String BACKGROUND_COLOR = "BGColor";
    private static final String WIDTH = "Width";
    private static final String WIDTH_PERCENT = "WidthPercent";
    private static final String WIDTH_TYPE = "WidthType";
    private static final String HEIGHT = "Height";
    private static final String HEIGHT_TYPE = "HeightType";
    private static final String TOP = "Top";
    private static final String LEFT = "Left";
    private static final String Z_INDEX = "ZIndex";
    private static final String RENDER_IN_RUNTIME = "RenderInRuntime";
    private static final String FIXED_LAYOUT_AREA_ID = "FixedLayoutAreaId";
    private static final String FIXED_LAYOUT_AREA_INDEX = "FixedLayoutAreaIndex";
    private static final String JAVASCRIPT_CALLBACK = "JavascriptCallback";
    private static final String PAGE_EDIT_VISIBILITY = "PageEditVisibility";
    private static final String ABSOLUTE = "absolute";

    /**
     * The live element every getter and setter works on; all state of the object is held here, not
     * in fields.
     */
    protected Element mProperties;

    /**
     * The element is kept as given, not copied, so setters change it in place inside the caller's
     * document.
     */
    public ContainerProperties(Element properties) {
        mProperties = properties;
    }

    /**
     * Whatever root element the parsed text has becomes the properties element.
     */
    public ContainerProperties(String xml) {
        mProperties = Dom4jUtils.newDocument(xml).getRootElement();
    }

    /**
     * A copy with its own element, so edits of the copy do not reach the original.
     */
    public ContainerProperties(ContainerProperties that) {
        // The deep copy also carries over the ComponentID and any Changed marks.
        mProperties = that.mProperties.createCopy();
    }

    public ContainerProperties(long cacheTime, String backgroundColor, long width, long height, String widthType,
            String heightType, long top, long left, long zIndex, boolean renderInRuntime) {
        // Width percent starts at 0.0 for callers that size only in absolute units.
        this(cacheTime, backgroundColor, width, height, widthType, heightType, 0.0, top, left, zIndex,
                renderInRuntime);
    }

    public ContainerProperties(long cacheTime, String backgroundColor, long width, long height, String widthType,
            String heightType, double widthPercent, long top, long left, long zIndex, boolean renderInRuntime) {
        // The defaults are written first, so every child exists in a fixed order before the
        // setters below replace the values. FixedLayoutAreaId, FixedLayoutAreaIndex and
        // JavascriptCallback keep their defaults, since no parameter sets them.
        mProperties = emitDefaultModel(Dom4jUtils.newDocument().addElement(ELEMENT));
        setCacheTime(cacheTime);
        setBackgroundColor(backgroundColor);
        setWidth(width);
        setHeight(height);
        setWidthType(widthType);
        setHeightType(heightType);
        setWidthPercent(widthPercent);
        setTop(top);
        setLeft(left);
        setZIndex(zIndex);
        // Stored as "true" or "false" text, read back by getRenderInRuntime.
        setValue(RENDER_IN_RUNTIME, String.valueOf(renderInRuntime));
    }

    /**
     * Adds the default values of a new container to the given element.
     *
     * @return the element
     */
    public static Element emitDefaultModel(Element properties) {
        // Meant for an element without these children: each call appends new ones, and if the
        // element already had them the getters would read the first of each name. BGColor,
        // FixedLayoutAreaId and JavascriptCallback are left empty, so their getters give "", null
        // and "".
        properties.addElement(CACHE_TIME).setText("0");
        properties.addElement(BACKGROUND_COLOR);
        properties.addElement(WIDTH).setText("0");
        properties.addElement(WIDTH_PERCENT).setText("0.0");
        properties.addElement(WIDTH_TYPE).setText(ABSOLUTE);
        properties.addElement(HEIGHT).setText("0");
        properties.addElement(HEIGHT_TYPE).setText(ABSOLUTE);
        properties.addElement(TOP).setText("0");
        properties.addElement(LEFT).setText("0");
        properties.addElement(Z_INDEX).setText("0");
        properties.addElement(RENDER_IN_RUNTIME).setText(Constants.TRUE);
        properties.addElement(FIXED_LAYOUT_AREA_ID);
        properties.addElement(FIXED_LAYOUT_AREA_INDEX).setText("-1");
        properties.addElement(JAVASCRIPT_CALLBACK);
        return properties;
    }

    public Element getRootElement() {
        return mProperties;
    }

    /**
     * @return a detached copy of the element
     */
    public Element toElement() {
        return mProperties.createCopy();
    }

    /* values */

    /**
     * @return the text of the value, or the default when the element is missing or empty
     */
    protected String getValue(String name, String defaultValue) {
        // elementText is null for a missing child. Empty text counts as missing, so a value set to
        // "" reads back as the default. For example, an empty FixedLayoutAreaId reads as null.
        String text = mProperties.elementText(name);
        return (text == null || text.length() == 0) ? defaultValue : text;
    }

    protected void setValue(String name, String value) {
        Element e = mProperties.element(name);
        if (e == null) {
            e = mProperties.addElement(name);
        }
        // A null value is stored as empty text, which then reads back as the getter's default.
        e.setText(value == null ? "" : value);
    }

    protected void setChanged(String name, boolean changed) {
        Element e = mProperties.element(name);
        if (e == null) {
            e = mProperties.addElement(name);
        }
        // Marking a value that does not exist yet creates it with empty text.
        e.addAttribute(CHANGED, String.valueOf(changed));
    }

    protected boolean isChanged(String name) {
        Element e = mProperties.element(name);
        // Boolean.valueOf is false for a missing attribute and for any text but "true" in any
        // case, so only Changed="true" counts as edited.
        return e != null && Boolean.valueOf(e.attributeValue(CHANGED)).booleanValue();
    }

    public String getID() {
        return mProperties.attributeValue(ATTR_ID);
    }

    public void setID(String id) {
        // addAttribute replaces an existing ComponentID rather than adding a second one.
        mProperties.addAttribute(ATTR_ID, id);
    }

    public long getCacheTime() {
        // Long.parseLong throws NumberFormatException when the text is not a whole number. Missing
        // or empty text gives 0, and the other numeric getters behave the same way.
        return Long.parseLong(getValue(CACHE_TIME, "0"));
    }

    public void setCacheTime(long cacheTime) {
        setValue(CACHE_TIME, String.valueOf(cacheTime));
    }

    public void setCacheTimeChanged(boolean changed) {
        setChanged(CACHE_TIME, changed);
    }

    public String getBackgroundColor() {
        return getValue(BACKGROUND_COLOR, "");
    }

    public void setBackgroundColor(String backgroundColor) {
        setValue(BACKGROUND_COLOR, backgroundColor);
    }

    public void setBackgroundColorChanged(boolean changed) {
        setChanged(BACKGROUND_COLOR, changed);
    }

    public long getWidth() {
        return Long.parseLong(getValue(WIDTH, "0"));
    }

    public void setWidth(long width) {
        setValue(WIDTH, String.valueOf(width));
    }

    public void setWidthChanged(boolean changed) {
        setChanged(WIDTH, changed);
    }

    public double getWidthPercent() {
        // The "0" default parses to 0.0. setWidthPercent writes Double's own text form, e.g.
        // "12.5".
        return Double.parseDouble(getValue(WIDTH_PERCENT, "0"));
    }

    public void setWidthPercent(double widthPercent) {
        setValue(WIDTH_PERCENT, String.valueOf(widthPercent));
    }

    public void setWidthPercentChanged(boolean changed) {
        setChanged(WIDTH_PERCENT, changed);
    }

    public String getWidthType() {
        return getValue(WIDTH_TYPE, ABSOLUTE);
    }

    public void setWidthType(String widthType) {
        setValue(WIDTH_TYPE, widthType);
    }

    public void setWidthTypeChanged(boolean changed) {
        setChanged(WIDTH_TYPE, changed);
    }

    public long getHeight() {
        return Long.parseLong(getValue(HEIGHT, "0"));
    }

    public void setHeight(long height) {
        setValue(HEIGHT, String.valueOf(height));
    }

    public void setHeightChanged(boolean changed) {
        setChanged(HEIGHT, changed);
    }

    public String getHeightType() {
        return getValue(HEIGHT_TYPE, ABSOLUTE);
    }

    public void setHeightType(String heightType) {
        setValue(HEIGHT_TYPE, heightType);
    }

    public void setHeightTypeChanged(boolean changed) {
        setChanged(HEIGHT_TYPE, changed);
    }

    public long getTop() {
        return Long.parseLong(getValue(TOP, "0"));
    }

    public void setTop(long top) {
        setValue(TOP, String.valueOf(top));
    }

    public void setTopChanged(boolean changed) {
        setChanged(TOP, changed);
    }

    public long getLeft() {
        return Long.parseLong(getValue(LEFT, "0"));
    }

    public void setLeft(long left) {
        setValue(LEFT, String.valueOf(left));
    }

    public void setLeftChanged(boolean changed) {
        setChanged(LEFT, changed);
    }

    public long getZIndex() {
        return Long.parseLong(getValue(Z_INDEX, "0"));
    }

    public void setZIndex(long zIndex) {
        setValue(Z_INDEX, String.valueOf(zIndex));
    }

    /**
     * @return false only when RenderInRuntime says so; a container without the value renders
     */
    public boolean getRenderInRuntime() {
        return Boolean.valueOf(getValue(RENDER_IN_RUNTIME, Constants.TRUE)).booleanValue();
    }

    /**
     * @return the id of the fixed layout area the container sits in, or null if none
     */
    public String getFixedLayoutAreaId() {
        return getValue(FIXED_LAYOUT_AREA_ID, null);
    }

    public void setFixedLayoutAreaId(String fixedLayoutAreaId) {
        setValue(FIXED_LAYOUT_AREA_ID, fixedLayoutAreaId);
    }

    /**
     * @return the position of the container in its fixed layout area, -1 if it is in none
     */
    public int getFixedLayoutAreaIndex() {
        // -1 is what emitDefaultModel writes, and it is also returned when the child is missing or
        // empty.
        return Integer.parseInt(getValue(FIXED_LAYOUT_AREA_INDEX, "-1"));
    }

    public void setFixedLayoutAreaIndex(int fixedLayoutAreaIndex) {
        setValue(FIXED_LAYOUT_AREA_INDEX, String.valueOf(fixedLayoutAreaIndex));
    }

    public String getJavascriptCallback() {
        return getValue(JAVASCRIPT_CALLBACK, "");
    }

    public void setJavascriptCallback(String javascriptCallback) {
        setValue(JAVASCRIPT_CALLBACK, javascriptCallback);
    }

    public void setJavascriptCallbackChanged(boolean changed) {
        setChanged(JAVASCRIPT_CALLBACK, changed);
    }

    /**
     * "visible" or "hidden": whether the container shows while its page is edited.
     */
    public void setPageEditVisibility(String pageEditVisibility) {
        setValue(PAGE_EDIT_VISIBILITY, pageEditVisibility);
    }

    /* change tracking */

    /**
     * Forgets which values were edited.
     */
    public void clearChanged() {
        // In dom4j, adding an attribute with a null value removes it. This clears the mark on the
        // root element and on every child.
        mProperties.addAttribute(CHANGED, null);
        for (Iterator<Element> i = mProperties.elementIterator(); i.hasNext();) {
            i.next().addAttribute(CHANGED, null);
        }
    }

    /**
     * Takes the values of the base (the latest state of the component). A value edited here
     * keeps its own value unless overwrite is set.
     */
    public void updateFromBase(ContainerProperties base, boolean overwrite) {
        // Only the base's children are visited. A value missing here is created by setValue, and a
        // value that exists only here is left as it is.
        for (Iterator<Element> i = base.mProperties.elementIterator(); i.hasNext();) {
            Element baseValue = i.next();
            String name = baseValue.getName();
            // Example: here Width is 300 with Changed="true" and the base has 200. Without
            // overwrite, 300 stays. With overwrite, Width becomes 200 and the mark is removed.
            if (overwrite || !isChanged(name)) {
                setValue(name, baseValue.getText());
                if (overwrite) {
                    // The child exists at this point, because setValue has just created it if it
                    // was missing.
                    mProperties.element(name).addAttribute(CHANGED, null);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prints the whole element as XML, Changed attributes included.
        return new ToStringBuilder(this).append("properties", mProperties.asXML()).toString();
    }

    /**
     * Orders containers by their position in their fixed layout area.
     */
    public static class FixedLayoutIndexComparator implements Comparator<ContainerProperties>, Serializable {

        private static final long serialVersionUID = 1L;

        public int compare(ContainerProperties c1, ContainerProperties c2) {
            // Containers in no area (index -1) sort before those at 0 and up. For example, -1
            // against 2 gives -3.
            return c1.getFixedLayoutAreaIndex() - c2.getFixedLayoutAreaIndex();
        }
    }
}
