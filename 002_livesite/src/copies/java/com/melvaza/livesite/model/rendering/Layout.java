package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.layout.LayoutIfc;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Model class for site layout types.
 */
public class Layout implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    public static final String FIXED = "fixed-layout";

    public static final String NONE = "none";

    /**
     * Registry shared by every caller in this class loader, keyed by layout id and filled only by
     * init.
     */
    private static Map sLayoutTypes = new HashMap();

    /** Id of the layout type */
    private String mId;

    /** Internationalization key */
    private String mNameKey;

    /** Default name of the layout type */
    private String mName;

    /** Name of stylesheet for this layout type */
    private String mStylesheet;

    /** Name of class used to render the layout type */
    private String mClass;

    /** Ordering position */
    private int mOrderingPosition = 0;

    /**
     * initialize static layout hashmap.
     * 
     * @param dom config document reference.
     */
    public static void init(DOMWrapper dom) {
        NodeList nl = dom.selectNodes("layouts/layout");
        for (int cnt = 0; cnt < nl.getLength(); cnt++) {
            Layout layout = new Layout(dom, (Element) nl.item(cnt));
            // A layout id seen again, in this or a later config document, replaces the earlier
            // entry.
            sLayoutTypes.put(layout.getId(), layout);
        }
    }

    /**
     * Get a layout by id
     * 
     * @param layoutId id reference
     * @return the layout referenced or null
     */
    public static Layout getLayout(String layoutId) {

        // Returns the registered instance itself, so setName on it changes what every later lookup
        // sees.
        return (Layout) sLayoutTypes.get(layoutId);
    }

    /**
     * Constructs a layout from its config element.
     * 
     * @param dom source DOM document
     * @param e document element
     */
    protected Layout(DOMWrapper dom, Element e) {

        // Registry layouts keep ordering position 0; page types hold copies whose positions come
        // from their allowed-layouts order.
        mId = e.getAttribute("id");
        mNameKey = dom.getAttribute(e, "name", "key");
        mName = dom.getNodeValue(e, "name");
        mStylesheet = dom.getNodeValue(e, "stylesheet");
        mClass = dom.getNodeValue(e, "class");
    }

    /**
     * Clone constructor
     * 
     * @param l Layout to clone
     */
    public Layout(Layout l) {
        this(l, l.mOrderingPosition);
    }

    /**
     * Clone constructor with reposition of the ordering
     * 
     * @param l Layout to clone
     * @param orderingPosition position of cloned layout within the ordered list
     */
    public Layout(Layout l, int orderingPosition) {
        mId = l.mId;
        mNameKey = l.mNameKey;
        mName = l.mName;
        mStylesheet = l.mStylesheet;
        mClass = l.mClass;
        mOrderingPosition = orderingPosition;
    }

    /**
     * Gets the layout rendering handler class name as set in the layout config.
     * 
     * @return handler class name
     */
    public String getClassName() {
        return mClass;
    }

    /**
     * Gets the unique id.
     * 
     * @return layout id
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets the nameKey from the layout config.
     * 
     * @return nameKey
     */
    public String getNameKey() {
        return mNameKey;
    }

    /**
     * Gets the name.
     * 
     * @return layout name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name.
     * 
     * @param name to set
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * gets the style sheet path as configured.
     * 
     * @return the stylesheet name
     */
    public String getStylesheet() {
        return mStylesheet;
    }

    /**
     * Gets the stylesheet instance.
     * 
     * @return the layout's stylesheet
     */
    public StylesheetWrapper getStylesheetInstance() {
        // Resolved through the context class loader on every call; each call opens a new stream
        // and wrapper.
        InputStream in =
            Thread.currentThread().getContextClassLoader().getResourceAsStream(mStylesheet);
        if (in == null) {
            throw new NullPointerException("Cannot find layout Style Sheet: " + mStylesheet);
        }
        return new StylesheetWrapper(in);
    }

    /**
     * Tests if this is the configured fixed layout.
     * 
     * @return whether this layout is the fixed layout id.
     */
    public boolean isFixedLayout() {
        return FIXED.equals(mId);
    }

    /**
     * returns the configurable rendering flow.
     * 
     * @return rendering class instance.
     */
    public LayoutIfc getLayoutInstance() {
        try {
            // The class must implement LayoutIfc and have an accessible no-argument constructor; a
            // new instance is made on every call, and checked failures are rethrown unchecked.
            return (LayoutIfc) Thread.currentThread().getContextClassLoader().loadClass(mClass)
                .newInstance();
        } catch (ClassCastException e) {
            throw new RuntimeException("[" + mClass + "] does not implement LayoutIfc ", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to instantiate :[" + mClass + "]", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to instantiate :[" + mClass + "]", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to instantiate :[" + mClass + "]", e);
        }
    }

    /**
     * Sort on position order.
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        Layout other = (Layout) o;
        // The subtraction is correct only while the two positions differ by less than the int
        // range, which list indexes do.
        return mOrderingPosition - other.mOrderingPosition;
    }

    /**
     * Display method.
     * 
     * @return dump of the bean's fields.
     */
    public String toString() {
        return new ToStringBuilder(this).append("mId", mId).append("mName", mName).append("mKey",
            mNameKey).append("mStylesheet", mStylesheet).append("mClass", mClass).append(
            "mOrderingPosition", mOrderingPosition).toString();
    }

}
