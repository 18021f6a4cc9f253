/*
 * Wraps one dom4j Element that holds internal properties XML under the root name
 * "InternalProperties". The constructors fall back to an empty root element on null or empty
 * input. parse and setElement store the given element as it is, while toElement hands out a copy.
 * Equality compares the elements through Dom4jUtils, and the hash uses only the root name.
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

public class InternalProperties implements Serializable, XmlEmittable, XmlParseable
{
	private static final long serialVersionUID = 1L;		
  /**
   * The logger is transient, so readObject has to recreate it after deserialization.
   */
  protected transient Log mLogger = LogFactory.getLog( getClass() );
  public static final String ELEMENT = "InternalProperties";


	private Element mXml;

	
	public InternalProperties()
	{
	  mXml = DocumentHelper.createElement( ELEMENT );
	}
	
	public InternalProperties( Element xml )
	{
		if( null == xml )
		{			
			mXml = DocumentHelper.createElement( ELEMENT );
		}
		else
		{
			mXml = xml;
		}
	}
	
	public InternalProperties( String xml )
	{
		if ( null == xml || xml.length() <= 0 )
		{
			mXml = DocumentHelper.createElement( ELEMENT );
		}
		else
		{
			//create Element from xml string
			mXml = Dom4jUtils.newDocument( xml ).getRootElement();
		}
	}
	
	/**
	 * The new object refers to the same Element, so a change made through either object is seen by
	 * both.
	 */
	public InternalProperties( final InternalProperties that )
	{
		super();
		mXml = that.mXml;
	}
	
	
	public Element getElement()
	{
		return mXml;
	}
  
	public void setElement( final Element xml )
	{
		mXml = xml;
	}
	

	public String toString()
	{
		return "{" + ELEMENT + ":{" +
			"document:" + ( mXml != null ? mXml.asXML() : "null") + 
			" }}";
	}

	public boolean equals( final Object obj )
	{
		if( obj != null && InternalProperties.class.isAssignableFrom( obj.getClass() ) )
		{
			final InternalProperties that = (InternalProperties)obj;
			return Dom4jUtils.compareElements( mXml, that.mXml );
		}
		return false;
	}

	public int hashCode()
	{
		// equal elements have the same root name
		return ( mXml != null ) ? mXml.getName().hashCode() : 0;
	}

	private void writeObject( final ObjectOutputStream out ) throws IOException
	{
		out.defaultWriteObject();
	}
	private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		mLogger = LogFactory.getLog( InternalProperties.class);  
	}

	public Element toElement()
	{
		// createCopy returns a detached deep copy, so the result can be added to another tree
		// without moving or changing the held element.
		return mXml.createCopy();		
	}
	public Element toElement( final String elementName )
	{
		// The requested name is ignored, and the root element keeps its own name.
		mLogger.warn( "Renaming the root element is not supported." );
		return toElement();
	}
	public void parse( final Element root )
	{
		mXml = root;
	}
}
