package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.Node;

/**
 * Grabs a xml node and write it to the output with a specified token inserted.
 */
public class PageTokenVariableModelScriptlet extends PageTokenVariableModel
{
	private static final long serialVersionUID = 1L;
	/**
	 * The logical name of the script model tokens.
	 */
	public static final String NAME = "SCRIPT_MODEL";
	
	/**
	 * This the script model token text string as it is found in the template
	 * e.g., "$SCRIPT_MODEL".
	 */
	public static final String TOKEN = '$' + NAME;
	
	protected void renderNode(Node node, PrintWriter writer, BaseRequestContext context) throws Exception
	{
		// The node text is prefixed with "$SCRIPTLET", so text "abc" becomes "$SCRIPTLETabc".
		// Attribute values are printed directly, and other nodes go through renderValue.
		String value = "$SCRIPTLET" + node.getStringValue();

		switch (node.getNodeType())
		{
			case Node.ATTRIBUTE_NODE:
				writer.print(value);
				break;

			default:
				renderValue(value, writer, context);
		}
	}
}
