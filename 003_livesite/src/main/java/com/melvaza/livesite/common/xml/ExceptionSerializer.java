/*
 * Builds a DOM document describing a Throwable: a root "exception" element holding the exception's
 * class name, its message and its stack trace in a CDATA section. serialize is the one-call entry
 * point. Otherwise construct the serializer, optionally set the throwable with the chained
 * setters, and call getErrorDocument. If no throwable is set, the document holds only an empty
 * "exception" element.
 */
package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.common.text.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExceptionSerializer {

    /**
     * Element names written by createException; code that reads the error document must use the
     * same names.
     */
    public static final String MESSAGE_NODE_NAME = "exception-message";
    public static final String METHOD_NODE_NAME = "method";
    public static final String EXCEPTION_NODE_NAME = "exception";
    public static final String CLASS_NODE_NAME = "class";
    public static final String STACK_TRACE_NODE_NAME = "stack-trace";

    private String mMethod;
    /**
     * The throwable described by getErrorDocument; null gives an empty exception element.
     */
    private Throwable mException;

    public ExceptionSerializer() {
        super();
        mMethod = null;
    }

    public ExceptionSerializer(Throwable pException) {
        this();
        mException = pException;
    }

    //======================================================================
    // Public Interface
    //======================================================================
    public Document getErrorDocument() {
        // The empty document comes from DOMWrapper, and the single exception element becomes its
        // document element.
        Document doc = DOMWrapper.getEmptyDocument();
        Throwable exception = getThrowable();
        doc.appendChild(createException(doc, exception));
        return doc;

    }

    /**
     * Builds the elements in a fixed order: class, then message, then stack-trace. Only the root
     * element is created when pException is null.
     */
    protected Element createException( Document pDocument, Throwable pException ) {
        Element exception = pDocument.createElement( EXCEPTION_NODE_NAME );
        if (pException != null) {
            Element classNode = pDocument.createElement( CLASS_NODE_NAME );
            classNode.appendChild( pDocument.createTextNode( pException.getClass().getName() ));
            exception.appendChild( classNode );
            Element messageNode = pDocument.createElement( MESSAGE_NODE_NAME );
            messageNode.appendChild( pDocument.createTextNode( pException.getMessage() ));
            exception.appendChild( messageNode );
            String stackTrace;
            StackTraceElement[] stackTraceElements = pException.getStackTrace();
            // Normally the frames array is passed to StringUtil.join with a newline separator. The
            // printStackTrace path writes the full printed trace, including the header line and
            // any causes, into a string buffer.
            if ( stackTraceElements != null ) {
                stackTrace = StringUtil.join("\n", stackTraceElements);
            } else {
                StringWriter stackString = new StringWriter();
                PrintWriter writer = new PrintWriter( stackString );
                pException.printStackTrace( writer );
                stackTrace = stackString.getBuffer().toString();
            }
            Element stack = pDocument.createElement( STACK_TRACE_NODE_NAME );
            // CDATA keeps characters such as < or & in frame text literal instead of escaping
            // them.
            stack.appendChild( pDocument.createCDATASection( stackTrace ));
            exception.appendChild( stack );
        }
        return exception;
    }

    //======================================================================
    // Static Helper Methods
    //======================================================================
    public static Document serialize(Throwable pException) {
        return new ExceptionSerializer(pException).getErrorDocument();
    }


    //======================================================================
    // Getters and Setters
    //======================================================================
    public ExceptionSerializer setMethod( String pMethod )  {
        mMethod = pMethod;
        return this;
    }
    public String getMethod() {
        return mMethod;
    }
    public ExceptionSerializer setThrowable( Throwable pException) {
        mException = pException;
        return this;
    }
    public Throwable getThrowable() {
        return mException;
    }
}
