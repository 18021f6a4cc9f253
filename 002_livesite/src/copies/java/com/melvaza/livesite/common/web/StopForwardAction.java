/*
 * Forward action with no target that does no dispatch. execute only logs at debug level and
 * returns true, getTarget returns null, and its XML form is an element holding just the Class
 * attribute.
 */
package com.melvaza.livesite.common.web;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class StopForwardAction implements ForwardAction {

    public static final String ELEMENT = "StopAction";

    protected final Log mLogger = LogFactory.getLog( getClass() );

    public boolean execute( ServletRequest request, ServletResponse response ) {

        if ( mLogger.isDebugEnabled() ) {
            mLogger.debug( "Stopping forward action" );
        }

        return true;
    }

    public Element toElement() {
        return toElement( ELEMENT );
    }

    public Element toElement( String elementName ) {
        // Unlike the targeted actions, no CDATA is added, since there is no target to write.
        Element stopAction = DocumentHelper.createElement( elementName );
        stopAction.addAttribute( "Class", getClass().getName() );
        return stopAction;
    }

    public ForwardTarget getTarget() {
        return null;
    }

}
