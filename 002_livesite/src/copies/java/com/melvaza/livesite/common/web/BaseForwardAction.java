/*
 * Base for forward actions that carry one typed target. The constructor stores the target and logs
 * the action's toString at debug level. toElement renders the runtime class name and the target's
 * string form as XML.
 */
package com.melvaza.livesite.common.web;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class BaseForwardAction<FT extends ForwardTarget> implements TargetedForwardAction<FT> {

    protected final Log mLogger = LogFactory.getLog(getClass());

    public final static String URL_ELEMENT = "Url";

    protected FT mTarget;

    public BaseForwardAction( FT target ) {
        mTarget = target;

        // This log calls toString before any subclass constructor body has run, so subclass fields
        // still hold their Java defaults here.
        if ( mLogger.isDebugEnabled() ) {
            mLogger.debug( "ForwardAction=" + this );
        }
    }

    /**
     * Utility method that gets path for the ForwardAction.
     */
    public FT getTarget() {
        return mTarget;
    }

    public Element toElement() {
        return toElement( URL_ELEMENT );
    }

    public Element toElement( String elementName ) {
        Element url = DocumentHelper.createElement( elementName );
        url.addAttribute( "Class", getClass().getName() );
        url.addCDATA( mTarget.toString() );
        return url;
    }

    public String toString() {
        return getClass().getName() + "{ Target=" + ( mTarget != null ? mTarget.getClass().getName() + "::" + mTarget : null ) + " }";
    }
}
