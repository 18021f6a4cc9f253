package com.melvaza.livesite.model.content;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * An instance of this class represents a {@link Content} image 
 * as a {@link ContentPropertyModel}. This class is a sub-
 * component of an object that extends {@link Content}
 * and should be contained within a {@link java.util.List}.
 *
 */
public class Image extends ContentPropertyModel {

    private static final long serialVersionUID = 1L;

	/**
	 * The relative path to the image.
	 */
	private String mRelativePath;
	
	/**
	 * The human readable description for the image.
	 */
	private String mDescription;
	
	public Image() {
		super();
	}
	
	public String getRelativePath() {
		return mRelativePath;
	}
	
	public void setRelativePath(String relativePath) {
		this.mRelativePath = relativePath;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	public Element toElement() {
		return super.toElement();
	}

	public Element toElement(String elementName) {
		Element image = super.toElement(elementName);

		image.addElement("RelativePath").setText(StringUtils.defaultString(mRelativePath));
		image.addElement("Description").setText(StringUtils.defaultString(mDescription));


		return image;
	}
}
