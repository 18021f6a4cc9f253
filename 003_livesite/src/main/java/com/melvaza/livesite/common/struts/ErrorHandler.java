package com.melvaza.livesite.common.struts;

import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

/**
 * ErrorHandler handles an exception by logging it and forwarding the request
 * to the path of the exception config. The Error bean can then be initialized
 * from the contents of the request.
 */
public class ErrorHandler extends ExceptionHandler{

    /**
     * Logs under the runtime class, so subclasses get their own category.
     */
    protected final Log mLogger = LogFactory.getLog(this.getClass());

	/**
	 * handle the exception by receiving it, it's handler config, form instance, the http servlet request and the http servlet response.
	 * Sets some info on the request and then forwards things on to the error page.
	 */
	public ActionForward execute(Exception ex, ExceptionConfig ae, ActionMapping mapping, ActionForm formInstance, HttpServletRequest request, HttpServletResponse response) 
		throws ServletException{
		// The exception is logged, then a dump of the URI, the form and every request attribute.
		// Any failure is logged and swallowed so that the forward below always happens.
		try{
			mLogger.error( "Exception in Action", ex);
			
			StringBuffer buff = new StringBuffer();
			buff.append("\n");
			buff.append("------------------------------------------------\n");
			buff.append("Exception Details:\n\n");
			buff.append("Servlet Path: " ).append( request.getRequestURI() ).append( "\n\n" );
			buff.append("Action Form: " ).append( formInstance ).append( "\n\n" );
			buff.append("Request Attributes:\n\n");
			
			for( Enumeration e = request.getAttributeNames(); 
						e.hasMoreElements() ; ) {
				String key = (String)e.nextElement();
				buff.append( "[" ).append( key ).append( "]" );
				buff.append( " = " );
				// Values are rendered with toString. If one throws, the dump stops and ERROR_KEY
				// below is never set.
				buff.append( "[" ).append( request.getAttribute( key ) ).append( "]" );
				buff.append( "\n" );
			}
			buff.append("------------------------------------------------\n");
			mLogger.error( buff.toString() );
			
			// Place the error in a known place in the request. This is a
			// low tech solution to allow clearing of the error, if
			// redirecting to another page from the error page.
			request.setAttribute( ErrorBean.ERROR_KEY, ex);
		}catch(Exception e){
			mLogger.error( "Error processing error", e);
		}
		
		// The false argument means a forward, not a redirect. The request, and the ERROR_KEY
		// attribute with it, reaches the error page for ErrorBean.setError.
		ActionForward forward = new ActionForward( ae.getPath() , false);
		return( forward );
	}
}
