package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.EndUserSite;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Association between a {@link Segment} and an {@link EndUserSite}.
 */
public class SiteSegment implements Serializable, Comparable, XmlEmittable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * XML element name
	 */
	public static final String ELEMENT = "SiteSegment";	
	
	/**
	 * Whether this segment is enabled
	 */
	protected boolean mEnabled = false;
	
	/**
	 * The current priority of this segment
	 */
	protected int mPriority = -1;
	
	/**
	 * The underlying {@link Segment} 
	 */
	protected Segment mSegment = null;
	
	/**
	 * The associated {@link EndUserSite}
	 */
	protected EndUserSite mSite = null;
	
	/**
	 * Default constructor
	 */
	public SiteSegment() {
		
	}
	
	/**
	 * The segment must not be null, because setSegment registers this object with it.
	 */
	public SiteSegment(Segment segment, EndUserSite site, boolean enabled, int priority) {
		setSegment(segment);
		mEnabled = enabled;
		mPriority = priority;
		mSite = site;
	}
	
	/**
	 * Indicates if this segment is enabled
	 * @return true if enabled, and false otherwise
	 */
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Sets whether this segment is enabled 
	 * @param enabled true if enabled, and false otherwise
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/**
	 * Gets this segment's priority
	 * @return priority
	 */
	public int getPriority() {
		return mPriority;
	}

	/**
	 * Sets the priority of this segment
	 * @param priority
	 */
	public void setPriority(int priority) {
		mPriority = priority;
	}

	/**
	 * Gets the underlying {@link Segment}
	 * @return Segment
	 */
	public Segment getSegment() {
		return mSegment;
	}

	/**
	 * Sets the underlying {@link Segment} and registers this object with it
	 * @param segment
	 */
	public void setSegment(Segment segment) {
		// A null segment throws NullPointerException. Registration is skipped when the collection
		// already holds an equal object, compared by site and segment.
		mSegment = segment;
		if (!segment.getSiteSegments().contains(this)) {
			segment.getSiteSegments().add(this);
		}
	}

	/**
	 * Gets the associated {@link EndUserSite}
	 * @return EndUserSite
	 */
	public EndUserSite getSite() {
		return mSite;
	}

	/**
	 * Sets the associated {@link EndUserSite}
	 * @param site
	 */
	public void setSite(EndUserSite site) {
		mSite = site;
	}

	/**
	 * Compares this object with the specified object for order.  Returns a
	 * negative integer, zero, or a positive integer as this object is less
	 * than, equal to, or greater than the specified object.
	 *
	 * @param o the Object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object
	 * 		is less than, equal to, or greater than the specified object.
	 * @throws ClassCastException if the specified object's type prevents it 
	 * 		from being compared to this Object.
	 */
	public int compareTo(Object o) {
		// Orders by ascending priority: priority 2 sorts before 5, since 2 - 5 = -3. Equal
		// priorities fall back to the segments' own order when both are set. Anything other than a
		// SiteSegment throws ClassCastException.
		SiteSegment other = (SiteSegment) o;
		int comp = mPriority - other.mPriority;
		if ((comp == 0) && (mSegment != null) && (other.mSegment != null)) {
			comp = mSegment.compareTo(other.mSegment);
		}
		return comp;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (!(o instanceof SiteSegment)) {
			return false;
		}
		if (this == o) {
			return true;
		}
		SiteSegment that = (SiteSegment)o;
		// Priority and enabled state take no part in equality. hashCode uses the same two fields,
		// so both methods must change together.
		return new EqualsBuilder()
			.append(this.mSite, that.mSite)
			.append(this.mSegment, that.mSegment)
			.isEquals();		
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return new HashCodeBuilder()
			.append(mSite)
			.append(mSegment)
			.toHashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Only the site's name is printed, and the segment is left out.
		return new ToStringBuilder(this)
			.appendSuper(super.toString())
			.append("mPriority", mPriority)
			.append("mEnabled", mEnabled)
			.append("mSite", mSite != null ? mSite.getName() : "null")
			.toString();
	}

	/**
	 * Generate the XML representation of this object as an XML element
	 * named {@link #ELEMENT}.
	 * 
	 * @return XML element
	 */
	public Element toElement() {
		return toElement(ELEMENT);
	}

	/**
	 * Generate the XML representation of this object as an element with the given name.
	 * 
	 * @param elementName
	 * @return XML element
	 */
	public Element toElement(String elementName) {
		Element siteSegment = DocumentHelper.createElement(elementName);
		siteSegment.addAttribute("Class", getClass().getName());
		// An unset priority is written as -1.
		siteSegment.addElement("Priority").addText(Integer.toString(mPriority));
		siteSegment.addElement("Enabled").addText(String.valueOf(mEnabled));
		if (null != mSite) {
			siteSegment.add(mSite.toElement());
		}
		if (null != mSegment) {
			// Only the segment's id is written, not the whole segment. A null id is written as the
			// text "null".
			siteSegment.addElement("Segment").addElement("Id").addText(StringUtils.defaultString(mSegment.getId(), "null"));
		}
		return siteSegment;
	}	

}
