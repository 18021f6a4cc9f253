package com.melvaza.livesite.dom4j.web;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A class that can be used to serialize an exception to an xml Document/Element
 * for web communication.<br>
 * Format:
 * 
 * <pre>
 *   &lt;exception&gt;
 *     &lt;class&gt;class-name&lt;/class&gt;
 *     &lt;exception-message&gt;message&lt;/exception-message&gt;
 *     &lt;stack-trace&gt;
 *       &lt;![CDATA[stack-trace-text]]&gt;
 *     &lt;/stack-trace&gt;
 *   &lt;/exception&gt;
 * </pre>
 * 
 */
public class ExceptionSerializer
{
	/**
	 * Element names shared by the writer and any code that reads the serialized form back;
	 * renaming one changes that format.
	 */
	public static final String MESSAGE_NODE_NAME = "exception-message";
	public static final String METHOD_NODE_NAME = "method";
	public static final String EXCEPTION_NODE_NAME = "exception";
	public static final String CLASS_NODE_NAME = "class";
	public static final String STACK_TRACE_NODE_NAME = "stack-trace";
	private String mMethod = null;
	private Throwable mException;

	/**
	 * Protected no-arg constructor
	 */
	protected ExceptionSerializer()
	{}

	/**
	 * Constructor
	 * 
	 * @param exception
	 */
	public ExceptionSerializer(Throwable exception)
	{
		// A null exception is allowed; getElement then returns a bare exception element with no
		// children.
		mException = exception;
	}

	/**
	 * Produces a Document with a &lt;exception&gt; Element at the root
	 * 
	 * @return
	 */
	public Document getDocument()
	{
		// Create the base document
		Document doc = Dom4jUtils.newDocument();
		// getElement builds a detached element from the factory, so it can become this document's
		// root directly.
		doc.add(getElement());
		return doc;
	}

	/**
	 * Produces an alone &lt;exception&gt; Element
	 * 
	 * @return
	 */
	public Element getElement()
	{
		StackTraceElement stackTraceElements[];
		Element element, child;
		StringWriter stackString;
		PrintWriter writer;

		// Create the root exception element
		element = DocumentFactory.getInstance().createElement(EXCEPTION_NODE_NAME);

		// See if there is an exception
		if (mException != null)
		{
			// Add the exception class name
			child = element.addElement(CLASS_NODE_NAME);
			child.setText(mException.getClass().getName());

			// Add the exception message node
			child = element.addElement(MESSAGE_NODE_NAME);
			// The message element is always written; it stays empty when the exception has no
			// message.
			if (mException.getMessage() != null) child.setText(mException.getMessage());

			// Build the stack trace text
			String stackTrace;
			stackTraceElements = mException.getStackTrace();
			if (stackTraceElements != null)
			{
				// Each frame's toString goes on its own line. Unlike printStackTrace, this has no
				// header line with the exception type and message, and no frames from causes.
				stackTrace = StringUtil.join("\n", (Object[]) stackTraceElements);
			}
			else
			{
				stackString = new StringWriter();
				writer = new PrintWriter(stackString);
				mException.printStackTrace(writer);
				stackTrace = stackString.getBuffer().toString();
			}

			// Add the stack trace as CDATA
			child = element.addElement(STACK_TRACE_NODE_NAME);
			// CDATA keeps characters such as '<' in frame text from being escaped.
			child.add(DocumentHelper.createCDATA(stackTrace));
		}

		// All done
		return element;
	}

	/**
	 * Convenience static method generating a Document
	 * 
	 * @param exception
	 * @return
	 */
	public static Document serialize(Throwable exception)
	{
		// serialize(null) yields a document whose root is an empty exception element.
		return new ExceptionSerializer(exception).getDocument();
	}

    /**  Set the method if one is available
     * @param method
     * @return ExceptionSerializer
     */
    public ExceptionSerializer setMethod(String method) 
    {
        mMethod = method;
        return this;
    }
    
    /** Get the method (may be null)
     * @return String
     */
    public String getMethod()
    {
        return mMethod;
    }
    
    /** Sets the throwable that caused the exception (required)
     * @param throwable the exception throwable object
     * @return ExceptionSerializer
     */
    public ExceptionSerializer setThrowable(Throwable throwable)
    {
        mException = throwable;
        return this;
    }
    
    /** Get the Throwable for this exception
     * @return Throwable object
     */
    public Throwable getThrowable()
    {
        return mException;
    }
    
}
