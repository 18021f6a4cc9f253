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
 * Segments in a site must be prioritized. This is the global priority for all segments in a site so that
 * segments defined in multiple sites get properly prioritized.
 */
public class GlobalSegmentPriority implements XmlEmittable, XmlParseable {
    /** File name for the global segment priority configuration. */
    public static final String SEGMENT_GLOBAL_PRIORITY_FILE = "segment.priority";
    /** XML element name for the global segment priority configuration. */
    public static final String ELEMENT = "Priority";
    /** List of segment names ordered in their priority. Highest priority earliest. */
    protected List<String> mSegments = null;

    public GlobalSegmentPriority() {
        mSegments = new ArrayList<String>();
    }

    public GlobalSegmentPriority(final List<String> segments) {
        // The given list is kept, not copied, so later changes by the caller show up in this
        // priority order.
        mSegments = segments;
    }

    /**
     * Constructs a GlobalSegmentPriority object from an XML file stream.
     *
     * @param inputStream InputStream of the XML segment file.
     * @throws IOException May occur reading XML document.
     */
    public GlobalSegmentPriority(final InputStream inputStream) throws IOException {
        // The list must exist before parse runs, because parse only appends to it.
        mSegments = new ArrayList<String>();
        Document doc = Dom4jUtils.newDocument(inputStream);
        parse(doc.getRootElement());
    }

    /**
     * Add the segment name to the global priority list.
     *
     * @param segment Name of segment to add.
     */
    public void add(String segment) {
        mSegments.add(segment);
    }

    /**
     * Remove the segment name from the global priority list.
     *
     * @param segment Name of segment to remove.
     */
    public void remove(String segment) {
        // Only the first occurrence is removed when a name appears more than once.
        mSegments.remove(segment);
    }

    /**
     * Indicates if the segment list contains the specified segment.
     *
     * @param segment Name of segment to check for.
     * @return True if the segment is specified in this list.
     */
    public boolean contains(String segment) {
        return mSegments.contains(segment);
    }

    /**
     * Gets the priority for the specified segment name. Zero is the highest priority.
     *
     * @param segment Name of segment to check for.
     * @return The numeric priority of the segment, or -1 if it is not in the list.
     */
    public int priority(String segment) {
        // With duplicates the first position wins: for [gold, silver, gold], priority("gold") is 0.
        return mSegments.indexOf(segment);
    }

    /**
     * Get the list of segments in this priority list.
     *
     * @return The list of segments.
     */
    public List<String> getSegments() {
        // This is the live list, so changes made through it alter this priority order.
        return mSegments;
    }

    /**
     * Adds the segments listed in an XML element tree.
     *
     * @param root The root Element.
     */
    public void parse(final org.dom4j.Element root) {
        // Only direct Item children are read, in document order, and that order becomes the
        // priority. Entries already in the list are kept, and the new ones follow them.
        Iterator items = root.elementIterator("Item");
        while(items.hasNext()) {
            org.dom4j.Element segment = (org.dom4j.Element) items.next();
            mSegments.add(segment.getTextTrim());
        }
    }

    /**
     * Get this object as an XML element tree.
     *
     * @return The Element representing the content
     */
    public Element toElement() {
        return toElement(ELEMENT);
    }

    /**
     * Get this object as an XML element tree, with an overridden element name.
     *
     * @param elementName New name for the root element
     * @return The Element representing the content
     */
    public Element toElement(String elementName) {
        org.dom4j.Element priority =
                DocumentHelper.createElement(elementName);

        // The Version attribute is always 1, and parse does not read it.
        priority.addAttribute("Version", "1");

        for(String segment : mSegments) {
            org.dom4j.Element item = priority.addElement("Item");
            item.setText(segment);
        }

        return priority;
    }

    /**
     * Get the list of segments as an array.
     *
     * @return Array of the priority list of segment names.
     */
    public String [] toArray()
    {
        return mSegments.toArray(new String[mSegments.size()]);
    }
}
