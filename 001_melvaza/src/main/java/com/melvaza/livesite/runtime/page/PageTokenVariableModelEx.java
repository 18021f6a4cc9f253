/*
 * Extends the model token with a list of actions written as "{action1,action2;xpath}". parse fills
 * mExActions and the XPath parameter from that syntax, and emit and toString write the same syntax
 * back. render selects nodes from the component model's root element with the XPath. Each node's
 * string value is passed through every action in order before renderValue writes it.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.web.util.HtmlUtils;

/**
 * Same functionality as its parent PageTokenVariableModel, but parsing the content with more operations.
 * The "EX" in the node name means extended.
 */

public class PageTokenVariableModelEx extends PageTokenVariableModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * The logical name of the model extended tokens.
	 */
	public static final String MODEL_EX_NAME = "EX_MODEL";
	
	/**
	 * This the model extended token text string as it is found in the template
	 * e.g., "$EX_MODEL".
	 */
	public static final String MODEL_EX_TOKEN = '$' + MODEL_EX_NAME;
	
	/**
	 * The action prefixes that have been registered for this token.
	 */
	protected List<String> mExActions = new LinkedList<String>();
	
	public void emit( PrintWriter writer  ) throws Exception
	{
		writer.print('$');
		writer.print(mTokenName);
		// The braced part is written only for a non-empty parameter; actions [a,b] with parameter
		// "x/y" give "{a,b;x/y}", and no actions still gives "{;x/y}".
		if ( mParameter.length() > 0 )
		{
			writer.write('{');
			
			Iterator<String> it = mExActions.iterator();
			while ( it.hasNext() )
			{
				String action = it.next();
				writer.print(action);
				if ( it.hasNext() )
				{
					writer.print(",");
				}
			}
			writer.print(';');

			writer.print(mParameter);
			writer.write('}');
		}
	}
	
	public Element toElement( String elementName )
	{
    // Keeps the parent's element and adds one Action child per action, in list order.
    Element pageToken = super.toElement( elementName );
    for ( String action : mExActions ) 
    {
      pageToken.addElement( "Action" ).setText( action );
    }
		return pageToken;
	}
	
	public String toString()
	{
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter( out, true );
    
    String s = getClass().getName() + "\r\n{\r\n";
    writer.print(s);
    
    // Any exception while writing, such as a null parameter reaching length(), is printed into the
    // text rather than thrown.
    try
    {
      writer.print("$ "+mTokenName);
      
      if (mParameter.length() > 0)
      {
	      writer.write( '{' );
	    
	      Iterator<String> it = mExActions.iterator();
	      while ( it.hasNext() )
	      {
	    	  String action = it.next();
	    	  writer.print(action);
	    	  if ( it.hasNext() )
	    	  {
	    		  writer.print(",");
	    	  }
	      }
	      writer.print(';');
	
	      writer.print(mParameter);
	      writer.write( '}' );
      }
    }
    catch (Exception e)
    {
      writer.print(e);
    }
    writer.print("\r\n}\r\n");
    return out.toString();
	}
	
	public void render( PrintWriter writer, BaseRequestContext context ) throws Exception
	{
		if ( mParameter.length() > 0 )
		{
			Document model = context.getThisComponentRenderingData().getModel();
			if ( null == model )
			{
				throw new RuntimeException
				(
				    "For $"+mTokenName+'{'+mParameter+'}' +
					" model not found for componentId="+mParentComponentId+
					"\r\n"+context.toString()
				);
			}

			// The XPath is evaluated relative to the root element, and every matching node is
			// rendered in list order.
			List<Node> nodeList = model.getRootElement().selectNodes(mParameter);
			if ( nodeList.size() > 0 )
			{
				Iterator<Node> it = nodeList.iterator();
				while ( it.hasNext() )
				{
					Node node = it.next();
					renderNode(node, writer, context);
				}
			}
			else
			{
				// With no match nothing is written; the escaped model XML is logged only at debug
				// level to help find the wrong path.
				if ( mLogger.isDebugEnabled() )
				{
					mLogger.debug
					(
				          mTokenName +" xpath{"+mParameter+"} is not found in XML={\n"+
				          HtmlUtils.htmlEscape(model.getDocument().getRootElement().asXML())+
				          "\n}"
					);
				}
			}
		}
		else
		{
			if ( mLogger.isDebugEnabled() )
			{
				mLogger.debug(mTokenName+" parameter is empty, doing nothing.");
			}
		}
	}
	
	public int parse( String buffer, int offset )
	{
		// The offset must point at '{', and the parameter ends at the first '}' after it. For
		// "{upper,trim;a/@b}" at offset 0, the ';' is at 11 and the '}' is at 16, which gives
		// actions upper and trim, parameter "a/@b" and a return of 17. Without '{' or '}' it
		// returns -1.
		int posEnd = buffer.indexOf('}', offset + 1);
		int posToken = -1;
		if ( -1 != posEnd && '{' == buffer.charAt(offset) )
		{
			int actionEnd = buffer.indexOf(';', offset + 1);
			// A ';' that is missing or comes after the closing '}' cannot separate actions from
			// the XPath, so parsing throws.
			if ( actionEnd != -1 && actionEnd < posEnd )
			{
				StringTokenizer tokens = new StringTokenizer(buffer.substring(offset + 1, actionEnd), ",");

				while ( tokens.hasMoreTokens() )
				{
					mExActions.add( tokens.nextToken().trim());
				}

				setParameter( buffer.substring(actionEnd + 1, posEnd) );

				posToken = posEnd + 1;
			}
			else
			{
				String tokenName = mTokenName;
				throw new RuntimeException
				(
					"For $"+tokenName + " " +
					"could not find action delimiter: "+
					';'+" in "+buffer.substring(offset)
				);
			}
		}
		
		return posToken;
	}

	protected void renderNode(Node node, PrintWriter writer, BaseRequestContext context) throws Exception
	{
		String value = node.getStringValue();

		// Attribute and other nodes take the same path: each action is applied to the string value
		// in order, and then renderValue writes the result.
		switch (node.getNodeType()) 
		{
			case Node.ATTRIBUTE_NODE:
				
				for ( String action : mExActions )
				{
					value = processAction(action, value);
				}
				renderValue(value, writer, context);
				break;
				
			default:
				
				for ( String action : mExActions )
				{
					value = processAction(action, value);
				}
				renderValue(value, writer, context);
		}
	}
}
