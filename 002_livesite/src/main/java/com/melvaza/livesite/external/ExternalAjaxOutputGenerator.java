/*
 * Wraps a method on a locally scoped object that produces output for an Ajax element. The target
 * takes the RequestContext and returns nothing, so execute hands no result back to its caller. The
 * two-argument constructor rejects a missing method or object. execute invokes the target and logs
 * its timing when info logging is enabled, and toElement serializes the call under the AjaxOutput
 * element name.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * The external call used to produce output for &lt;Ajax&gt;
 */
public class ExternalAjaxOutputGenerator 
    extends PojoMethodCall 
    implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String          ELEMENT_NAME = "AjaxOutput";

    public static final Class[] TOKEN_CALL_PARAMETER_TYPES =
    {
        RequestContext.class
    };
    public static final Class TOKEN_CALL_RETURN_TYPE = void.class;


    /**
     * Default constructor.
     */
    public ExternalAjaxOutputGenerator()
    {
    }
    
    /**
     * Scope is fixed to "local". Method is checked before object, so when both are missing the
     * error names the Method; the no-argument constructor skips these checks.
     */
    public ExternalAjaxOutputGenerator(String object, String method)
    {
        super(object, method, "local");
        if ( null == method || 0 == method.length()) throw new RuntimeException("Ajax Generator without Method");
        if ( null == object || 0 == object.length()) throw new RuntimeException("Ajax Generator without Object");
    }

    public void execute(RequestContext context) throws Exception
    {
        EventTimer events = null;
        if ( mLogger.isInfoEnabled() )
        {
            events = new EventTimer("execute: " + toString());
            events.set("Execute POJO external AJAX output generator");
        }
        // The request context is passed as the only argument, matching TOKEN_CALL_PARAMETER_TYPES.
        executeMethod(getLocallyScopedObject(), new Object[]{ context });
        if ( mLogger.isInfoEnabled() )
        {
            events.reset();
            mLogger.info(events);
        }
    }
        
    public Element toElement()
    {
        return toElement(ExternalAjaxOutputGenerator.ELEMENT_NAME);
    }

    /**
     * Returns the parameter types for the method called by
     * this <code>ExternalAjaxOutputGenerator</code>.
     * 
     * @return Class[]
     */
    public Class[] getParameterTypes()
    {
        return TOKEN_CALL_PARAMETER_TYPES;
    }

    /**
     * Returns the return type for the method called by
     * this <code>ExternalAjaxOutputGenerator</code>.
     * 
     * @return Class
     */
    public Class getReturnType()
    {
        return TOKEN_CALL_RETURN_TYPE;
    }
    
}
