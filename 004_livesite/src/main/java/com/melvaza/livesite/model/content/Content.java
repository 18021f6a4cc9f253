/*
 * Base content model holding title, summary, an optional type and lists of images, links, authors
 * and contacts plus a set of categories. The constructor makes every collection empty, and
 * toElement builds an XML element from the parent's element, then Title and Summary, the type if
 * present, and one container element per collection with a child for each item.
 */
package com.melvaza.livesite.model.content;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.Option;
import com.melvaza.livesite.model.Optionable;
import com.melvaza.livesite.model.TeamSiteAsset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Represents a base content model in LiveSite, holding the
 * title, summary, type and the collections of images, links,
 * authors, contacts and categories.
 *
 * @see TeamSiteAsset
 * @see Optionable
 */

public class Content extends TeamSiteAsset implements Optionable {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT = "Content";

    public static final String ELEMENT_DETAILS = "Details";

    private ContentType mType = null;
    private String mTitle = null;
    private String mSummary = null;
    private List mAuthors = null;
    private List mContacts = null;
    private List mLinks = null;
    private List mImages = null;
    private Set mCategories;

    /**
     * Starting every collection empty lets toElement iterate them without null checks; a setter
     * given null makes toElement throw.
     */
    public Content() {
        mAuthors = new ArrayList();
        mContacts = new ArrayList();
        mLinks = new ArrayList();
        mImages = new ArrayList();
        mCategories = new HashSet();
    }

    /**
     * Builds a selectable option from the title and the id.
     */
    public Option asOption() {
        return new Option(getTitle(), getId());
    }

    public void setType(ContentType type) {
        this.mType = type;
    }

    public ContentType getType() {
        return mType;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setAuthors(List pAuthors) {
        this.mAuthors = pAuthors;
    }

    public List getAuthors() {
        return mAuthors;
    }

    public void setContacts(List contacts) {
        this.mContacts = contacts;
    }

    public List getContacts() {
        return this.mContacts;
    }

    public void setLinks(List links) {
        this.mLinks = links;
    }

    public List getLinks() {
        return mLinks;
    }

    public List getImages() {
        return mImages;
    }

    public void setImages(List images) {
        mImages = images;
    }

    public Set getCategories() {
        return mCategories;
    }

    public void setCategories(Set categories) {
        mCategories = categories;
    }

    /**
     * Because this calls the overridable toElement(String), a subclass such as Event that
     * overrides both methods still gets an element named Content, with its own children added
     * after these.
     */
    public Element toElement() {
        return toElement(ELEMENT);
    }

    public Element toElement(String elementName) {
        Element content = super.toElement(elementName);
        content.addElement("Title").addText(StringUtils.defaultString(mTitle));
        content.addElement("Summary").addText(
                StringUtils.defaultString(mSummary));

        // A null type adds no element; otherwise ContentType.toElement() adds one named
        // ContentType.
        if (null != mType) {
            content.add(mType.toElement());
        }

        Element images = content.addElement("Images");
        // Items are cast to the type matching their container, so a list holding any other type
        // throws ClassCastException here; the Authors list must hold Author objects, not plain
        // Contacts.
        Iterator i = mImages.iterator();
        while (i.hasNext()) {
            images.add(((Image) i.next()).toElement());
        }

        Element links = content.addElement("Links");
        i = mLinks.iterator();
        while (i.hasNext()) {
            links.add(((Link) i.next()).toElement());
        }

        Element authors = content.addElement("Authors");
        i = mAuthors.iterator();
        while (i.hasNext()) {
            authors.add(((Author) i.next()).toElement());
        }

        Element contacts = content.addElement("Contacts");
        i = mContacts.iterator();
        while (i.hasNext()) {
            contacts.add(((Contact) i.next()).toElement());
        }

        Element categories = content.addElement("Categories");
        // Categories only need to be XmlEmittable, and their order follows the set's iteration
        // order.
        i = mCategories.iterator();
        while (i.hasNext()) {
            categories.add(((XmlEmittable) i.next()).toElement());
        }

        return content;
    }
}
