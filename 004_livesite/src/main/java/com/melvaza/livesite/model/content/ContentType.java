package com.melvaza.livesite.model.content;

import com.melvaza.livesite.model.taxonomy.Node;

import org.dom4j.Element;

/**
 * Represents the "type" of content from the content taxonomy.
 *
 */
public class ContentType extends Node {

    private static final long serialVersionUID = 1L;
	
	public Element toElement() {
		return super.toElement("ContentType");
	}
	
	public Element toElement(String elementName) {
		return super.toElement(elementName);
	}
}
