package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.EndUserSite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Container class for holding content rule metadata of a site.
 */
@SuppressWarnings("unchecked")
public class SiteContentRules implements Serializable, Comparable, XmlEmittable {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT = "SiteContentRules";

    /** Pointer to the website entity. */
    protected EndUserSite mSite = new EndUserSite();

    /** Content rules of the site. */
    protected List mContentRules = new ArrayList();
    
    public List getContentRules() {
		return mContentRules;
	}

	public void setContentRules(final List contentRules) {
		mContentRules = contentRules;
	}

	/**
     * Get the site for the site's content rules.
     *
     * @return The site.
     */
    public EndUserSite getSite() {
        return mSite;
    }

    public void setSite(final EndUserSite site) {
        mSite = site;
    }

    /**
     * Gets the user friendly site name for display purposes.
     *
     * @return The site display name.
     */
    public String getLabel() {
        return mSite.getName();
    }

    /**
     * Sort the valid sites first, then invalid sites.
     * Valid sites are sorted by site name.
     *
     * @param o A SiteContentRules instance to compare against this instance.
     */
    public int compareTo(final Object o) {
        // Throws ClassCastException when o is not a SiteContentRules.
        SiteContentRules other = (SiteContentRules)o;

        if(getSite().isValid()) {
            if(other.getSite().isValid()) {
                // Labels compare with String.compareTo, which is case-sensitive.
                return getLabel().compareTo(other.getLabel());
            }
            else {
                return -1; // field on "left" sorts first
            }
        }
        else {
            if(other.getSite().isValid()) {
                return 1;
            }
            else { // both invalid
                // All invalid sites compare equal. A sorted set keeps only one of them, and a
                // stable sort leaves their order unchanged.
                return 0;
            }
        }
    }

    /************** Marshalling **************/

    /**
     * Gives this object as an XML element tree using ELEMENT for the root element name.
     *
     * @return The Element representing the content
     */
    public Element toElement() {
        return toElement(ELEMENT);
    }

    /**
     * Gives this object as an XML element tree with elementName for the root element name.
     *
     * @param elementName New name for the root element.
     * @return The Element representing the content.
     */
    public Element toElement(final String elementName) {
        Element siteContentRules = DocumentHelper.createElement(elementName);

        // The Class attribute records the runtime class, so a subclass is named as itself.
        siteContentRules.addAttribute("Class", getClass().getName());

        // A null list or a null site is skipped, so the element may lack ContentRules or the site
        // child.
        if(null != mContentRules) {
        	siteContentRules.add(XmlEmittableUtils.toElement("ContentRules", mContentRules.iterator()));
        }

        if(null != mSite) {
            siteContentRules.add(mSite.toElement());
        }

        return siteContentRules;
    }
}
