/*
 * Builds a dom4j document whose deployment root holds a context element and a filelist element.
 * Callers set the area on the context, add a file entry per path, attach name/value attributes to
 * each entry, then read the whole document with toXml. The constructor creates both children, so
 * the other methods look them up by name and rely on their being there.
 */
package com.melvaza.livesite.lscs.processor;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The LSCSXmlHelper class is used to format the data to XML which is then
 * consumed by the LSCS hook.
 */
public class LSCSXmlHelper {

	/**
	 * Each helper owns one document, and every method reads or changes it.
	 */
	private Document mDocument = Dom4jUtils.newDocument();

	private static final String DEPLOYMENT_ELEMENT = "deployment";
	private static final String CONTEXT_ELEMENT = "context";
	private static final String FILE_LIST_ELEMENT = "filelist";
	private static final String FILE_ELEMENT = "file";
	private static final String ATTRIBUTES_ELEMENT = "attributes";
	private static final String ATTRIBUTE_ELEMENT = "attribute";
	private static final String ATTR_NAME = "name";
	public static final String ATTR_VALUE = "value";
	private static final String AREA_RELATIVE_PATH = "areaRelativePath";

	public LSCSXmlHelper() {
		mDocument.setXMLEncoding("UTF-8");
		mDocument.addElement(DEPLOYMENT_ELEMENT);
		mDocument.getRootElement().addElement(CONTEXT_ELEMENT);
		mDocument.getRootElement().addElement(FILE_LIST_ELEMENT);		
	}

	public void addContextAttribute(String attrValue) {
		Element contextElement = mDocument.getRootElement().element(CONTEXT_ELEMENT);
		// A second call replaces the earlier area value rather than adding another attribute.
		contextElement.addAttribute("area", attrValue);
	}

	public Element addFile(String areaRelativePath) {
		Element fileListElement = mDocument.getRootElement().element(FILE_LIST_ELEMENT);
		// Each call appends a new entry, so passing the same path twice gives two entries.
		Element fileElement = fileListElement.addElement(FILE_ELEMENT);
		fileElement.addAttribute(AREA_RELATIVE_PATH, areaRelativePath);
		fileElement.addElement(ATTRIBUTES_ELEMENT);
		return fileElement;
	}

	public void addFileAttribute(Element fileElement, String name, String value) {
		Element attributesElement = fileElement.element(ATTRIBUTES_ELEMENT);
		// The element passed in must come from addFile, which creates the attributes child that
		// this lookup needs.
		Element attributeElement = attributesElement.addElement(ATTRIBUTE_ELEMENT);
		attributeElement.addAttribute(ATTR_NAME, name);
		attributeElement.addElement(ATTR_VALUE).addText(value);
	}

	public String toXml() {
	    return mDocument.asXML();
	}
	
	/**
	 * Returns the number of nodes in the file list.
	 * @return int
	 */
	public int getNumberofFiles() {
	    Element fileListElement = mDocument.getRootElement().element(FILE_LIST_ELEMENT);
	    // Only addFile adds children here, so the count equals the number of addFile calls.
	    return fileListElement.nodeCount();
	}
}
