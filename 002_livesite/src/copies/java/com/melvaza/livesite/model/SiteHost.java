package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A SiteHost defines the server name and domain of a site.
 */
public class SiteHost implements Serializable, XmlEmittable, XmlParseable 
{
	private static final long serialVersionUID = 1L;

	public static final String ELEMENT = "URL";	
	
	// Instance Variables
	private long mID;
	private String mDomain;
	private String mServerName;	

	/**
	 * Default Constructor
	 */	
	public SiteHost() 
	{
		mID = 0;
		mDomain = null;		
		mServerName = null;						
	}
	// end SiteHost()	
	
	
	public SiteHost(String serverName, String domain)
	{
		// This constructor leaves mID at its default of 0.
		super();
		mServerName = serverName;
		mDomain	 = domain;
	}
	
	
	/**   
	 * Get mID
	 * 
	 * @return long
	 */	
	public long getID() 
	{
		return mID;
	} // end getID()
	
	/**
	 * Set mID
	 * 
	 * @param id		 The id.
	 */	
	public void setID(long id) 
	{
		mID = id;
	} // end setID()
	
	/**   
	 * Get mDomain
	 * 
	 * @return String
	 */	
	public String getDomain() 
	{
		return mDomain;
	} // end getDomain()	
	
	/**
	 * Set mDomain
	 * 
	 * @param domain		 The domain.
	 */
	public void setDomain(String domain) 
	{
		mDomain = domain;
	} // end setDomain()
	
    /**
     * Get mServerName
     * 
     * @return String
     */	
    public String getServerName() 
    {
        return mServerName;
    } // end getServerName()     
	
    
    /**
     * Set mServerName
     * 
     * @param serverName		 The server name.
     */
    public void setServerName(String serverName) 
    {
    	mServerName = serverName;
    } // end setServerName()
	
    /**
     * Retrieves the full host name (server.domain) of the site.
     * 
     * @return full host name
     */
    public String getHostName()
    {
    	String hostName = "";
    	
    	if ( mServerName == null || 
    		 mServerName.length() == 0 )
    	{
    		hostName = mDomain;
    	}
    	else
    	{
    		hostName = mServerName + "." + mDomain;
    	}
    		
    	return hostName.toLowerCase();
    }
	
	/**
	 * Convert to a String 	 
	 *
	 * @return String
	 */
	public String toString() 
	{
		StringBuffer buff = new StringBuffer();
		buff.append("mID [" + mID + "]\n");
		buff.append("mDomain [" + mDomain + "]\n");
		buff.append("mServerName [" + mServerName + "]\n");
			
		return buff.toString();
	} // toString()
	
    /**
     * Convert this object to an element using default name
     * 
     * @return Element
     */    
    public Element toElement() 
    {
        return(toElement(ELEMENT));
    } // end toElement()     
    
    /**
     * Convert this object to an element.
     * 
     * @param  name   The element name.
     * @return Element
     */     
	public Element toElement(String name) 
	{
        Element siteHost    = DocumentHelper.createElement(name);
        // mID is not written, and parse does not read it back.
        siteHost.addElement("Server").setText(getServerName());
        siteHost.addElement("Domain").setText(getDomain());     		
                
        return siteHost;
	} // end toElement()	
	
    /**
     * Initialize this object with its state from the given XML element.
     * 
     * @param root The element to parse.
     */         
	public void parse(Element root) 
	{
		// Both the Server and Domain child elements must exist. A missing one throws
		// NullPointerException.
		setServerName(root.element("Server").getText());
		setDomain(root.element("Domain").getText());	
		
	} // end parse()
	
} // end SiteHost{}
