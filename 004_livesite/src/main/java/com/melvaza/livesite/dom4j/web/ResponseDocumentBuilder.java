package com.melvaza.livesite.dom4j.web;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class responsible for generating success and error messages.
 * 
 * <p>
 * An example for a successful result looks like this:
 * 
 * <pre>
 * &lt;success&gt;
 *   &lt;result&gt;result-text&lt;/result&gt;
 * &lt;/success&gt;
 * </pre>
 * 
 * <p>
 * An example for an error result looks like this:
 * 
 * <pre>
 * &lt;error&gt;
 *   &lt;message&gt;Could not create resource.&lt;/message&gt;
 *   &lt;exception&gt;
 *     &lt;class&gt;com.melvaza.livesite.resource.DuplicateResourceException&lt;/class&gt;
 *     &lt;exception-message&gt;Resource already exists.&lt;/exception-message&gt;
 *     &lt;stack-trace&gt;
 *       &lt;![CDATA[
 *       java.lang....
 *        ]]&gt;
 *     &lt;/stack-trace&gt;
 *   &lt;/exception&gt;
 * &lt;/error&gt;
 * </pre>
 */
public final class ResponseDocumentBuilder
{
	//~ Static variables/initializers ------------------------------------------
	private static final String SUCCESS_XML = "<success/>"; //$NON-NLS-1$
	private static final String ERROR_XML = "<error/>"; //$NON-NLS-1$
	private static final String MESSAGE_NODE = "message"; //$NON-NLS-1$
	private static final String RESULT_NODE = "result"; //$NON-NLS-1$

	//~ Constructors -----------------------------------------------------------
	/**
	 * No-Arg Constructor
	 */
	private ResponseDocumentBuilder()
	{
	}

	//~ Methods ----------------------------------------------------------------
	/**
	 * Convenience method that returns a "success" document.
	 *
	 * @return Document
	 */
	public static Document newSuccessDocument()
	{
		// Each call parses a fresh document, so callers may change the result without affecting
		// other responses.
		return Dom4jUtils.newDocument(SUCCESS_XML);
	}

	/**
	 * Convenience method that returns an "error" document.
	 *
	 * @return Error Document without message and exception
	 */
	public static Document newErrorDocument()
	{
		return Dom4jUtils.newDocument(ERROR_XML);
	}

	/**
	 * Convenience Method that returns an "error" document with exception
	 * serialized as xml and/or message.
	 *
	 * @param message exception message text
	 * @param e Exception caused by this error
	 *
	 * @return Error Document with message and exception
	 */
	public static Document newErrorDocument(String message, Throwable e)
	{
		Document result = newErrorDocument();
		Element root = result.getRootElement();

		// The message element is added even when message is null, for example when a Throwable
		// without a message arrives through newErrorDocument(Throwable).
		Element messageElement = root.addElement(MESSAGE_NODE);

		messageElement.setText(message);

		if (e != null)
		{
			Document exceptionDocument = ExceptionSerializer.serialize(e);

			// The copy is detached from the serializer's document before it is placed under the
			// error root.
			root.add(exceptionDocument.getRootElement().createCopy());
		}

		return result;
	}

	/**
	 * Convenience Method that returns an "error" document with exception
	 * serialized as xml and/or message.
	 *
	 * @param messages List of string messages
	 * @param t the exception cause
	 *
	 * @return Error Document with messages and exception
	 */
	public static Document newErrorDocument(List messages, Throwable t)
	{
		Document doc = newErrorDocument();
		Element elem = doc.getRootElement();
		Element message;	
		// messages must not be null. An empty list adds no message elements. Every entry must be a
		// String, or the cast throws ClassCastException.
		for (Iterator i = messages.iterator(); i.hasNext();)
		{
            message = elem.addElement(MESSAGE_NODE);
			message.setText((String) i.next());
		}
        if (t != null)
        {
			Document exceptionDocument = ExceptionSerializer.serialize(t);
            // Unlike the single-message variant, this adds the serialized root itself rather than
            // a copy.
            elem.add(exceptionDocument.getRootElement());
        }
		return doc;
	}

	/**
	 * Convenience method receiving only a string message
	 *
	 * @param message Exception string
	 *
	 * @return
	 */
	public static Document newErrorDocument(String message)
	{
		// The null throwable means the result has a message element and no exception element.
		return newErrorDocument(message, null);
	}

	/**
	 * Convenience method receiving only a throwable exception
	 *
	 * @param e
	 *
	 * @return
	 */
	public static Document newErrorDocument(Throwable e)
	{
		// e must not be null, because its message is read before delegating.
		return newErrorDocument(e.getMessage(), e);
	}

	/**
	 * Convenience method receiving only a list of message strings
	 * 
	 * @param messages
	 * 
	 * @return
	 */
	public static Document newErrorDocument(List messages)
	{
		return newErrorDocument(messages, null);
	}

	/**
	 * Convenience method that returns a "success" Document with an element
	 * containing the result text.
	 *
	 * @param result the text for the result element
	 *
	 * @return "success" Document with an element containing the result text
	 */
	public static Document newSuccessDocument(String result)
	{
		return newSuccessDocument(result, false);
	}
	
	/**
	 * Convenience method that returns a "success" Document with an element
	 * containing the result text.
	 *
	 * @param result the text for the result element
	 * @param cdata whether the result text is added as CDATA
	 *
	 * @return "success" Document with an element containing the result text
	 */
	public static Document newSuccessDocument(String result, boolean cdata)
	{
		Document document = newSuccessDocument();
		Element element = document.getRootElement().addElement(RESULT_NODE);
		if (cdata) {
			// CDATA keeps the text unescaped; setText stores it as ordinary text that is escaped
			// on output.
			element.add(DocumentHelper.createCDATA(result));
		}
		else element.setText(result);
		return document;
	}

	/**
	 * Convenience method that returns a "success" Document with elements
	 * containing the result texts.
	 *
	 * @param results List of result strings
	 *
	 * @return "success" Document with elements containing the result texts.
	 */
	public static Document newSuccessDocument(List results)
	{
		Document document = newSuccessDocument();
		Element root = document.getRootElement();

		// Each entry becomes its own result element, in list order. Entries must be Strings.
		for (Iterator i = results.iterator(); i.hasNext();)
		{
			Element element = root.addElement(RESULT_NODE);
			element.setText((String) i.next());
		}

		return document;
	}
}
