/*
 * Describes an image attached to content by a relative path and a description, and writes both as
 * child elements added to the element produced by its parent classes.
 */
package com.melvaza.livesite.model.content;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Model the ability to link images to content objects.
 */
public class Image extends ContentPropertyModel {

    //-------------------------------------------------------------------------
    // STATIC FIELDS
    //-------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	//-------------------------------------------------------------------------
    // PRIVATE MEMBER FIELDS
    //-------------------------------------------------------------------------
    
    private String mRelativePath;
    
    private String mDescription;

    //-------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------
    
    public String getRelativePath() {
    	return mRelativePath;
    }
    
    public void setRelativePath(String relativePath) {
    	mRelativePath = relativePath;
    }
    
    public String getDescription() {
    	return mDescription;
    }

    public void setDescription(String description) {
    	mDescription = description;
    }
    
    /**
     * Defers to the parent class; only the named form below adds the image fields.
     */
    public Element toElement() {
    	return super.toElement();
    }

    /**
     * A null path or description is written as an empty element via defaultString, so both
     * children are always present.
     */
    public Element toElement(String elementName) {
    	Element image = super.toElement(elementName);
    	image.addElement("RelativePath").setText(StringUtils.defaultString(mRelativePath));
    	image.addElement("Description").setText(StringUtils.defaultString(mDescription));
    	return image;
    }
}
