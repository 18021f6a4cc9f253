/*
 * Forward action that answers with an HTTP redirect to its full-URL target. It casts the response
 * to HttpServletResponse and calls sendRedirect with the target's string form. Its XML form adds a
 * URLRedirect attribute to the base element.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.forward.target.FullUrlTarget;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

public class Http302ForwardAction extends BaseForwardAction<FullUrlTarget>  {	

	public Http302ForwardAction( FullUrlTarget url ) {
		super( url);
	}
    /**
     * Takes the request and response objects and sends a redirect to the target URL.
     */
    public boolean execute( ServletRequest request, ServletResponse response ) {
        try {
            if ( mLogger.isDebugEnabled() ) {
                mLogger.debug( "Attempting to redirect to: " + mTarget );
            }

            // This check comes after the debug log, so a null target is logged as null before the
            // IllegalStateException is thrown. The IOException catch does not intercept that
            // exception.
            if ( mTarget == null ) {
                throw new IllegalStateException( "Can not redirect to null URL." );
            }

            ((HttpServletResponse) response).sendRedirect( mTarget.toString() );

            return true;

        }
        catch ( IOException e ) {
            throw new RuntimeException( "Error while executing full redirect to URL: " + mTarget + ", message: " + e.getMessage(), e );
        }
    }

    public Element toElement( String elementName ) {
        Element e = super.toElement( elementName );
        e.addAttribute( "URLRedirect", "true" );
        return e;
    }

}
