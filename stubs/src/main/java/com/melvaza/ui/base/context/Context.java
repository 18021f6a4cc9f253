/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A piece of state that a command reads from its ContextSet. The ContextSet makes each context
 * once per request (per id), calls {@link #create(String, ScopeAccess)} and, when
 * {@link #doBeanInitialize()} is true, fills its bean properties from request parameters.
 */
public interface Context extends Serializable
{
    boolean doBeanInitialize();

    void create(String id, ScopeAccess scope) throws ContextValidationException;

    /**
     * Access to the request, session and header scopes while a context is created.
     */
    abstract class ScopeAccess
    {
        public abstract RequestScope getRequestScope();

        public abstract SessionScope getSessionScope();

        public abstract ApplicationScope getApplicationScope();
    }

    /**
     * Attributes of the web application.
     */
    class ApplicationScope
    {
        protected final javax.servlet.ServletContext mContext;

        public ApplicationScope(javax.servlet.ServletContext context)
        {
            mContext = context;
        }

        public Object getAttribute(String name)
        {
            return mContext.getAttribute(name);
        }
    }

    /**
     * Request parameters and attributes. A prefix is put in front of the name; a null prefix
     * means the default prefix of the scope (none for a plain request).
     */
    class RequestScope
    {
        protected final HttpServletRequest mRequest;
        protected final String mDefaultPrefix;

        public RequestScope(HttpServletRequest request, String defaultPrefix)
        {
            mRequest = request;
            mDefaultPrefix = defaultPrefix;
        }

        protected String name(Object prefix, String name)
        {
            Object p = (prefix == null) ? mDefaultPrefix : prefix;
            return (p == null) ? name : p + name;
        }

        public String getParameter(Object prefix, String name)
        {
            return mRequest.getParameter(name(prefix, name));
        }

        public String[] getParameterValues(String prefix, String name)
        {
            String[] values = mRequest.getParameterValues(name(prefix, name));
            return (values == null) ? new String[0] : values;
        }

        /**
         * Names of the parameters that start with the prefix, without the prefix.
         */
        public String[] getParameterNames(String prefix)
        {
            String p = (prefix == null) ? "" : prefix;
            List<String> names = new ArrayList<String>();
            for (String n : Collections.list(mRequest.getParameterNames()))
            {
                if (n.startsWith(p))
                {
                    names.add(n.substring(p.length()));
                }
            }
            return names.toArray(new String[names.size()]);
        }

        public void setAttribute(Object prefix, String name, Object value)
        {
            mRequest.setAttribute(name(prefix, name), value);
        }

        public HttpServletRequest getRequest()
        {
            return mRequest;
        }
    }

    /**
     * Attributes of the HTTP session.
     */
    class SessionScope
    {
        protected final HttpSession mSession;

        public SessionScope(HttpSession session)
        {
            mSession = session;
        }

        public Object getAttribute(String name)
        {
            return mSession.getAttribute(name);
        }

        public void setAttribute(String name, Object value)
        {
            mSession.setAttribute(name, value);
        }
    }

    /**
     * The request headers and the locales the browser accepts.
     */
    class HeaderScope
    {
        protected final HttpServletRequest mRequest;

        public HeaderScope(HttpServletRequest request)
        {
            mRequest = request;
        }

        public String getHeader(String name)
        {
            return mRequest.getHeader(name);
        }

        public Locale[] getLocales()
        {
            List<Locale> locales = new ArrayList<Locale>();
            // only the locales the request names in Accept-Language
            if (mRequest.getHeader("Accept-Language") != null)
            {
                for (Enumeration<Locale> e = mRequest.getLocales(); e.hasMoreElements();)
                {
                    locales.add(e.nextElement());
                }
            }
            return locales.toArray(new Locale[locales.size()]);
        }
    }
}
