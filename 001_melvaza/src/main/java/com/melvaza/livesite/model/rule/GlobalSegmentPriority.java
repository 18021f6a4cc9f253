package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Ordered list of segment names. A name's position in the list is its priority. It is written as a
 * Priority element with one Item child per name, in list order.
 */
public class GlobalSegmentPriority implements XmlEmittable, XmlParseable {

    public static final String SEGMENT_GLOBAL_PRIORITY_FILE = "segment.priority";
    public static final String ELEMENT                      = "Priority";

    protected List<String>     mSegments                    = null;

    /**
     * Default Ctor.
     */
    public GlobalSegmentPriority() {
        mSegments = new ArrayList<String>();
    }

    /**
     * Ctor.
     * 
     * @param segments
     */
    public GlobalSegmentPriority(List<String> segments) {
        // The given list is kept as is, without a copy. add and remove therefore change the
        // caller's list, and a null list fails on first use.
        mSegments = segments;
    }

    public GlobalSegmentPriority(InputStream inputStream) throws IOException {
        // parse appends to mSegments, so the list must exist before parsing starts.
        mSegments = new ArrayList<String>();
        final Document doc = Dom4jUtils.newDocument(inputStream);
        this.parse(doc.getRootElement());
    }

    /**
     * Add a segment to the end of priority.
     * 
     * @param segmentName
     */
    public void add(String segmentName) {
        mSegments.add(segmentName);
    }

    /**
     * Remove a segment from the priority.
     * 
     * @param segmentName
     */
    public void remove(String segmentName) {
        // Only the first occurrence of the name is removed. Any later duplicates stay in the list.
        mSegments.remove(segmentName);
    }

    /**
     * Check if the segment exists in the priority list.
     */
    public boolean contains(String segmentName) {
        return mSegments.contains(segmentName);
    }

    /**
     * Returns the priority of the specified segment.
     * <code>-1</code> is returned when the segment wasn't found within the priority list.
     * 
     * @param segmentName
     * @return
     */
    public int priority(String segmentName) {
        // If a name occurs more than once, its first position counts. For [a, b, a], priority("a")
        // is 0.
        return mSegments.indexOf(segmentName);
    }

    public List<String> getSegments() {
        // This returns the live list, not a copy.
        return mSegments;
    }

    /** {@inheritDoc} */
    public void parse(final Element root) {
        final Iterator itemIterator = root.elementIterator("Item");
        while (itemIterator.hasNext()) {
            final Element segment = (Element)itemIterator.next();
            // Item text is trimmed, and an empty Item adds "". Entries are appended, so parsing
            // twice duplicates the list.
            mSegments.add(segment.getTextTrim());
        }
    }

    /** {@inheritDoc} */
    public Element toElement() {
        return toElement(ELEMENT);
    }

    /** {@inheritDoc} */
    public Element toElement(final String elementName) {
        final Element priority = DocumentHelper.createElement(elementName);
        // Version is always written as "1".
        priority.addAttribute("Version", "1");
        for (final Iterator<String> i = mSegments.iterator(); i.hasNext();) {
            final String segmentName = i.next();
            priority.addElement("Item").setText(segmentName);
        }
        return priority;
    }

    /**
     * Convert to String array.
     * 
     * @return
     */
    public String[] toArray() {
        return mSegments.toArray(new String[mSegments.size()]);
    }
}
