/*
 * Dispatches a request to a Spring bean chosen at runtime: the BeanId parameter names the bean in
 * the application context and the BeanMethod parameter names the method to call on it. delegate
 * validates the method name first, then getDelegateExternal fetches the bean, and ClassUtils finds
 * and runs the method with the RequestContext as its only argument, returning the dom4j Document
 * it produces. A blank parameter, an unknown bean or no matching method each ends in a
 * RuntimeException. For example BeanId=newsFeed and BeanMethod=latest call latest(context) on the
 * newsFeed bean and pass its Document back.
 */
package com.melvaza.livesite.spring.external;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.spring.ApplicationContextUtils;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

public class DelegatingExternalProxy
{
    protected final Log mLogger = LogFactory.getLog(getClass());

    public static final String PARAM_BEAN_ID = "BeanId";
    public static final String PARAM_METHOD_NAME = "BeanMethod";
    
    
    public Document delegate(RequestContext pRequestContext)
    {
        // get the name of the method to execute by accessing the request var.
        String requestMethodName = pRequestContext.getParameterString(PARAM_METHOD_NAME);
    
        // see if the request var is valid
        if (requestMethodName == null || 
            "".equals(requestMethodName.trim()))
        {
            // The method name is checked before the bean lookup, so a missing name fails without
            // touching the application context; because of the trim, a value of only spaces is
            // rejected as well.
            throw new RuntimeException("Missing or invalid method name: " + 
                                       requestMethodName + 
                                       ", external method must be passed via a parameter named: " + 
                                       PARAM_METHOD_NAME
                                      );
        }
    
        // get the delegate object
        Object external = getDelegateExternal(pRequestContext); 
    
        // look up and invoke the requested method on the delegate
        Method meth =
            ClassUtils.getMethod(external, requestMethodName, new Class[] { RequestContext.class },
                                 org.dom4j.Document.class);
        
        Document result = null;
        // A null Method means the bean's class has no method of that name matching the single
        // RequestContext parameter and the Document type given to the lookup.
        if (meth != null)
        {
            result = (Document) ClassUtils.executeMethod(external, meth, new Object[] { pRequestContext });
        }
        else
        {
            throw new RuntimeException("Could not find method: " + requestMethodName + " in class: " + 
                                       external.getClass().getName() );
        }
    
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("delegate: successfully executed method: " + 
                          requestMethodName + " on object: " + 
                          external.getClass().getName() 
                         );
        }
        return result;
    }
    
    
    
    /**
     * Reads the BeanId parameter and returns the bean ApplicationContextUtils finds for it; a
     * blank id or a null lookup throws, so the caller never receives null.
     */
    protected Object getDelegateExternal(RequestContext pRequestContext)
    {
        Object delegate = null;
            
        String beanId = pRequestContext.getParameterString(PARAM_BEAN_ID);
        
        if (beanId != null && !"".equals(beanId.trim()))
        {
            delegate = ApplicationContextUtils.getBean(beanId);
            
            if (delegate != null)
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("getDelegateExternal: successfully retrieved object by bean id: " + 
                                  beanId + ", object type: " + delegate.getClass().getName() 
                                 );
                }
            }
            else
            {
                throw new RuntimeException("Bean id: " + beanId +
                                           ", not found in the application context, " +
                                           "unable to retrieve delegate external object.");            
            }
        }
        else
        {
            throw new RuntimeException("getDelegateExternal: missing bean id.  spring bean id must be passed via a parameter named: " + 
                                       PARAM_BEAN_ID); 
        }    
        return delegate;
    }
    
    
}
