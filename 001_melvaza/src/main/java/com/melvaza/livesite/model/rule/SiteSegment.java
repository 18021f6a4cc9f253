/*
 * Links a Segment to an EndUserSite with an enabled flag and a priority, keeps the segment's own
 * list of site segments in step with this side of the link, and serializes the pair to a dom4j
 * element. Equality and hash code use only the site and the segment, while ordering uses the
 * priority and then the segment, so two objects can compare as 0 yet be unequal. Priority starts
 * at -1 and enabled at false.
 */
package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.EndUserSite;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SiteSegment implements Serializable, Comparable, XmlEmittable {
    private static final long serialVersionUID = 1L;
    public static final String ELEMENT = "SiteSegment";

    protected boolean   mEnabled = false;
    protected int       mPriority = -1;
    protected Segment     mSegment = null;
    protected EndUserSite mSite = null;

    public SiteSegment() {
    }

    /**
     * Calls setSegment before mSite is assigned, so the duplicate check inside it runs with a null
     * site. The segment must not be null.
     */
    public SiteSegment(Segment segment, EndUserSite site, boolean enabled, int priority) {
        setSegment(segment);
        this.mEnabled = enabled;
        this.mPriority = priority;
        this.mSite = site;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public Segment getSegment() {
        return mSegment;
    }

    /**
     * The segment must not be null. The contains test uses equals, which matches on site and
     * segment, so an equal entry already in the list keeps this object from being added again.
     */
    public void setSegment(Segment segment) {
        this.mSegment = segment;
        // bidirectional
        if (!segment.getSiteSegments().contains(this)) {
            segment.getSiteSegments().add(this);
        }
    }

    public EndUserSite getSite() {
        return mSite;
    }

    public void setSite(EndUserSite site) {
        this.mSite = site;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for other types. Example: priorities 2 and 5 give -3, so the
        // priority 2 entry sorts first. With equal priorities the segments decide, and if either
        // segment is null the result is 0.
        SiteSegment other = (SiteSegment)o;

        // compare by priority
        int comp = mPriority - other.mPriority;

        // if no priority difference then compare by segment
        if (   (0 == comp)
            && (mSegment != null)
            && (other.mSegment != null)
           ) {
            comp = mSegment.compareTo(other.mSegment);
        }
        return comp;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SiteSegment)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        SiteSegment that = (SiteSegment) o;
        return new EqualsBuilder()
        .append(mSite, that.mSite)
        .append(mSegment, that.mSegment)
        .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
        .append(mSite)
        .append(mSegment)
        .toHashCode();
    }

    @Override
    public String toString() {
        // Prints only the site's name rather than the whole site, and leaves out the segment.
        return new ToStringBuilder(this)
        .appendSuper(super.toString())
        .append("mPriority", mPriority)
        .append("mEnabled", mEnabled)
        .append("mSite", (mSite != null) ? mSite.getName() : "null")
        .toString();
    }

    ////////////////////////////////////////////////////////////////////////////
    // XmlEmittable
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public Element toElement() {
        return toElement(ELEMENT);
    }

    @Override
    public Element toElement(String elementName) {
        Element siteSegment = DocumentHelper.createElement(elementName);
        siteSegment.addAttribute("Class", this.getClass().getName());
        siteSegment.addElement("Priority").addText(Integer.toString(mPriority));
        siteSegment.addElement("Enabled").addText(String.valueOf(mEnabled));

        // add site reference
        if (null != mSite) {
            siteSegment.add(mSite.toElement());
        }

        // add segment reference
        if (null != mSegment) {
            Element segment = siteSegment.addElement("Segment");
            // Writes only the segment's id, or the text "null" when the id is null, so the output
            // holds a reference rather than the full segment.
            segment.addElement("Id").addText(StringUtils.defaultString(mSegment.getId(), "null"));
        }
        return siteSegment;
    }

}
