/*
 * Holds one Webtrends report's name, id and a table of named parameter values, converting them to
 * and from a dom4j element whose parameters appear as name and value attributes of Parameter
 * children.
 */
package com.melvaza.livesite.model.analytics;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WebtrendsReport implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	
	private String mName = null;
	
	private String mId = null;
	
	/**
	 * Hashtable rejects null keys and values, so every parsed parameter needs both a name and a
	 * value attribute.
	 */
	private Hashtable mParameters = new Hashtable();
	
	public static final String ELEMENT = "WebTrendsReport";
	
	public Element toElement()
	{
		final Element elem = DocumentHelper.createElement(ELEMENT);
		elem.addElement("Name").setText(getName());
		elem.addElement("Id").setText(getId());
		final Element paramsElem = elem.addElement("Parameters");
		final Set params = mParameters.entrySet();
		// Parameter order follows the table's iteration order, not the order they were parsed in.
		for (final Iterator paramIter = params.iterator(); paramIter.hasNext();)
		{
			final Map.Entry entry = (Map.Entry)paramIter.next();
			final Element paramElem = paramsElem.addElement("Parameter");
			paramElem.addAttribute("name", (String)entry.getKey());
			paramElem.addAttribute("value", (String)entry.getValue());
		}
		return elem;
	}
	
	/**
	 * Name and Id children must exist, while Parameters is optional. Entries are added to any
	 * already held, and a later duplicate name replaces the earlier value.
	 */
	public void parse(final Element root)
	{
		setName(root.element("Name").getText());
		setId(root.element("Id").getText());
		final Element parameters = root.element("Parameters");
		if (parameters != null)
		{
			final List nl = parameters.selectNodes("Parameter");
			final Iterator it = nl.iterator();
			for (; it.hasNext();)
			{
				final Element e = (Element)it.next();
				// Accepts lowercase or capitalized attribute names, preferring lowercase;
				// toElement always writes lowercase.
				final String name = e.attributeValue("name") != null ? e.attributeValue("name") : e.attributeValue("Name");
				final String value = e.attributeValue("value") != null ? e.attributeValue("value") : e.attributeValue("Value");
				mParameters.put(name, value);
			}
		}
	}
	
	public String getId()
	{
		return mId;
	}
	
	public void setId(final String id)
	{
		this.mId = id;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setName(final String name)
	{
		this.mName = name;
	}
}
