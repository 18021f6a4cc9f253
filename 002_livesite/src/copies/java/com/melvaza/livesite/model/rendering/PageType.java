package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.system.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * LiveSite Page Type representation.
 */
public class PageType implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    public static final String XHTML_ID = "xhtml11";

    protected static final transient Log LOGGER = LogFactory.getLog(PageType.class);

    private static Map sPageTypes = new HashMap();

    private static PageType sDefault = null;

    /** Page type id. */
    private String mId;

    /** Page type name. */
    private String mName;

    /** Key representing name as a string. */
    private String mNameKey;

    /** Indicates if this page type is the default. */
    private boolean mDefault = false;

    /** The defined output element from the config file. */
    private Output mOutput;

    /**
     * Copies of registry layouts owned by this page type, keyed by id, each carrying its index in
     * allowed-layouts as its ordering position.
     */
    private Map mLayouts = new HashMap();

    /**
     * Build out the pagetype map.
     * 
     * @param ptDom the config document.
     */
    public static void init(DOMWrapper ptDom) {

        // Must run after Layout.init has loaded every layout this document references, or the
        // constructor throws IllegalStateException.
        NodeList nl = ptDom.selectNodes("page-types/page-type");

        for (int cnt = 0; cnt < nl.getLength(); cnt++) {
            PageType pt = new PageType(ptDom, (Element) nl.item(cnt));

            // A repeated id replaces the earlier registry entry.
            sPageTypes.put(pt.mId, pt);
            if (pt.mDefault) {
                // If several page types are marked default, the last one read wins.
                sDefault = pt;
            } else {
                // Non-default page types need at least one allowed layout; the default one may
                // have none.
                if (pt.getLayouts().size() == 0) {
                    throw new RuntimeException("Pagetype is misconfigured " + pt.getName()
                        + " has no layouts");
                }
            }
        }
    }

    /**
     * Gets the default pagetype reference.
     * 
     * @return the default config's page type
     */
    public static PageType getDefault() {
        return sDefault;
    }

    /**
     * Returns sorted copies of all loaded page types.
     * 
     * @return the page types
     */
    public static List getPageTypes() {
        // Returns copies, so callers can rename or reorder them without touching the registry.
        List pageTypes = new LinkedList();
        Iterator i = sPageTypes.values().iterator();
        while (i.hasNext()) {
            PageType pageType = new PageType((PageType) i.next());
            pageTypes.add(pageType);
        }
        Collections.sort(pageTypes);
        return pageTypes;
    }

    public static PageType getPageType(String id) {
        // Returns the shared registry instance, not a copy; null for an unknown id.
        return (PageType) sPageTypes.get(id);
    }

    /**
     * Protected Constructor for pagetype.
     * 
     * @param dom the dom document
     * @param e the document root elem
     */
    protected PageType(DOMWrapper dom, Element e) {
        mId = e.getAttribute("id");
        mDefault = Constants.TRUE.equalsIgnoreCase(e.getAttribute("default"));
        mName = dom.getNodeValue(e, "name");
        mNameKey = dom.getAttribute(e, "name", "key");

        // Every page-type element needs an output element, which in turn must contain a doctype
        // element.
        mOutput = new Output(dom, (Element) dom.selectSingleNode(e, "output"));

        NodeList nl = dom.selectNodes(e, "allowed-layouts/layout");
        for (int cnt = 0; cnt < nl.getLength(); cnt++) {
            String layoutId = ((Element) nl.item(cnt)).getAttribute("refid");
            Layout l = Layout.getLayout(layoutId);
            if (l == null) {
                throw new IllegalStateException("page-type id='" + mId
                    + "' references missing layout refid='" + layoutId + "'");
            }
            // A duplicate refid keeps the later entry with the later position; the copy leaves the
            // registry layout's position untouched.
            mLayouts.put(l.getId(), new Layout(l, cnt));
        }

    }

    /**
     * Constructor for cloning page types.
     * 
     * @param pt the page type bean to clone.
     */
    public PageType(PageType pt) {
        mId = pt.mId;
        mName = pt.mName;
        mNameKey = pt.mNameKey;
        mDefault = pt.mDefault;
        mOutput = new Output(pt.mOutput);

        // Layouts are copied with their ordering positions, so the clone sorts the same way.
        Iterator i = pt.mLayouts.values().iterator();
        while (i.hasNext()) {
            Layout l = (Layout) i.next();
            mLayouts.put(l.getId(), new Layout(l));
        }
    }

    /**
     * Gets the pagetype id as set in the config file.
     * 
     * @return page type id
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets the String key.
     * 
     * @return the display string key
     */
    public String getNameKey() {
        return mNameKey;
    }

    /**
     * Gets the layouts sorted by ordering position.
     * 
     * @return the layout collection
     */
    public List getLayouts() {
        // A new sorted list on each call; its elements are this page type's own layouts, not
        // copies.
        List layouts = new ArrayList();
        layouts.addAll(mLayouts.values());
        Collections.sort(layouts);
        return layouts;
    }

    public Layout getNonFixedLayout() {
        // Ordering position, via the sorted layout list, decides which non-fixed layout is
        // returned; null when every layout is fixed.
        Iterator i = getLayouts().iterator();
        while (i.hasNext()) {
            Layout l = (Layout)i.next();
            if (!l.isFixedLayout()) {
                return l;
            }
        }
        return null;
    }

    /**
     * Returns layout based on layout type or null if no layout can be found
     * 
     * @param id layout type
     * @return Layout instance configured by type
     */
    public Layout getLayout(String id) {
        Layout layout = (Layout) mLayouts.get(id);

        if (LOGGER.isDebugEnabled()) {
            if (null == layout) {
                LOGGER.debug("Layout type '" + id + "' was not found.");
            }
        }
        return layout;
    }

    /**
     * Tests the presence of a layout type within the mapped structure.
     * 
     * @param id layout key to check
     * @return indication of whether the layout exists
     */
    public boolean containsLayout(String id) {
        return mLayouts.containsKey(id);
    }

    /**
     * Gets the name.
     * 
     * @return the page type name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name.
     * 
     * @param name the page type name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * get the output.
     * 
     * @return the output
     */
    public Output getOutput() {
        return mOutput;
    }

    /**
     * Sort page types with the default page type first, then by name.
     * 
     * @param o other to compare
     * @return sort result.
     */
    public int compareTo(Object o) {
        PageType other = (PageType) o;
        // The default page type sorts first; the others sort by name, which must not be null for
        // them.
        if (other.mDefault) {
            return 1;
        } else if (mDefault) {
            return -1;
        } else {
            return mName.compareTo(other.mName);
        }
    }

    /**
     * Basic display method.
     * 
     * @return Bean toString
     */
    public String toString() {
        return new ToStringBuilder(this).append("mId", mId) //$NON-NLS-1$
            .append("mDefault", mDefault ? "true" : "false") //$NON-NLS-1$ //$NON-NLS-2$
            .append("mName", mName) //$NON-NLS-1$
            .append("mId", mId) //$NON-NLS-1$
            .append("mOutput", mOutput) //$NON-NLS-1$
            .append("mLayouts", mLayouts).toString(); //$NON-NLS-1$
    }
}
