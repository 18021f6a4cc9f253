package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.forward.target.ContextRelativeTarget;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 *
 * This ForwardAction forwards to a context-relative path relative to this web application.
 */
public class RequestDispatcherForwardAction extends BaseForwardAction<ContextRelativeTarget> {

    public RequestDispatcherForwardAction( ContextRelativeTarget contextRelativePath ) {
        super( contextRelativePath );
    }

    /**
     * Takes the request and response objects and forwards to the target path.
     */
    public boolean execute( ServletRequest request, ServletResponse response ) {

        // The target string is passed as-is. If the container returns null, forward() fails below
        // and is wrapped like any other error.
        RequestDispatcher requestDispatcher = request.getRequestDispatcher( mTarget.toString() );

        try {
            requestDispatcher.forward( request, response );
            return true;
        }
        catch ( Exception e ) {
            throw new RuntimeException( "Error while forwarding to URL: " + mTarget + ", message: " + e.getMessage(), e );
        }
    }
}
