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

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Contains the common content. Stores common properties that can be shared
 * across any content e.g. type, title, summary, images, links, authors,
 * contacts and categories.
 */
public class Content extends TeamSiteAsset implements Optionable {
    //-------------------------------------------------------------------------
    // STATIC FIELDS
    //-------------------------------------------------------------------------

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static definition of an xml element name that may be used for marshalling
	 * Content objects to/from some sort of xml mapping file.
	 */
	public static final String ELEMENT = "Content";
	
	/**
	 * The element storing the details (markup).
	 */
	public static final String ELEMENT_DETAILS = "Details";
		
    
    //-------------------------------------------------------------------------
    // PRIVATE MEMBER FIELDS
    //-------------------------------------------------------------------------

    /**
     * The type of content that this instance is.
     */
    private ContentType mType = null;

    /**
     * the content title.
     */
    private String mTitle = null;

    /**
     * the content summary text that may be used on a listing page.
     */
    private String mSummary = null;

    /**
     * List of authors associated with this content.
     */
    private List mAuthors = null;

    /**
     * List of contacts associated with this content.
     */
    private List mContacts = null;

    /**
     * List of external links.
     */
    private List mLinks = null;
    
    /**
     * List of image links.
     */
    private List mImages = null;
    
    /**
     * A Set, so duplicates by equals collapse and the order of categories in XML follows the set's
     * iteration.
     */
    private Set mCategories;
    
    //-------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------
    
    public Content() {
    	// Every collection starts empty so toElement can iterate them. A setter given null makes
    	// toElement throw NullPointerException.
    	mAuthors = new ArrayList();
    	mContacts = new ArrayList();
    	mLinks = new ArrayList();
    	mImages = new ArrayList();
    	mCategories = new HashSet();
    }
    
    public Option asOption() {
    	// Title becomes the option label and id the value; either may be null.
    	return new Option(getTitle(), getId());
    }

    /**
     * Associates a content type with this instance.
     *
     * @param type the new type to associate with this content.
     */
    public void setType( ContentType type ) 
    { 
        mType = type; 
    }

    /**
     * Get the content type
     * @return the associated content type
     */
    public ContentType getType() 
    { 
        return mType; 
    }

    /** 
     * Set the content title
     * @param title the content title
     */
    public void setTitle( String title ) 
    { 
        mTitle = title; 
    }    

    /** 
     * Get the content title
     * @return the content title
     */
    public String getTitle() 
    { 
        return mTitle; 
    }

    /**
     * Set the content summary text. This is the property can be used to store
     * the text content that may be used on listing pages and newsletters.
     *
     * @param summary the content summary text.
     */
    public void setSummary( String summary ) 
    { 
        mSummary = summary; 
    }
    
    /**
     * Get the content summary text. This property can be used to store the
     * text content that may be used on a listing page.
     *
     * @return the content summary text.
     */
    public String getSummary() 
    { 
        return mSummary; 
    }
    
    /**
     * Set the list of Author objects associated with this content.
     * @param pAuthors the list of authors.
     */
    public void setAuthors( List pAuthors ) 
    { 
        // Keeps the caller's list itself, so later changes to that list show in this content. The
        // other collection setters behave the same way.
        mAuthors = pAuthors; 
    }

    /**
     * Return the list of author objects associated with this content.
     * @return the list of Author objects associated with this content instance.
     */
    public List getAuthors() 
    { 
        return mAuthors; 
    }
    
    /**
     * Set the list of Contact objects associated with this content.
     * @param contacts the list of contacts.
     */
    public void setContacts( List contacts ) 
    { 
        mContacts = contacts; 
    }

    /**
     * Return the list of Contact objects associated with this content.
     * @return the list of Contact objects associated with this content.
     */
    public List getContacts() 
    { 
        return mContacts; 
    }
    
    /**
     * Set the list of links associated with this content.
     * @param links the list of links.
     */
    public void setLinks(List links)
    {
    	mLinks = links;
    }
    
    /**
     * @return the list of Link objects associated with this content
     */
    public List getLinks()
    {
    	return mLinks;
    }
    
    /**
     * @return the list of Image objects associated with this content
     */
    public List getImages()
    {
    	return mImages;
    }
    
    /**
     * @param images the list of Image objects associated with this content.
     */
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
     * @see com.melvaza.livesite.model.AbstractModel#toElement()
     */
    public Element toElement() {
    	// Always uses the Content element name. Subclasses that delegate here are emitted under
    	// Content too, while dispatch still reaches their toElement(String) override, so their own
    	// fields are included.
    	return toElement("Content");
    }
    
    public Element toElement(String elementName) {
    	Element content = super.toElement(elementName);
    	// defaultString keeps Title and Summary present even when unset.
    	content.addElement("Title").addText(StringUtils.defaultString(mTitle));
    	content.addElement("Summary").addText(StringUtils.defaultString(mSummary));
    	// The type element appears only when a type is set.
    	if (mType != null) {
    		content.add(mType.toElement());
    	}
    	// add all of the images
    	Element images = content.addElement("Images");
    	// Each list must hold only its own model type (Image, Link, Author, Contact), or a
    	// ClassCastException is thrown. Groups are always emitted in this order, empty ones
    	// included.
    	for (Iterator imageIter = mImages.iterator(); imageIter.hasNext(); ) {
    		images.add(((Image) imageIter.next()).toElement());
    	}
    	// add all of the links
    	Element links = content.addElement("Links");
    	for (Iterator linkIter = mLinks.iterator(); linkIter.hasNext(); ) {
    		links.add(((Link) linkIter.next()).toElement());
    	}
    	// add all of the authors
    	Element authors = content.addElement("Authors");
    	for (Iterator authorIter = mAuthors.iterator(); authorIter.hasNext(); ) {
    		authors.add(((Author) authorIter.next()).toElement());
    	}
    	// add all of the contacts
    	Element contacts = content.addElement("Contacts");
    	for (Iterator contactIter = mContacts.iterator(); contactIter.hasNext(); ) {
    		contacts.add(((Contact) contactIter.next()).toElement());
    	}
    	// add all categories
    	Element categories = content.addElement("Categories");
    	// Categories need only be XmlEmittable; no concrete class is required.
    	for (Iterator categoryIter = mCategories.iterator(); categoryIter.hasNext(); ) {
    		categories.add(((XmlEmittable) categoryIter.next()).toElement());
    	}
    	return content;
    }
}
