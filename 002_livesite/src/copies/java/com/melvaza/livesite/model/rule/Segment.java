package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.Element;

/**
 * Custom rule class which represents a rule that controls which presentation fragments are
 * returned to the current session.
 */
@SuppressWarnings("unchecked")
public class Segment extends Rule implements Cloneable, Comparable {
	private static final long serialVersionUID = 1L;

	/** 
	 * Key signalling that segment execution should be bypassed.
	 */
	public static final String SEGMENT_EXECUTION_BYPASS = Segment.class.getName() + ".bypass";

	/** Unique identifier for the default segment. */
	public static final String DEFAULT_SEGMENT_ID = "0";

	/** Default segment instance used when no specific segment matches. */
	public static final Segment DEFAULT = new Segment(DEFAULT_SEGMENT_ID, "Primary",
			"This is the default site that customers who do not match a specific segment will experience.", -1);

	/** Where the segment ranks in the list of all enabled segments. Higher priority segments are considered
	 * more important for selecting a customized segment. 0 is the highest priority. */
	protected int mPriority;

	/** True when the segment was loaded with its content. */
	protected boolean mComplete = false;

	/** 
	 * A 1-n mapping to the related SiteSegments entities defined for this segment. Only valid when this
	 * object is embedded in the site map.
	 */
	protected List mSiteSegments = new ArrayList();

	/**
	 * Every constructor sets the segment type, so parse and toElement take the segment path.
	 */
	public Segment() {
		setType(RULE_TYPE_SEGMENT);
	}

	/**
	 * @param id Unique identifier for the segment beyond name.
	 */
	public Segment(String id) {
		setType(RULE_TYPE_SEGMENT);
		setId(id);
	}

	/**
	 * @param id Unique identifier for the segment beyond name.
	 * @param name Name of the segment used to categorize page versions by.
	 * @param description More verbose explanation of segment.
	 * @param priority The priority of the segment.
	 */
	public Segment(String id, String name, String description, int priority) {
		setType(RULE_TYPE_SEGMENT);
		setId(id);
		setName(name);
		setDescription(description);
		mPriority = priority;
	}

	/**
	 * Constructs a segment from an XML file input stream. 
	 * 
	 * @param name Name of the XML file holding the segment.
	 * @param in InputStream of the XML segment file.
	 * @throws IOException May occur reading XML document.
	 */
	public Segment(String name, InputStream in) throws IOException {
		super(name, RULE_TYPE_SEGMENT, in);
		// Only segments built from XML start out complete, and apply requires a complete source.
		mComplete = true;
	}

	/**
	 * Constructs a segment from an XML string. 
	 * 
	 * @param name Name of the XML file holding the segment.
	 * @param segment String holding the segment information, if it is directly available.
	 * @throws IOException May occur reading XML document.
	 */
	public Segment(String name, String segment) throws IOException {
		super(name, RULE_TYPE_SEGMENT, segment);
		mComplete = true;
	}

	/**
	 * Applies the data of a fully loaded segment to this segment from the site map.
	 * 
	 * @param completeSegment The fully loaded segment this instance will take its data from.
	 */
	public void apply(final Segment completeSegment) {
		// These checks run only when assertions are enabled.
		assert completeSegment.isComplete() : 
			"This method takes the data from a loaded segment and applies it to one from the site map.";
		assert mId.equals(completeSegment.mId) : "The loaded segment must match by ID.";
		assert mType.equals(completeSegment.mType) : "Both must be of the same type.";

		// The lists are shared with completeSegment, not copied, so later changes to either
		// segment show in both. mId, mType and mSiteSegments are kept as they are.
		mDescription = completeSegment.mDescription;
		mElseActions = completeSegment.mElseActions;
		mIfActions = completeSegment.mIfActions;
		mIfConditions = completeSegment.mIfConditions;
		mIfConditionType = completeSegment.mIfConditionType;
		mName = completeSegment.mName;
		mPriority = completeSegment.mPriority;
		mVersion = completeSegment.mVersion;
		mComplete = true;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(final int priority) {
		mPriority = priority;
	}

	public List getSiteSegments() {
		return mSiteSegments;
	}

	/**
	 * This method will return a list of site segments (= enabled sites) for the segment in question.
	 * 
	 * @return a list containing the enabled site segments for this segment
	 */
	public List getEnabledSiteSegments() {
		List enabledSiteSegments = new ArrayList();
		Iterator it = mSiteSegments.iterator();
		while (it.hasNext()) {
			// Every entry must be a SiteSegment, or the cast throws ClassCastException.
			SiteSegment siteSegment = (SiteSegment) it.next();
			if (siteSegment.isEnabled()) {
				enabledSiteSegments.add(siteSegment);
			}
		}

		return enabledSiteSegments;
	}

	/**
	 * Get a site segment based on a siteId
	 * 
	 * @param siteID the site id
	 * @return requested SiteSegment or null, if segment for a site doesn't exists
	 */
	public SiteSegment getSiteSegment(final String siteID) {
		Iterator<SiteSegment> it = mSiteSegments.iterator();
		while (it.hasNext()) {
			SiteSegment siteSegment = it.next();
			// Returns the first entry whose site ID matches.
			if (siteSegment.getSite().getId().equals(siteID)) {
				return siteSegment;
			}
		}

		return null;
	}

	public void setSiteSegments(final List siteSegments) {
		mSiteSegments = siteSegments;
	}

	/**
	 * @return true if at least one of the sites is enabled, false, otherwise
	 */
	public boolean isEnabled() {
		// An empty list means the segment is not enabled.
		Iterator it = mSiteSegments.iterator();
		while (it.hasNext()) {
			SiteSegment siteSegment = (SiteSegment) it.next();
			if (siteSegment.isEnabled()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Add a SiteSegment by setting the Segment into the SiteSegment.
	 * 
	 * @param siteSegment the segment
	 */
	public void addSiteSegment(final SiteSegment siteSegment) {
		// The mSiteSegments list of this segment is not changed here.
		siteSegment.setSegment(this);
	}

	/**
	 * Gets all sites that this segment is mapped to.
	 */
	public List getSites() {
		List sites = new ArrayList();
		Iterator it = mSiteSegments.iterator();
		while (it.hasNext()) {
			SiteSegment siteSegment = (SiteSegment) it.next();
			sites.add(siteSegment.getSite());
		}
		return sites;
	}

	/**
	 * @return a cloned instance of this segment with its own copy of the site segments list
	 */
	public Object clone() {
		try {
			// clone ourselves 'cause clone is shallow
			Segment clone = (Segment) super.clone();
			// Only this list is copied. The condition and action lists and the SiteSegment entries
			// stay shared with the original.
			clone.mSiteSegments = new ArrayList(this.mSiteSegments);
			return clone;
		} catch (CloneNotSupportedException e) {
			// This cannot happen because Segment implements Cloneable. It is wrapped as an Error
			// so callers need no checked handling.
			throw new Error("Segment.super should be cloneable", e);
		}
	}

	/**
	 * Compares this segment to another segment based on their priorities.
	 */
	public int compareTo(Object o) {
		Segment that = (Segment) o;

		// A lower priority value sorts first: priorities 0 and 2 give -2, so this segment comes
		// first. Equal priorities fall back to the name order of Rule, so in a TreeSet two
		// segments with equal priority and name count as one.
		int comp = this.mPriority - that.mPriority;
		// in case both priorities are equal
		if (comp == 0) {
			// if the other one is the default segment
			if (that.mPriority == DEFAULT.getPriority()) {
				// we compare by name only if this segment is the default segment, too
				if (this.mPriority == DEFAULT.getPriority()) {
					comp = super.compareTo(that);
				}
				// but otherwise, this one sorts first
				else {
					comp = -1;
				}
			} else if (this.mPriority == DEFAULT.getPriority()) {
				comp = 1;
			} else {
				comp = super.compareTo(that);
			}
		}

		return comp;
	}

	public boolean isComplete() {
		return mComplete;
	}

	public void setComplete(final boolean complete) {
		mComplete = complete;
	}

	/**
	 * @return A string representation of the Segment object and its site segments.
	 */
	public String toString() {
		return (new ToStringBuilder(this).appendSuper(super.toString())
				.append("mPriority", mPriority).append("mSiteSegments", mSiteSegments).
				append("mComplete", mComplete)).toString();
	}

	/************** Marshalling **************/

	/**
	 * Converts the segment to an XML fragment.
	 *
	 * @return XML element for the segment.
	 */
	public Element toElement() {
		return toElement(ELEMENT);
	}

	/**
	 * Converts the segment to an XML fragment.
	 *
	 * @param elementName String holding the name of the root XML element.
	 * @return XML element for the segment.
	 */
	public Element toElement(final String elementName) {
		Element segment = super.toElement(elementName);
		// Priority and Name are appended after the Rule content, and parse does not read them
		// back.
		segment.addElement("Priority").addText(Integer.toString(mPriority));
		segment.addElement("Name").addText(mName);
		if (null != mSiteSegments) {
			segment.add(XmlEmittableUtils.toElement("SiteSegments", mSiteSegments.iterator()));
		}

		return segment;
	}

	public boolean isDefault() {
		// The literal equals DEFAULT_SEGMENT_ID.
		return "0".equals(mId);
	}
}
