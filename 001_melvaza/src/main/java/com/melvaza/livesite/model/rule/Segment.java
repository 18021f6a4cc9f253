/*
 * Extends Rule with a priority, a completeness flag and a list of SiteSegment links, for rules of
 * type segment. Segments created from just an id or name start incomplete; the parsing
 * constructors and apply fill in the rule definition and mark them complete, while apply keeps the
 * existing site links. compareTo orders by priority and then by name, clone copies the site
 * segment list so a copy can be re-prioritised without touching the original, and toElement
 * appends Priority, Name and SiteSegments to the Rule XML.
 */
package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.Element;

public class Segment extends Rule implements Cloneable, Comparable {

	private static final long		serialVersionUID			= 1L;
	/**
	 * The value is the fully qualified class name followed by ".bypass".
	 */
	public static final String      SEGMENT_EXECUTION_BYPASS    = Segment.class.getName() + ".bypass";
    public static final String      DEFAULT_SEGMENT_ID          = "0";
    /**
     * A single shared instance with id "0" and priority -1; isDefault recognises any segment with
     * id "0", not just this object, and changes made to this instance are seen by every caller.
     */
    public static final Segment     DEFAULT                     = new Segment(DEFAULT_SEGMENT_ID, "Primary", "This is the default site that customers who do not match a specific segment will experience.", -1);

    protected int                   mPriority                   = 0;
    /**
     * True once the rule definition has been loaded, either by a parsing constructor or by apply.
     */
    protected boolean               mComplete                   = false;
    /**
     * Raw list expected to hold SiteSegment objects; every accessor below casts its elements.
     */
    protected List                  mSiteSegments               = new ArrayList();

    /**
     * Default ctor.
     */
    public Segment() {
        setType(Rule.RULE_TYPE_SEGMENT);
    }
    
    public Segment(String id) {
        setType(Rule.RULE_TYPE_SEGMENT);
        setId(id);
    }

    /**
     * Ctor.
     * @param id
     * @param name
     * @param description
     * @param priority
     */
    public Segment(String id, String name, String description, int priority) {
        setType(Rule.RULE_TYPE_SEGMENT);
        setId(id);
        setName(name);
        setDescription(description);
        this.mPriority = priority;
    }
    
    public Segment(String name, InputStream in) throws IOException {
        // The literal "segment" equals RULE_TYPE_SEGMENT and must reach Rule before parse runs, so
        // Then and Else actions in the XML are skipped.
        super(name, "segment", in);
        mComplete = true;
    }
    
    public Segment(String name, String segment) throws IOException {
        super(name, "segment", segment);
        mComplete = true;
    }

    /**
     * The asserts only run with assertions enabled. The list fields are assigned by reference, so
     * afterwards this segment and the source share the same condition and action lists; the id,
     * type and site segments stay unchanged.
     */
    public void apply(Segment segment) {
        // This method takes the data from a loaded segment and applies it to one from the site map.
        assert segment.isComplete() : "This method takes the data from a loaded segment and applies it to one from the site map.";
        assert mId.equals(segment.mId) : "The loaded segment must match by ID.";
        assert mType.equals(segment.mType) : "Both must be of the same type.";
        this.mDescription = segment.mDescription;
        this.mElseActions = segment.mElseActions;
        this.mIfActions = segment.mIfActions;
        this.mIfConditions = segment.mIfConditions;
        this.mIfConditionType = segment.mIfConditionType;
        this.mName = segment.mName;
        this.mPriority = segment.mPriority;
        this.mVersion = segment.mVersion;
        // leave site segments as is
        mComplete = true;
    }

    /**
     * Retrieve the Priority of this Segment.
     * @return Returns the priority.
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * Set the priority of this Segment.
     * @param priority The priority to set.
     */
    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    /**
     * Get a list of SiteSegments relating to this Segment.
     * @return Returns a list of site segments relating to this segment.
     */
    public List getSiteSegments() {
        return mSiteSegments;
    }
    
    /**
     * Returns a new list in the original order; changing it does not affect mSiteSegments.
     */
    public List getEnabledSiteSegments() {
        List enabledSiteSegments = new ArrayList();
        for (Iterator it = mSiteSegments.iterator(); it.hasNext();) {
            SiteSegment siteSegment = (SiteSegment) it.next();
            if (siteSegment.isEnabled()) {
                enabledSiteSegments.add(siteSegment);
            }
        }
        return enabledSiteSegments;
    }
    
    /**
     * Linear search by site id; returns null when no site segment matches.
     */
    public SiteSegment getSiteSegment(String siteID) {
        for (Iterator it = mSiteSegments.iterator(); it.hasNext();) {
            SiteSegment siteSegment = (SiteSegment) it.next();
            if (siteSegment.getSite().getId().equals(siteID)) {
                return siteSegment;
            }
        }
        return null;
    }

    public void setSiteSegments(List siteSegments) {
        this.mSiteSegments = siteSegments;
    }

    /**
     * An empty site segment list counts as disabled.
     */
    public boolean isEnabled() {
        for (Iterator it = mSiteSegments.iterator(); it.hasNext();) {
            final SiteSegment siteSegment = (SiteSegment)it.next();
            if (siteSegment.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a SiteSegment to this Segment.
     * @param siteSegment The SiteSegment to add.
     */
    public void addSiteSegment(SiteSegment siteSegment) {
        // Only sets the back-reference on the given SiteSegment; mSiteSegments itself is not
        // modified here.
        siteSegment.setSegment(this);
    }

    public List getSites() {
        List sites = new ArrayList();
        for (Iterator it = mSiteSegments.iterator(); it.hasNext();) {
            SiteSegment siteSegment = (SiteSegment) it.next();
            sites.add(siteSegment.getSite());
        }
        return sites;
    }

    /** {@inheritDoc} */
    @Override
	public Object clone() {
        try {
            Segment clone = (Segment)super.clone();
            // Object.clone copies field references, so the clone shares its condition and action
            // lists with the original; only the site segment list is copied, and primitive fields
            // such as mPriority are independent.
            clone.mSiteSegments = new ArrayList(mSiteSegments);
            return (clone);
        } catch (CloneNotSupportedException e) {
            // Segment implements Cloneable, so CloneNotSupportedException is not expected; it is
            // rethrown as an Error if it happens.
            throw new Error("Segment.super should be cloneable", e);
        }
    }

    /** {@inheritDoc} */
    @Override
	public int compareTo(Object o) {
        Segment that = (Segment)o;
        // Ascending by priority via subtraction: priorities 2 and 5 give -3, and -1 against 0
        // gives -1, so a -1 segment sorts before a 0 one. Equal priorities fall through to the
        // name comparison.
        int comp = this.mPriority - that.mPriority;
        if (0 == comp) {
            if (that.mPriority == -1) {
                if (this.mPriority == -1) {
                    comp = super.compareTo(that);
                } else {
                    comp = -1;
                }
            } else {
                if (this.mPriority == -1) {
                    comp = 1;
                } else {
                    comp = super.compareTo(that);
                }
            }
        }
        return comp;
    }

    public boolean isComplete() {
        return mComplete;
    }

    public void setComplete(boolean complete) {
        mComplete = complete;
    }

    /** {@inheritDoc} */
    @Override
	public String toString() {
        return new ToStringBuilder(this).appendSuper(super.toString()).
                append("mPriority", mPriority).
                append("mSiteSegments", mSiteSegments).
                append("mComplete", mComplete).
                toString();
    }

    /** {@inheritDoc} */
    @Override
	public Element toElement() {
        return toElement("Rule");
    }

    @Override
	public Element toElement(String elementName) {
        Element segmentElement = super.toElement(elementName);
        // Priority and Name are appended after the elements written by Rule.toElement.
        segmentElement.addElement("Priority").addText(Integer.toString(mPriority));
        segmentElement.addElement("Name").addText(mName);
        // SiteSegments is written whenever the list is non-null, even if it is empty.
        if (null != mSiteSegments) {
            Element siteSegmentsElement = XmlEmittableUtils.toElement("SiteSegments", mSiteSegments.iterator());
            segmentElement.add(siteSegmentsElement);
        }
        return segmentElement;
    }

    public boolean isDefault() {
        return DEFAULT_SEGMENT_ID.equals(mId);
    }

}
