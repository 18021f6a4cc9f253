/*
 * Runtime exception for external-token failures that can render itself and its whole cause chain
 * as a DOM Error element. getErrorNode parses a fixed Error template and adds a Message child
 * holding this exception's message. It then follows getCause links, adding one Cause element per
 * link with the cause's class name as its Type attribute and a nested Message. A cause whose
 * message is null gets an empty Message element instead.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.xml.DOMWrapper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * Exception indicating an error involving external token logic.  Contains cause
 * data for errors chained.
 *
 */
public class ExternalException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	//~ Static variables ------------------------------------------
	private static final String ERROR_MXL = "<Error></Error>";
	private static final String ELEMENT_NAME_MESSAGE = "Message";
	private static final String ELEMENT_NAME_CAUSE = "Cause";
	private static final String ATTRIB_NAME_TYPE = "Type";

	//~ Constructors -----------------------------------------------------------
	/**
	 * Constructor
	 */
	public ExternalException(String message)
	{
		super(message);
	}

	/**
	 * Constructor
	 */
	public ExternalException(String message, Throwable causedBy)
	{
		super(message, causedBy);
	}

	//~ Methods ----------------------------------------------------------------
	/**
	 * Return error message as an Document Node
	 * 
	 * @return A Node containing all the Relevant error data
	 */
	public Node getErrorNode()
	{
		try
		{
			DOMWrapper dom = new DOMWrapper(ERROR_MXL);

			dom.getDocumentElement().appendChild(dom.createElement(ELEMENT_NAME_MESSAGE, getMessage()));

			Throwable cause = getCause();
			// The walk stops at the first null cause; for example, an exception wrapping a
			// SAXParseException that has no cause of its own yields one Message and one Cause
			// child.
			while (cause != null)
			{
				Element causeNode = dom.createElement(ELEMENT_NAME_CAUSE);
				causeNode.setAttribute(ATTRIB_NAME_TYPE, cause.getClass().getName());
				String causeMessage = cause.getMessage();
				causeNode.appendChild(causeMessage != null
					? dom.createElement(ELEMENT_NAME_MESSAGE, causeMessage)
					: dom.createElement(ELEMENT_NAME_MESSAGE));
				dom.getDocumentElement().appendChild(causeNode);
				cause = cause.getCause();
			}

			return dom.getDocumentElement();
		}
		catch (SAXParseException ex)
		{
			// SAXParseException is checked and getErrorNode declares nothing, so a failed parse of
			// the fixed template is rethrown unchecked.
			throw new RuntimeException("could not build dom...", ex);
		}
	}
}
