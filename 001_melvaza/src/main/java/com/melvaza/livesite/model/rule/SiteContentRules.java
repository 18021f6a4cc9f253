/*
 * Pairs one end-user site with a list of content rules and renders the pair as a dom4j element.
 * Pairs are ordered so entries with valid sites come first and sort by site name. The site starts
 * as a new EndUserSite and the rule list as an empty list, so a fresh object emits both children.
 */
package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.EndUserSite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SiteContentRules implements Serializable, Comparable, XmlEmittable {
    private static final long serialVersionUID = 1L;
    public static final String ELEMENT = "SiteContentRules";

    /**
     * getLabel and compareTo dereference this without a null check, so setSite(null) makes them
     * throw.
     */
    protected EndUserSite mSite = new EndUserSite();
    protected List        mContentRules = new ArrayList();

    public SiteContentRules() {
    }

    public List getContentRules() {
        return mContentRules;
    }

    public void setContentRules(List contentRules) {
        this.mContentRules = contentRules;
    }

    public EndUserSite getSite() {
        return mSite;
    }

    public void setSite(EndUserSite site) {
        this.mSite = site;
    }

    public String getLabel() {
        return mSite.getName();
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for any other type. Example: a valid site named "b" against a
        // valid "a" gives a positive result. A valid site against an invalid one gives -1, and two
        // invalid sites compare equal whatever their names.
        SiteContentRules other = (SiteContentRules) o;
        if (getSite().isValid()) {
            if (other.getSite().isValid()) {
                return getLabel().compareTo(other.getLabel());
            }
            else {
                return -1;
            }
        }
        else {
            if (other.getSite().isValid()) {
                return 1;
            }
            else {
                return 0;
            }
        }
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
        Element contentRule = DocumentHelper.createElement(elementName);
        contentRule.addAttribute("Class", this.getClass().getName());

        // add content rule references
        if (null != mContentRules) {
            // The list goes to XmlEmittableUtils as an iterator under a ContentRules child; a null
            // list leaves that child out.
            contentRule.add(XmlEmittableUtils.toElement("ContentRules", mContentRules.iterator()));
        }

        // add site reference
        if (null != mSite) {
            contentRule.add(mSite.toElement());
        }

        return contentRule;
    }

}
