package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Token that marks the position after a component; it renders no output itself.
 */
public class PageTokenVariableComponentPost extends PageTokenVariable
{
	/**
	 * Marker token only: init, preRender and render produce nothing.
	 */
	private static final long serialVersionUID = 1L;
	public static final String NAME = "POST_COMPONENT";
	public static final String TOKEN = '$' + NAME;
	
	/**
	 * Default constructor. This component needs no parameter.
	 */
	public PageTokenVariableComponentPost()
	{
	}
	
	public void init( BaseRequestContext context )
	{
		// TODO Warn if there is a parameter for this token.
	}
	
	public void preRender( BaseRequestContext context )
	{
	}
	
	/**
	 * Renders nothing.
	 */
	public void render( PrintWriter writer, BaseRequestContext context ) throws Exception
	{
	}
	
	public void emit( PrintWriter writer ) throws Exception 
	{
		// With parameter "5" this writes "$POST_COMPONENT[5]". Unlike toElement, this has no "0"
		// fallback, so the parameter must not be null.
		String str = TOKEN + '[' + mParameter.toString() + ']';
		writer.print(str);
	}
	
	/**
	 * Returns this token as an xml element
	 * @return
	 */
	public Element toElement()
	{
		return toElement( "PageToken" );
	}
	
	/**
	 * Returns this token as an xml element with a tag name of elementName
	 * @param elementName
	 * @return
	 */
	public Element toElement( String elementName )
	{
		Element pageToken = DocumentHelper.createElement( elementName );
		pageToken.addAttribute( "Class", this.getClass().getName() );
		
		// A null parameter is written as "0".
		pageToken.addAttribute("ComponentId", StringUtils.defaultString(mParameter,"0"));
		
		return pageToken;
	}
}
