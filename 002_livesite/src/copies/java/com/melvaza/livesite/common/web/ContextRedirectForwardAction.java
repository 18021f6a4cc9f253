/*
 * Forward action for a context-relative path that chooses, each time execute runs, between a
 * server-side dispatch and a browser redirect. When the full-redirect flag is set, it builds an
 * Http302ForwardAction whose FullUrlTarget is made from the current request and the stored target.
 * Otherwise it hands off to a RequestDispatcherForwardAction. A new delegate is built on every
 * call, so the flag and the target are the only state kept.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.forward.target.ContextRelativeTarget;
import com.melvaza.livesite.common.web.forward.target.FullUrlTarget;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Forward action that forwards to a Url that is relative to this web application's context.
 */
public class ContextRedirectForwardAction extends BaseForwardAction<ContextRelativeTarget> {

    private boolean mFullRedirect = false;

    public ContextRedirectForwardAction( ContextRelativeTarget contextRelativePath ) {
        super( contextRelativePath );
    }

    public ContextRedirectForwardAction( String contextRelativePath ) {
        this( new ContextRelativeTarget( contextRelativePath ) );
    }

    public ContextRedirectForwardAction( String contextRelativePath, boolean fullRedirect ) {
        this( new ContextRelativeTarget( contextRelativePath ) );
        // The flag is set only after the chained constructor returns, so the base constructor's
        // debug log always prints fullRedirect false.
        mFullRedirect = fullRedirect;
    }

    /**
     * Takes the request and response objects and executes the ForwardAction, either as a full
     * redirect or as a request dispatcher forward.
     */
    public boolean execute( ServletRequest request, ServletResponse response ) {
        if ( mFullRedirect ) {
            // The request is cast to HttpServletRequest, so this branch requires an HTTP request.
            return new Http302ForwardAction( new FullUrlTarget( (HttpServletRequest) request, mTarget ) ).execute( request, response );
        }
        else {
            return new RequestDispatcherForwardAction( mTarget ).execute( request, response );
        }
    }

    public boolean getFullRedirect() {
        return mFullRedirect;
    }

    public String toString() {
        return new StringBuffer()
            .append( getClass().getName() )
            .append( "{ path: " )
            .append( mTarget )
            .append( ", fullRedirect: " )
            .append( mFullRedirect )
            .append( " }" )
            .toString();
    }

    public Element toElement( String elementName ) {
        Element url = super.toElement( elementName );
        // These attributes are added on top of the Class attribute and the CDATA path that the
        // base method writes.
        url.addAttribute( "ContextRelative", "true" );
        url.addAttribute( "FullRedirect", Boolean.toString( mFullRedirect ) );
        return url;
    }
}
