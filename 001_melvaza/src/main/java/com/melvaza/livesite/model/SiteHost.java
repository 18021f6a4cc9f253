/*
 * Holds one host entry of a site as a server name and a domain, joins them into a host name, and
 * writes or reads them as Server and Domain children of an element, named URL by default.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class represents hostname entry for a site.
 */

public class SiteHost implements Serializable, XmlEmittable, XmlParseable
{
    // ------------------------------------- //
    //                FIELDS                 //
    // ------------------------------------- //

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT = "URL";

    /**
     * Not written by toElement or read by parse, so it does not survive an XML round trip.
     */
    private long mID = 0;
    private String mDomain = null;
    private String mServerName = null;

    // ------------------------------------- //
    //                 METHODS               //
    // ------------------------------------- //

    public SiteHost()
    {
    }

    public SiteHost(String serverName, String domain)
    {
	mServerName = serverName;
	mDomain = domain;
    }

    public long getID()
    {
        return mID;
    }

    public void setID( long id )
    {
        mID = id;
    }

    public String getDomain()
    {
        return mDomain;
    }

    public void setDomain( String domain )
    {
        mDomain = domain;
    }

    public String getServerName()
    {
        return mServerName;
    }

    public void setServerName( String serverName )
    {
        mServerName = serverName;
    }

    public String getHostName()
    {
        return getHostName( true );
    }

    public String getHostName( boolean toLowerCase )
    {
        String hostName = "";
        if ( mServerName != null && mServerName.length() != 0 ) {
            hostName = mServerName + "." + mDomain;
        } else {
            hostName = mDomain;
        }
        return toLowerCase ? hostName.toLowerCase() : hostName;
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append( "mID [" + mID + "]\n" );
        buff.append( "mDomain [" + mDomain  + "]\n" );
        buff.append( "mServerName [" + mServerName + "]\n" );

        return buff.toString();
    }

    public Element toElement()
    {
        return toElement(ELEMENT);
    }

    public Element toElement(String elementName)
    {
        Element siteHost = DocumentHelper.createElement(elementName);
        siteHost.addElement("Server").setText(getServerName());
        siteHost.addElement("Domain").setText(getDomain());

        return siteHost;
    }

    /**
     * Expects both Server and Domain children; if either is missing, a NullPointerException is
     * thrown.
     */
    public void parse(Element root)
    {
        setServerName(root.element("Server").getText());
        setDomain(root.element("Domain").getText());
    }
}
