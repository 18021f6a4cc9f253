package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.page.json.ComponentModelConverter;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONArray;

/**
 * A special page token that displays an enhanced component data chunk. Component authors can 
 * use this to wrap around page tokens in their templates.
 */
public class PageTokenVariableComponentDataEx extends PageTokenVariable
{
	private static final long serialVersionUID = 1L;
	public static final String NODE_NAME = "EX_COMPONENT_DATA";
	public static final String TOKEN_NODE = '$' + NODE_NAME;
	private static final String ACTION_TO_JSON = "TO_JSON";

	/**
	 * The action prefixes that have been registered for this token.
	 */
	private List<String> mExActions = new ArrayList<String>();
	
	/**
	 * Parses the token contents for actions and parameter.
	 */
	public int parse( String buffer, int offset )
	{
		// The parameter is a comma-separated action list, and each entry is trimmed. For example,
		// "TO_JSON, x" gives [TO_JSON, x]. Actions are appended to any already registered.
		int pos = super.parse(buffer, offset);
		
		if (null != mParameter)
		{
			StringTokenizer tokens = new StringTokenizer(mParameter, ",");
	
			while ( tokens.hasMoreTokens() )
				mExActions.add( tokens.nextToken().trim() );
		}

		return pos;
	}

	/**
	 * Renders the model part specified by the query in the parameter.
	 */
	public void render( PrintWriter writer, BaseRequestContext context ) throws Exception
	{
		String output = "";
		
		Document model = context.getThisComponentRenderingData().getModel();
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
		
		// Work on a copy so the registered actions stay intact for later renders
		List<String> actions = new ArrayList<String>(mExActions);
		// TO_JSON switches the output from the root element's XML to a JSON array. It is removed
		// from the list so processAction never sees it; the other actions run in order on the
		// output.
		if (actions.contains(ACTION_TO_JSON))
		{
		    actions.remove(ACTION_TO_JSON);
		    try
		    {
		        if (compModelNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    JSONArray modelProps = ComponentModelConverter.convertToData((Element)compModelNode);
                    output = modelProps.toString();
                }
		    }
		    catch(JsonConversionException e)
		    {
		        mLogger.error("There was an issue converting the component data model to json", e);
		    }
		}
		
		else
		{
		    output = compModelNode.asXML();
		}
		
		for ( String action : actions )
		{
			output = processAction(action, output);
		}

		// Output containing '$' is parsed again as tokens under the parent component ID and goes
		// through init, preRender and render. Any other output is written as is.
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
