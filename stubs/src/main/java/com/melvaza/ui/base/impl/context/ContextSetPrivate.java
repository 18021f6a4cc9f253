/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.impl.context;

import com.melvaza.ui.base.context.AbstractContext;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.context.ParamProperty;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ContextSet of one request. A context is kept under its class, id and parameter prefix;
 * it is made on first use: constructed, created from the request scopes and, when it asks for
 * it, given its bean properties from request parameters.
 */
public class ContextSetPrivate extends ContextSet
{
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> mContexts = new LinkedHashMap<String, Object>();
    private transient HttpServletRequest mRequest;
    private transient HttpServletResponse mResponse;

    public ContextSetPrivate(HttpServletRequest request)
    {
        mRequest = request;
    }

    /**
     * @param response the request's response (the sign-in sets its cookie there), or null
     */
    public ContextSetPrivate(HttpServletRequest request, HttpServletResponse response)
    {
        mRequest = request;
        mResponse = response;
    }

    public HttpServletResponse getResponse()
    {
        return mResponse;
    }

    public Context.ScopeAccess getScopeAccess()
    {
        return new ScopeAccessPrivate(mRequest, this, null);
    }

    public <T> T getContext(Class<T> contextClass, String id, boolean create)
    {
        return contextClass.cast(getContext(id, contextClass, null, contextClass, create));
    }

    /**
     * @param id the id of the context, or null
     * @param contextClass the class it is kept under
     * @param paramPrefix a prefix for the request parameters it reads, or null
     * @param implClass the class to make
     * @param create false to only look
     */
    public synchronized Object getContext(String id, Class contextClass, Object paramPrefix, Class implClass,
                                          boolean create)
    {
        String key = contextClass.getName() + "|" + (id == null ? "" : id) + "|"
            + (paramPrefix == null ? "" : paramPrefix);
        Object context = mContexts.get(key);
        if (context == null && create)
        {
            context = make(id, implClass, paramPrefix == null ? null : paramPrefix.toString());
            mContexts.put(key, context);
        }
        return context;
    }

    protected Object make(String id, Class implClass, String prefix)
    {
        Object context;
        try
        {
            context = implClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new ContextValidationException("cannot make context " + implClass.getName(), e);
        }
        if (context instanceof Context)
        {
            ScopeAccessPrivate scope = new ScopeAccessPrivate(mRequest, this, prefix);
            ((Context) context).create(id, scope);
            if (context instanceof AbstractContext && ((Context) context).doBeanInitialize())
            {
                setProperties((AbstractContext) context, scope.getRequestScope());
            }
        }
        return context;
    }

    private static Method setter(Class cls, String name)
    {
        for (Method m : cls.getMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == 1)
            {
                return m;
            }
        }
        return null;
    }

    /**
     * The parameter's text as the setter's type: a String, boolean or int.
     */
    private static Object convert(String value, Class type)
    {
        if (type == boolean.class || type == Boolean.class)
        {
            return Boolean.valueOf(value.trim());
        }
        if (type == int.class || type == Integer.class)
        {
            return Integer.valueOf(value.trim());
        }
        return value;
    }

    /**
     * Sets each needed property that has a request parameter through its setter.
     */
    protected void setProperties(AbstractContext context, Context.RequestScope requestScope)
    {
        for (ParamProperty p : context.getNeededProperties())
        {
            String value = requestScope.getParameter(null, p.getParamName());
            if (value == null)
            {
                continue;
            }
            String prop = p.getPropertyName();
            String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
            try
            {
                Method m = setter(context.getClass(), setter);
                if (m == null)
                {
                    throw new NoSuchMethodException(setter);
                }
                m.invoke(context, convert(value, m.getParameterTypes()[0]));
            }
            catch (ReflectiveOperationException | IllegalArgumentException e)
            {
                throw new ContextValidationException("cannot set " + prop + " on "
                    + context.getClass().getName() + " to " + value, e);
            }
        }
    }
}
