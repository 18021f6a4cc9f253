package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.EventTimer;

import java.io.Serializable;

public class ExternalTokenCall extends PojoMethodCall implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Parameter types of a token method: a single ExternalTokenContext */
    public static final Class[] TOKEN_CALL_PARAMETER_TYPES = 
        new Class[] {ExternalTokenContext.class};

	/** Return type of a token method */
	public static final Class TOKEN_CALL_RETURN_TYPE = void.class;
	
	/**
	 * Constructor
	 *
	 * @param externalName the id from the external
	 * @param methodName the method name
	 */
	public ExternalTokenCall(String externalName, String methodName)
	{
		// Java requires super to run first, so the superclass receives the names before they are
		// checked.
		super(externalName, methodName, "local");
        // Both names must be non-null and non-empty; otherwise construction fails with a
        // RuntimeException.
        if ((null == methodName) || (0 == methodName.length()))
        {
            throw new RuntimeException("Generator without Method");
        }

        if ((null == externalName) || (0 == externalName.length()))
        {
            throw new RuntimeException("Generator without Object");
        }

	}
    
    /**
     * Invokes the token method on the locally scoped object with the given
     * context, timing the call when info logging is enabled.
     */
    public void execute(ExternalTokenContext context) throws Exception
    {
        EventTimer events = null;
        // events is created only when info logging is on, and only a second positive check may use
        // it. Keep the two checks paired.
        if (mLogger.isInfoEnabled())
        {
            events = new EventTimer("execute: " + toString());
            events.set("Execute POJO external token method");
        }

        // Exceptions from the target method propagate, and in that case no timing is logged.
        executeMethod(getLocallyScopedObject(), new Object[] {context});
        
        if (mLogger.isInfoEnabled())
        {
            events.reset();
            mLogger.info(events);
        }
    }

    /** 
     * @see com.melvaza.livesite.common.pojo.PojoMethodCall#getParameterTypes()
     */
    public Class[] getParameterTypes()
    {
        // The target method must take exactly one ExternalTokenContext.
        return TOKEN_CALL_PARAMETER_TYPES;
    }
    
	/**
	 * @see com.melvaza.livesite.common.pojo.PojoMethodCall#getReturnType()
	 */
	public Class getReturnType()
	{
		return TOKEN_CALL_RETURN_TYPE;
	}
}
