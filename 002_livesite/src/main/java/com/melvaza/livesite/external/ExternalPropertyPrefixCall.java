/*
 * Wraps a method on a locally scoped object that takes the raw parameter Hashtable and returns a
 * dom4j Document. Each execute logs a warning that PropertyPrefix is deprecated in favour of
 * Generator, then invokes the target with the parameters. Unlike ExternalGeneratorCall, it does no
 * timing.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.Hashtable;

import java.io.Serializable;

import org.dom4j.Document;

public class ExternalPropertyPrefixCall extends PojoMethodCall implements Serializable
{
    private static final long           serialVersionUID = 1L;
    public static final String          ELEMENT_NAME = "PropertyPrefix";
    /**
     * As an XPath, this matches PropertyPrefix elements at any depth of a document.
     */
    public static final String          SELECT = "//" + ELEMENT_NAME; // select all of them
    public static final String          ELEMENT_PARAMETERS = "Parameters";
    public static final Class[] PREFIX_PARAMETER_TYPES =
    {
        Hashtable.class
    };
    public static final Class PREFIX_RETURN_TYPE = Document.class; 

    public ExternalPropertyPrefixCall(String object, String method)
    {
        super(object, method, "local");
        if ( null == method || 0 == method.length()) throw new RuntimeException("PropertyPrefix without Method specified");
        if ( null == object || 0 == object.length()) throw new RuntimeException("PropertyPrefix wothout Object");
    }

    //--------------------------------------------------------------------------
    public Document execute(Hashtable params)
    {
        // The warning is written on every call, not once, so a page that runs many prefixes logs
        // one warning per call.
        if ( mLogger.isWarnEnabled() )
        {
            mLogger.warn("execute: PropertyPrefix is deprecated, please convert to Generator.  " +
                         "object: " + mObject + ", method: " + getSignature() );
        }
        // The Hashtable is the only argument, matching PREFIX_PARAMETER_TYPES; a null result from
        // the target is returned as null.
        return (Document) executeMethod(getLocallyScopedObject(), new Object[]{ params });
    }
    //--------------------------------------------------------------------------
    public Class getReturnType()
    {
        return PREFIX_RETURN_TYPE;
    }
    //--------------------------------------------------------------------------
    public Class[] getParameterTypes()
    {
        return PREFIX_PARAMETER_TYPES;
    }
}
