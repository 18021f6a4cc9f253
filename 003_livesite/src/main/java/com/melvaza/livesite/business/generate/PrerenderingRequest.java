package com.melvaza.livesite.business.generate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrerenderingRequest
implements HttpServletRequest
{
    protected Log mLogger = LogFactory.getLog(getClass());

    public static final String INVALID = "Not valid when pre-rendering.";

    /**
     * Attributes are the only map this class writes to, through setAttribute and removeAttribute.
     */
    protected Map<String,Object> mAttributes = new HashMap<String,Object>();
    /**
     * No method here adds parameters or headers, so both maps start empty. getParameterMap hands
     * out mParams itself, and entries a caller puts into it show up in every parameter getter and
     * in getQueryString.
     */
    protected Map<String,String[]> mParams = new HashMap<String,String[]>();
    protected Map<String,String> mHeaders = new HashMap<String, String>();

    protected PrerenderingSession mSession;
    /**
     * Empty context path, as for an application at the server root; nothing in this class changes
     * it.
     */
    protected String mContextPath = "";
    protected String mPagePath;

    /**
     * @param session not null.
     * @param pageGeneration not null.
     */
    public PrerenderingRequest(PrerenderingSession session, PageGeneration pageGeneration)
    {
        // The session is kept as given and returned by both getSession overloads. The page path is
        // rewritten with String.replace, which changes every occurrence, not only a leading one:
        // "sites/home/index.page" becomes "/home/index.page" and "x/sites/y" becomes "x//y".
        mSession = session;
        // map 'sites/' to '/'
        mPagePath = pageGeneration.getPageRelativePath().replace("sites/", "/");
    }

    public String getContextPath()
    {
        return mContextPath;
    }

    public Cookie[] getCookies()
    {
        return new Cookie[] {};
    }

    public String getHeader(String name)
    {
        return mHeaders.get(name);
    }

    /**
     * A missing header gives -1. A present value must parse as an int: "12" gives 12, while "abc"
     * throws IllegalArgumentException wrapping the NumberFormatException.
     */
    public int getIntHeader(String name)
    {
        String val = getHeader(name);
        if (val != null)
        {
            try
            {
                return Integer.parseInt(val);
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("invalid number format [" + val + "] for "
                    + name, e);
            }
        }

        return -1;
    }

    /**
     * The header is parsed as a plain long and returned as is, so "1000" gives 1000. Date text
     * such as an HTTP date string throws IllegalArgumentException, and a missing header gives -1.
     */
    public long getDateHeader(String name)
    {
        String val = getHeader(name);
        if (val != null)
        {
            try
            {
                return Long.parseLong(val);
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("invalid number format [" + val + "] for "
                    + name, e);
            }
        }

        return -1;
    }

    public Enumeration getHeaderNames()
    {
        return Collections.enumeration(mHeaders.keySet());
    }

    public Enumeration getHeaders(String name)
    {
        return Collections.enumeration(mHeaders.values());
    }

    public String getAuthType()
    {
        return null;
    }

    public String getMethod()
    {
        return "GET";
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
     */
    public String getRequestedSessionId()
    {
        // The id comes from the one session given to the constructor, so it matches
        // getSession().getId().
        return mSession.getId();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getSession()
     */
    public HttpSession getSession()
    {
        return mSession;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getSession(boolean)
     */
    public HttpSession getSession(boolean create)
    {
        return mSession;
    }

    /**
     * @see javax.servlet.ServletRequest#getAttribute(java.lang.String)
     */
    public Object getAttribute(String name)
    {
        return mAttributes.get(name);
    }

    /**
     * @see javax.servlet.ServletRequest#getAttributeNames()
     */
    public Enumeration getAttributeNames()
    {
        // The enumeration runs over the live key set, so setting or removing an attribute while it
        // is in use makes HashMap's iterator throw ConcurrentModificationException.
        return new IteratorEnumeration(mAttributes.keySet().iterator());
    }

    /**
     * @see javax.servlet.ServletRequest#getCharacterEncoding()
     */
    public String getCharacterEncoding()
    {
        return "UTF-8";
    }

    /**
     * @see javax.servlet.ServletRequest#getContentLength()
     */
    public int getContentLength()
    {
        // No body exists, which also fits getInputStream and getReader throwing.
        return 0;
    }

    /**
     * @see javax.servlet.ServletRequest#getContentType()
     */
    public String getContentType()
    {
        return "text/html";
    }

    /**
     * @see javax.servlet.ServletRequest#getInputStream()
     */
    public ServletInputStream getInputStream()
    throws IOException
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.ServletRequest#getLocale()
     */
    public Locale getLocale()
    {
        // Uses the JVM default locale, since there is no Accept-Language header to read;
        // getLocales returns just this one locale.
        return Locale.getDefault();
    }

    /**
     * @see javax.servlet.ServletRequest#getLocales()
     */
    public Enumeration getLocales()
    {
        return new IteratorEnumeration(Arrays.asList(new Locale[] { Locale.getDefault() }).iterator());
    }

    /**
     * @see javax.servlet.ServletRequest#getLocalAddr()
     */
    public String getLocalAddr()
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.ServletRequest#getLocalName()
     */
    public String getLocalName()
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.ServletRequest#getLocalPort()
     */
    public int getLocalPort()
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
     */
    public String getParameter(String name)
    {
        // Returns only the first value. A missing name or an empty array gives null, so {"a":
        // ["1","2"]} gives "1".
        String[] p = mParams.get(name);
        if (p == null || p.length == 0)
        {
            return null;
        }

        return p[0];
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterMap()
     */
    public Map getParameterMap()
    {
        // The map returned is the field itself, not a copy, so callers can change the request's
        // parameters through it.
        return mParams;
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterNames()
     */
    public Enumeration getParameterNames()
    {
        return Collections.enumeration(mParams.keySet());
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
     */
    public String[] getParameterValues(String name)
    {
        // Returns the stored array itself, or null if the name is absent.
        return mParams.get(name);
    }

    /**
     * @see javax.servlet.ServletRequest#getProtocol()
     */
    public String getProtocol()
    {
        return "HTTP/1.1";
    }

    /**
     * @see javax.servlet.ServletRequest#getReader()
     */
    public BufferedReader getReader()
    throws IOException
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.ServletRequest#getRealPath(java.lang.String)
     */
    public String getRealPath(String path)
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.ServletRequest#getRemoteAddr()
     */
    public String getRemoteAddr()
    {
        // Reports a loopback client, since the request originates in this process.
        return "127.0.0.1";
    }

    /**
     * @see javax.servlet.ServletRequest#getRemoteHost()
     */
    public String getRemoteHost()
    {
        return "localhost";
    }

    /**
     * @see javax.servlet.ServletRequest#getRemotePort()
     */
    public int getRemotePort()
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.ServletRequest#getRequestDispatcher(java.lang.String)
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.ServletRequest#getScheme()
     */
    public String getScheme()
    {
        return "http";
    }

    /**
     * @see javax.servlet.ServletRequest#getServerName()
     */
    public String getServerName()
    {
        // Fixed server name, paired with getServerPort 80 and getScheme "http".
        return "LiveSite";
    }

    /**
     * @see javax.servlet.ServletRequest#getServerPort()
     */
    public int getServerPort()
    {
        return 80;
    }

    /**
     * @see javax.servlet.ServletRequest#isSecure()
     */
    public boolean isSecure()
    {
        return false;
    }

    /**
     * @see javax.servlet.ServletRequest#removeAttribute(java.lang.String)
     */
    public void removeAttribute(String name)
    {
        mAttributes.remove(name);
    }

    /**
     * @see javax.servlet.ServletRequest#setAttribute(java.lang.String, java.lang.Object)
     */
    public void setAttribute(String name, Object value)
    {
        mAttributes.put(name, value);
    }

    /**
     * @see javax.servlet.ServletRequest#setCharacterEncoding(java.lang.String)
     */
    public void setCharacterEncoding(String encoding)
    throws UnsupportedEncodingException
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getPathInfo()
     */
    public String getPathInfo()
    {
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
     */
    public String getPathTranslated()
    {
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getQueryString()
     */
    public String getQueryString()
    {
        try
        {
            // Each value becomes "key=value&" with both parts URL-encoded as UTF-8. For example,
            // {"a": ["1","x y"]} gives "a=1&a=x+y&", with a trailing ampersand. No parameters give
            // "", not null.
            StringBuffer buff = new StringBuffer();

            // Keys come in HashMap iteration order, so keys may not appear in the order they were
            // added.
            Enumeration<String> e = getParameterNames();
            while (e.hasMoreElements())
            {
                String key = e.nextElement();
                String[] values = getParameterValues(key);
                String encKey = URLEncoder.encode(key, "UTF-8");
                for (int cnt = 0; cnt < values.length; cnt++)
                {
                    buff.append(encKey).append('=');
                    buff.append(URLEncoder.encode(values[cnt], "UTF-8"));
                    buff.append('&');
                }
            }

            return buff.toString();
        }
        catch (Exception e)
        {
            // Any failure, such as a null value array or a null value, comes out as an unchecked
            // RuntimeException.
            throw new RuntimeException("failed to build query string", e);
        }
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
     */
    public String getRemoteUser()
    {
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestURI()
     */
    public String getRequestURI()
    {
        // The rewritten page path from the constructor, with the leading slash produced by the
        // "sites/" replacement.
        return mPagePath;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestURL()
     */
    public StringBuffer getRequestURL()
    {
        // Holds only the page path, with no scheme, host or port, even though getScheme,
        // getServerName and getServerPort report values.
        return new StringBuffer(mPagePath);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getServletPath()
     */
    public String getServletPath()
    {
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getUserPrincipal()
     */
    public Principal getUserPrincipal()
    {
        throw new UnsupportedOperationException(INVALID);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie()
     */
    public boolean isRequestedSessionIdFromCookie()
    {
        return false;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromURL()
     */
    public boolean isRequestedSessionIdFromURL()
    {
        return false;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl()
     */
    public boolean isRequestedSessionIdFromUrl()
    {
        return false;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
     */
    public boolean isRequestedSessionIdValid()
    {
        // Always reported valid, because the id is the live session's own id.
        return true;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isUserInRole(java.lang.String)
     */
    public boolean isUserInRole(String role)
    {
        throw new UnsupportedOperationException(INVALID);
    }

    // stubs: null, false or no-op when pre-rendering.

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
        return null;
    }

    public AsyncContext getAsyncContext() {
        return null;
    }

    public long getContentLengthLong() {
        return 0;
    }

    /**
     * Callers must allow for null here, as there is no dispatcher and no ServletContext.
     */
    public DispatcherType getDispatcherType() {
        return null;
    }

    public ServletContext getServletContext() {
        return null;
    }

    public boolean isAsyncStarted() {
        return false;
    }

    public boolean isAsyncSupported() {
        return false;
    }

    public AsyncContext startAsync() throws IllegalStateException {
        return null;
    }

    public AsyncContext startAsync(ServletRequest arg0, ServletResponse arg1) throws IllegalStateException {
        return null;
    }

    public boolean authenticate(HttpServletResponse arg0) throws IOException, ServletException {
        return false;
    }

    /**
     * Returns null and leaves the session id as it was.
     */
    public String changeSessionId() {
        return null;
    }

    public Part getPart(String arg0) throws IOException, ServletException {
        return null;
    }

    public Collection<Part> getParts() throws IOException, ServletException {
        // Returns null, not an empty collection, so callers must check before iterating.
        return null;
    }

    /**
     * login and logout accept any arguments and change nothing: getRemoteUser stays null and
     * getUserPrincipal still throws.
     */
    public void login(String arg0, String arg1) throws ServletException {
    }

    public void logout() throws ServletException {
    }

}
