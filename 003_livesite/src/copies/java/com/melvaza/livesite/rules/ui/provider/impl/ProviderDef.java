/*
 * Reads a provider definition from an XML stream and can write the same structure back as a dom4j
 * element. The root must carry ID and Version attributes and an Object element, and may add a
 * Bundle element and a Parameters element of named Parameter values. The constructor parses at
 * once and closes the stream whether or not parsing succeeds. The name comes from the constructor
 * argument, not from the XML, and toElement never writes it.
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

import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ProviderDef implements XmlParseable, XmlEmittable
{
  protected static final String ROOT_ELEMENT = "Provider";

  protected String mName;
  protected String mId;
  protected String mVersion;
  protected String mObject;
  protected String mBundle;
  /**
   * Keyed by each Parameter's Name attribute, so a repeated name keeps only the later value.
   */
  protected Map<String, String> mParameters = new HashMap<String,String>();

  public ProviderDef(String name, InputStream in) throws IOException
  {
    try
    {
      mName = name;
      parse(Dom4jUtils.newDocument(in).getRootElement());
    }
    finally
    {
      // The stream is closed even when parsing throws, so callers must not read from it
      // afterwards.
      in.close();
    }
  }

  public String getName()
  {
    return mName;
  }

  public String getObject()
  {
    return mObject;
  }

  public String getBundle()
  {
    return mBundle;
  }

  public Map<String, String> getParameters()
  {
    return mParameters;
  }

  public void parse(final Element root)
  {
    mId = root.attributeValue("ID");
    mVersion = root.attributeValue("Version");

    // Object is required: when it is absent, element returns null and getTextTrim throws a
    // NullPointerException.
    mObject = root.element("Object").getTextTrim();
    if (root.element("Bundle") != null) {
      mBundle = root.element("Bundle").getTextTrim();
    }

    if (root.element("Parameters") != null)
    {
      Element e;
      Iterator<Element> i = root.element("Parameters").elementIterator("Parameter");
      while (i.hasNext()) {
        e = i.next();
        mParameters.put(e.attributeValue("Name"), e.getTextTrim());
      }
    }
  }

  public Element toElement()
  {
    return toElement(ROOT_ELEMENT);
  }

  public Element toElement(final String elementName)
  {
    final Element provider = DocumentHelper.createElement(elementName);

    // Always writes "1" here, whatever Version value was parsed into mVersion.
    provider.addAttribute("Version", "1");
    provider.addAttribute("ID", mId);

    provider.addElement("Object").setText(mObject);

    if (mBundle != null) {
      provider.addElement("Bundle").setText(mBundle);
    }

    // With no parameters the Parameters element is left out, and parsing that output still yields
    // an empty map.
    if (!mParameters.isEmpty())
    {
      final Element params = provider.addElement("Parameters");

      String key;
      Element p;
      // HashMap iteration order decides the order of the Parameter elements, so the input order is
      // not kept.
      Iterator<String> i = mParameters.keySet().iterator();
      while (i.hasNext())
      {
        key = i.next();
        p = params.addElement("Parameter");
        p.addAttribute("Name", key);
        p.setText(mParameters.get(key));
      }
    }

    return provider;
  }

  public String toString()
  {
    final ToStringBuilder tsb = new ToStringBuilder(this)
    .append("id", mId)
    .append("name", mName)
    .append("bundle", mBundle)
    .append("object", mObject);

    String key;
    for (Iterator<String> i = mParameters.keySet().iterator(); i.hasNext();) {
      key = i.next();
      // Each parameter is appended as an unnamed "key:value" entry, for example "size:10".
      tsb.append(key + ":" + mParameters.get(key));
    }
    return tsb.toString();
  }
}
