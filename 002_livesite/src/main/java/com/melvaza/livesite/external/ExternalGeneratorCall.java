/*
 * Wraps a method on a locally scoped object that builds a dom4j Document from a PropertyContext.
 * The constructor fixes the scope to "local" and rejects an empty method or object. execute
 * invokes the target with the context and returns its document, timing the call when info logging
 * is enabled. getParameterTypes and getReturnType declare that expected signature.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.EventTimer;

import java.io.Serializable;

import org.dom4j.Document;

public class ExternalGeneratorCall extends PojoMethodCall implements Serializable
{
    private static final long           serialVersionUID = 1L;
    public static final String          ELEMENT_NAME = "Generator";
    /**
     * As an XPath, "//Generator" matches Generator elements at any depth, not only direct
     * children.
     */
    public static final String          SELECT = "//" + ELEMENT_NAME; // select all of them
    public static final String          ELEMENT_PARAMETERS = "Parameters";
    // contains PropertyContext:  contains Hashtable params, EndUserSite, FileDal, Locale
    public static final Class[] GENERATOR_PARAMETER_TYPES =
    {
        PropertyContext.class
    };
    public static final Class GENERATOR_RETURN_TYPE = Document.class; 

    public ExternalGeneratorCall(String object, String method)
    {
        super(object, method, "local");
        // Method is checked before object, so when both are empty the error names the Method.
        if ( null == method || 0 == method.length()) throw new RuntimeException("Generator without Method");
        if ( null == object || 0 == object.length()) throw new RuntimeException("Generator without Object");
    }

    //--------------------------------------------------------------------------
    public Document execute(PropertyContext context)
    {
        EventTimer events = null;
        if ( mLogger.isInfoEnabled() )
        {
            events = new EventTimer("execute: " + toString());
            events.set("Execute POJO generator method");
        }
        // The result is only cast, so a target that returns null yields null to the caller.
        Document ret = (Document) executeMethod(getLocallyScopedObject(), new Object[]{ context });
        if ( mLogger.isInfoEnabled() )
        {
            events.reset();
            mLogger.info(events);
        }
        return ret;
    }
    //--------------------------------------------------------------------------
    public Class getReturnType()
    {
        return GENERATOR_RETURN_TYPE;
    }
    //--------------------------------------------------------------------------
    public Class[] getParameterTypes()
    {
        return GENERATOR_PARAMETER_TYPES;
    }
}
