/*
 * Renders the current component's model as a JSON object. It reads the model document that the
 * component's preRender stored in the rendering data, converts its root element with
 * ComponentModelConverter.convert, and prints the resulting text. If that text contains '$', it is
 * first run through a nested token container under the parent component ID, so any page tokens
 * inside it are expanded.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.page.json.ComponentModelConverter;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONObject;

/**
 * Generates the JSON View for the current component
 */
public class PageTokenVariableComponentModel extends PageTokenVariable
{
	private static final long serialVersionUID = 1L;
	public static final String NODE_NAME = "COMPONENT_MODEL";
	public static final String TOKEN_NODE = '$' + NODE_NAME;

	@Override
	public void render( PrintWriter writer, BaseRequestContext context ) throws Exception
	{
		String output = null;
		
		Document model = context.getThisComponentRenderingData().getModel();
		// A missing model means no component rendering data was set up for this token, so it fails
		// loudly with the token, component ID and context dump.
		if ( null == model )
		{
			throw new RuntimeException
			(
			    "For $"+mTokenName+'['+mParameter+']' +
				" model not found for componentId="+mParentComponentId+
				"\r\n"+context.toString()
			);
		}
		
		Node compModelNode = model.getRootElement();
		
	
		try
	    {
	        if (compModelNode.getNodeType() == Node.ELEMENT_NODE)
            {
                JSONObject modelProps = ComponentModelConverter.convert((Element)compModelNode);
                output = modelProps.toString();
            }
	    }
	    catch(JsonConversionException e)
	    {
	        mLogger.error("There was an issue converting the component data model to json", e);
	    }
	    // Output stays null when conversion throws or the root is not an element, so nothing is
	    // written for this token.
	    if ( null == output )
	    {
	        return;
	    }
	  

		// Any '$' is treated as possible page tokens: the JSON is parsed, initialised, prerendered
		// and rendered as a full container instead of printed raw.
		if ( (output.indexOf('$') >= 0) )
		{
			PageTokenContainer container = new PageTokenContainer(mParentComponentId);
			container.parseNodes( output );
			container.init(context);
			container.preRender( context );
			container.render( writer, context );
		}
		else
		{
			writer.print(output);
		}
	}
}
