package com.melvaza.livesite.common.struts;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * View bean for an error page. The field defaults are what the page shows when setError finds no
 * exception, or when it cannot read one.
 */
public class ErrorBean {
	
	/**
	 * Request attribute that setError reads. When it is non-null, its value replaces the default
	 * help text.
	 */
	public static final String HELP_TEXT_KEY = "com.melvaza.livesite.common.struts.ErrorBean.helpText";
	/**
	 * Request attribute under which ErrorHandler stores the Struts exception. setError checks it
	 * first when no exception is passed in.
	 */
	public static final String ERROR_KEY = "com.melvaza.livesite.common.struts.ErrorBean.error";
	
	protected String mLocation = "Exception in Web Application";
	protected String mStackTrace = "Stack trace unavailable.";
	protected String mHelpText = "Please see the log file for details.";
	protected String mExceptionClass = "Unknown Error";
	protected String mMessage = "Unknown Error";
	
	/**
	 * Get the location where the error occurred. Returns information
	 * about the occurrence of the exception.
	 * 
	 * Uses one of the following text strings.
	 * 	Error in Servlet
	 *	Error in JSP
	 *	Error in Action
	 *  Error Unavailable
	 *	
	 */
    public String getLocation() {
        return mLocation;
    }
    
    public void setLocation( String location ) {
        mLocation = location;
    }

    /**
     * Get the error message from the exception. 
     */
    public String getMessage() {
        return mMessage;
    }
    
    public void setMessage( String message ) {
        mMessage = message;
    }
    
    /**
     * Get the stack trace from the exception. Return the stack trace from
     * the Java exception that was thrown.
     * 
     * This text is prepared when the bean is populated by a location and
     * a throwable object.
     */
    public String getStackTrace() {
        return mStackTrace;
    }
    
    public void setStackTrace( String stackTrace ) {
        mStackTrace = stackTrace;
    }
    
    public String getExceptionClass() {
        return mExceptionClass;
    }
    
    public void setExceptionClass( String exceptionClass ) {
        mExceptionClass = exceptionClass;
    }

    public String getHelpText() {
        return mHelpText;
    }
    
    public void setHelpText( String helpText ) {
        mHelpText = helpText;
    }
    
    /**
     * Set the error from an exception. Initializes all the fields of 
     * the bean, based on the information available from the exception
     * and the servlet request.
     * 
     * In the event that a suitable exception is not available, the 
     * properties of the bean will be set to demonstrate, where possible,
     * that the error could not be reported.
     */
    public void setError( Throwable localException, HttpServletRequest request ) {
        // Everything is inside the try so that filling the bean never throws from the error page.
        // On failure, only location and message are overwritten, and the other fields keep
        // whatever was set before.
        try {
            Throwable exception = localException;

            // Sources are tried in order: the argument, then Struts, JSP and servlet attributes.
            // The first non-null one wins. If the argument is non-null, the location stays at its
            // default.
            if( exception == null) {
                exception = (Throwable)request.getAttribute( ErrorBean.ERROR_KEY );
                mLocation = "Error in Action";
            }
            
            if( exception == null ) {
                exception = (Throwable)request.getAttribute( "javax.servlet.jsp.jspException" );
                mLocation = "Error in JSP";
            }
            
            if( exception == null ) {
                exception = (Throwable)request.getAttribute( "javax.servlet.error.exception" );
                mLocation = "Error in Servlet";
            }
            
            // Nothing was found, so the class, message and stack trace keep their defaults.
            if( exception == null ) {
                mLocation = "Error Unavailable";
            }
            
            if( exception != null ) {
                mExceptionClass = exception.getClass().getName();
                // This can be null when the exception carries no message.
                mMessage = exception.getLocalizedMessage();
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter( stringWriter );
                exception.printStackTrace( printWriter );
                mStackTrace = stringWriter.toString();
            }
            
            String helpText = (String)request.getAttribute( ErrorBean.HELP_TEXT_KEY );
            if( helpText != null ) {
                mHelpText = helpText;
            }
        } catch( Throwable t ) {
            // a throwable that goes 'bump in the night'.
            mLocation = "Error Reporting Error";
            mMessage = t.toString();
        }
    }

    /**
     * Quietly convert an object to a string. Will return a string based 
     * representation of the object or an error message describing why
     * the string representation could not be obtained.
     * 
     * @param o An object to be converted to a string.
     * 
     * @return A string representation of the object.
     */
    public static String quietToString(Object o){
        // String.valueOf turns null into "null". Only a throwing toString reaches the catch. The
        // fallback reports the class and the failure, and a fixed text is used if even that
        // throws.
        try {
            return String.valueOf( o );
        }catch(Throwable t){
            try {
                return (o == null)? t.toString(): o.getClass() + " (threw " +t.toString() + ')';
            } catch(Throwable t2){
                return "Severe error trying to convert object to a string.";
            }
        }
    }
}
