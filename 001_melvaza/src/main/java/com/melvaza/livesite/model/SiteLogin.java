/*
 * Holds a site's login settings as a map from configuration parameter names to values and a list
 * of attribute names. It converts them to and from a Login element with Config/Parameter and
 * Attributes/Name children.
 */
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

public class SiteLogin implements Serializable, XmlEmittable, XmlParseable
{
    private static final long serialVersionUID = 1L;
    
    private Map mConfig = new HashMap();

    private List mAttributes = new ArrayList();
    
    public static final String ELEMENT = "Login";
    
    public SiteLogin()
    {
    }
    
    /**
     * Copies both collections into new ones, so later changes to the other object's collections do
     * not show here.
     */
    public SiteLogin( SiteLogin other )
    {
        this.mAttributes = new ArrayList( other.mAttributes );
        this.mConfig = new HashMap( other.mConfig );
    }
    
    /**
     * The returned view is read-only, but setAttributes stores the caller's list itself, so the
     * caller can still change what this view shows.
     */
    public List getAttributes()
    {
        return Collections.unmodifiableList( mAttributes );
    }
    
    public void setAttributes( List attributes )
    {
        mAttributes = attributes;
    }
    
    public Map getConfig()
    {
        return Collections.unmodifiableMap( mConfig );
    }
    
    public void setConfig( Map config )
    {
        mConfig = config;
    }
    
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append( "mAttributes [" + mAttributes.toString() + "]\n" );
        buff.append( "mConfig [" + mConfig.keySet().toString() + "]\n" );
        
        return buff.toString();
    }
    
    public Element toElement()
    {
        return toElement( ELEMENT );
    }
    
    public Element toElement( String elementName )
    {
        Element login = DocumentHelper.createElement( elementName );

        Element config = login.addElement("Config");            
        // Parameters come out in HashMap iteration order, which is not defined; keys and values
        // must be Strings or the casts throw ClassCastException.
        for( Iterator i = mConfig.keySet().iterator(); i.hasNext(); ) {
            String  key       = (String)i.next();
            Element parameter = config.addElement( "Parameter" );
            parameter.addElement( "Name"  ).addText( key );
            parameter.addElement( "Value" ).addText( (String)mConfig.get( key ) );
        }

        Element attributes = login.addElement("Attributes");
        for( Iterator i = mAttributes.iterator(); i.hasNext(); ) {
            attributes.addElement( "Name" ).addText( (String)i.next() );
	    }
            
        return login;
    }

    public void parse(Element root)
    {
        List              nl     = root.selectNodes( "Config/Parameter" );
        Element           e      = null;
        // Replaces both collections rather than adding to them; when a parameter name repeats, the
        // value read last is kept.
        mConfig = new HashMap( nl.size() );
        for( Iterator it = nl.iterator(); it.hasNext(); ) {
            e = (Element)it.next();
            mConfig.put( e.element("Name").getText(), e.element("Value").getText() );
        }
        
        nl     = root.selectNodes( "Attributes/Name" );
        mAttributes = new ArrayList( nl.size() );
        for( Iterator it = nl.iterator(); it.hasNext(); ) {
            e = (Element)it.next();
            mAttributes.add( e.getText() );
        }
    }
}
