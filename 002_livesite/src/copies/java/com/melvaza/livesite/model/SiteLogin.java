package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Login configuration parameters and attribute names of a site
 */
public class SiteLogin implements Serializable, XmlEmittable, XmlParseable
{
	private static final long serialVersionUID = 1L;
    /**
     * These are raw collections. toElement casts config names and values to String, and attribute
     * entries to String as well.
     */
    private Map mConfig = new HashMap();
    private List mAttributes = new ArrayList();
    public static final String ELEMENT = "Login";

    /**
     * Constructor
     */
    public SiteLogin()
    {
        super();
    } // end SiteLogin()


    /**
     * Copy Constructor
     *
     * @param login    The existing SiteLogin to duplicate
     */
    public SiteLogin(SiteLogin login)
    {
        super();
        // These are shallow copies: the new object gets its own list and map, but shares the
        // entries.
        mAttributes = new ArrayList(login.mAttributes);
        mConfig = new HashMap(login.mConfig);
    } // end SiteLogin()


    /**
     * Get mAttributes
     *
     * @return List
     */
    public List getAttributes()
    {
        // The returned view blocks changes made through it, yet still reflects later changes to
        // mAttributes.
        return Collections.unmodifiableList(mAttributes);
    } // end getAttributes()


    /**
     * Set the collection of mAttributes
     *
     * @param attributes  A collection of mAttributes.
     */
    public void setAttributes(List attributes)
    {
        // The caller's list is stored as is, so changes the caller makes afterwards are seen by
        // this object.
        mAttributes = attributes;
    } // end setAttributes()

    /**
     * Get mConfig
     *
     * @return Map
     */
    public Map getConfig()
    {
        return Collections.unmodifiableMap(mConfig);
    } // end getConfig()

    /**
     * Set the name/value collection of config entries
     *
     * @param config  A name/value collection of config entries
     */
    public void setConfig(Map config)
    {
        // As with setAttributes, the map is kept by reference.
        mConfig = config;
    } // end setConfig()


    /**
     * Convert this object to a String
     *
     * @return String
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("mAttributes [" + mAttributes.toString() + "]\n");
        // Only the config names are printed, not their values.
        buff.append("mConfig [" + mConfig.keySet().toString() + "]\n");  

        return buff.toString();
    } // end toString()


   /**
     * Convert this object to an element using default name
     *
     * @return Element
     */
    public Element toElement()
    {
        return toElement(ELEMENT);
    } // end toElement()


    /**
     * Convert this object to an element.
     *
     * @param  name   The element name.
     * @return Element
     */
    public Element toElement(String name)
    {
    Element login       = DocumentHelper.createElement(name);
    
        Element config  = login.addElement("Config");
        // HashMap order is unspecified, so the Parameter elements may come out in any order.
        Iterator keys = mConfig.keySet().iterator();
        while (keys.hasNext())
        { 
            String key = (String)keys.next();
            Element parameter  = config.addElement("Parameter"); 
            parameter.addElement("Name").addText(key);
            parameter.addElement("Value").addText((String)mConfig.get(key));
        }

        Element attributes = login.addElement("Attributes");
        Iterator attributeIt = mAttributes.iterator();
        while (attributeIt.hasNext())
        {
            attributes.addElement("Name").addText((String)attributeIt.next());
        }

        return login;
    } // end toElement()


    /**
     * Initialize this object with its state from the given XML element.
     *
     * @param root The element to parse.
     */
    public void parse(Element root)
    {
        Element    e;

        // add map of name/value entries from the element
        List nl = root.selectNodes("Config/Parameter");
        // parse replaces both collections rather than merging into them. For a repeated Name, the
        // last Value wins. A Parameter lacking Name or Value throws NullPointerException.
        mConfig = new HashMap(nl.size());
        Iterator it = nl.iterator();
        while (it.hasNext())
        {
            e = (Element)it.next();
            mConfig.put(e.element("Name").getText(), e.element("Value").getText());
        }

        // add list of attribute names from the element
        nl = root.selectNodes("Attributes/Name");
        mAttributes = new ArrayList(nl.size());
        Iterator attrIt = nl.iterator();
        while (attrIt.hasNext())
        {
            e = (Element)attrIt.next();
            mAttributes.add(e.getText());
        }
    } // end parse()


} // end SiteLogin{}
