/*
 * Reads a provider definition from XML: a Provider root with ID and Version attributes, a required
 * Object element naming the implementing class, an optional Bundle and an optional Parameters list
 * of named Parameter entries. The constructor parses straight from a stream, and toElement writes
 * the same shape back out.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Provider definition bean.
 */
public class ProviderDef 
  implements XmlParseable , XmlEmittable {

  /**
   * Root element name used by the no-argument toElement.
   */
  protected static final String ROOT_ELEMENT = "Provider";

  protected String mName;
  protected String mId;
  protected String mVersion;
  /**
   * Fully qualified class name that ProviderService instantiates by reflection.
   */
  protected String mObject;
  protected String mBundle;
  protected Map<String,String> mParameters = new HashMap<String,String>();

  /**
   * Constructor.
   * 
   * @param name
   * @param in
   * @throws IOException
   */
  public ProviderDef(String name, InputStream in)
      throws IOException {
    // The finally closes the stream even when parsing throws, so the stream belongs to this
    // constructor once it is passed in.
    try {
      mName = name;
      parse(Dom4jUtils.newDocument(in).getRootElement());
    }
    finally {
      in.close();
    }
  }

  public String getName() {
    return mName;
  }

  public String getObject() {
    return mObject;
  }

  public String getBundle() {
    return mBundle;
  }

  public Map<String,String> getParameters() {
    return mParameters;
  }

  /**
   * Parses XML element.
   * 
   * @param root
   */
  public void parse(Element root) {

    mId = root.attributeValue("ID");
    mVersion = root.attributeValue("Version");
    // Object is required: when it is absent, dom4j's element() returns null and getTextTrim throws
    // NullPointerException.
    mObject = root.element("Object").getTextTrim();
    
    if( root.element("Bundle") != null ) {
      mBundle = root.element("Bundle").getTextTrim();
    }

    if( root.element("Parameters") != null ) {
      Iterator<Element> i = root.element("Parameters").elementIterator("Parameter");
      while( i.hasNext() ) {
        Element e = i.next();
        // A repeated Name overwrites the earlier value, and a Parameter without a Name attribute
        // is stored under a null key.
        mParameters.put(e.attributeValue("Name"), e.getTextTrim());
      }
    }
  }

  /**
   * Returns XML element.
   * 
   * @return XML element
   */
  public Element toElement() {
    return toElement(ROOT_ELEMENT);
  }

  /**
   * Returns XML element with specified name.
   * 
   * @param elementName
   *          element name
   * @return XML element
   */
  public Element toElement(String elementName) {
    Element provider = DocumentHelper.createElement(elementName);
    // Writes Version "1" whatever mVersion parse read.
    provider.addAttribute("Version", "1"); // version always 1
    provider.addAttribute("ID", mId);

    provider.addElement("Object").setText(mObject);

    if( mBundle != null )
      provider.addElement("Bundle").setText(mBundle);

    // The Parameters element is left out when the map is empty, matching parse's treatment of it
    // as optional.
    if( !mParameters.isEmpty() ) {
      Element params = provider.addElement("Parameters");

      // Iterates in HashMap order, so Parameter order in the output need not match the input.
      Iterator<String> i = mParameters.keySet().iterator();
      while (i.hasNext()) {
        String key = i.next();
        Element p = params.addElement("Parameter");
        p.addAttribute("Name", key);
        p.setText(mParameters.get(key));
      }
    }
    return provider;
  }

  public String toString() {
    ToStringBuilder tsb = new ToStringBuilder(this)
      .append("id", mId)
      .append("name", mName)
      .append("bundle", mBundle)
      .append("object", mObject);

    // Each parameter is appended as a bare "key:value" entry after the fixed fields.
    Iterator<String> i = mParameters.keySet().iterator();
    while (i.hasNext()) {
      String key = i.next();
      tsb.append(key +":"+mParameters.get(key));
    }
    
    return tsb.toString();
  }
}
