/*
 * Holds internal properties as a single dom4j Element. Every constructor falls back to a fresh
 * empty element named by ELEMENT when it gets no input. Equality compares the elements through
 * Dom4jUtils.compareElements, while the hash uses only the root name, which equal elements share.
 * toElement hands out a copy, but parse and setElement store the given element directly.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Utility class that wraps a dom4j Element to hold internal properties.
 */
public class InternalProperties implements Serializable, XmlEmittable, XmlParseable {
	private static final long serialVersionUID = 1L;
	/**
	 * The logger is transient, so it is not serialized. readObject recreates it, and without that
	 * toElement(String) would fail with a null logger after deserialization.
	 */
	protected transient Log mLogger = LogFactory.getLog(getClass());
	public static final String ELEMENT = "InternalProperties";
	private Element mXml;

	public InternalProperties() {
		this.mXml = DocumentHelper.createElement(ELEMENT);
	}

	public InternalProperties(Element xml) {
		if (null == xml) {
			this.mXml = DocumentHelper.createElement(ELEMENT);
		} else {
			this.mXml = xml;
		}
	}

	public InternalProperties(String xml) {
		// Null and the empty string both give a new empty element rather than being parsed.
		if ((null != xml) && (xml.length() > 0)) {
			this.mXml = Dom4jUtils.newDocument(xml).getRootElement();
		} else {
			this.mXml = DocumentHelper.createElement(ELEMENT);
		}
	}

	public InternalProperties(InternalProperties that) {
		// Both instances then share the same Element object, so a change made through one shows in
		// the other.
		this.mXml = that.mXml;
	}

	public Element getElement() {
		return mXml;
	}

	public void setElement(Element xml) {
		mXml = xml;
	}

	public String toString() {
		return "{InternalProperties:" + "{document:" + ((mXml != null) ? mXml.asXML() : "null") + " }}";
	}

	public boolean equals(Object obj) {
		if (obj != null && InternalProperties.class.isAssignableFrom(obj.getClass())) {
			InternalProperties that = (InternalProperties) obj;
			return Dom4jUtils.compareElements(this.mXml, that.mXml);
		}
		return false; // different types
	}

	public int hashCode() {
		// equal elements have the same root name
		return (mXml != null) ? mXml.getName().hashCode() : 0;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		mLogger = LogFactory.getLog(getClass());
	}

	/*
	 * Methods from XmlEmittable
	 */
	public Element toElement() {
		// Callers get a copy, so editing the returned element leaves this object's element
		// unchanged.
		return mXml.createCopy();
	}

	public Element toElement(String elementName) {
		// The requested name is ignored, and the copy keeps the element's own root name.
		mLogger.warn("Renaming the root element is not supported.");
		return toElement();
	}

	/*
	 * Methods from XmlParseable
	 */
	public void parse(Element root) {
		// The given element is kept as is, with no copy made, so later edits to it show through
		// this object.
		mXml = root;
	}
}
