/*
 * Keeps the request context handed to setRequestContext in a protected field for subclasses, next
 * to a logger, and exposes the constants true and false through getter methods.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.RequestContextWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseRequestContextWrapper implements RequestContextWrapper {
    /**
     * The logger is named after the runtime class, so subclasses log under their own names.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());
    protected RequestContext mRequest = null;
    
    public void setRequestContext(RequestContext request) {
        this.mRequest = request;


    }

    public boolean getTrue() {
        return true;
    }
    
    public boolean getFalse() {
        return false;
    }
    
}
