/*
 * Stands in for a servlet container context, with a HashMap of attributes as its only changing
 * state; the four attribute methods all read or write that one map. Version queries report Servlet
 * 3.1. Lookups of resources, dispatchers, servlets, registrations and descriptors answer null or
 * an empty collection, as for something that does not exist. Only calls that would register or
 * declare something throw.
 */
package com.melvaza.livesite.business.generate;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fake servlet context of the fake session used while the pre-renderer is active. It holds
 * attributes; it has no init parameters, resources, dispatchers or servlets, and log messages go
 * to the class logger. Registering servlets, filters or listeners throws
 * UnsupportedOperationException.
 */
@SuppressWarnings("deprecation")
public class PrerenderingServletContext
implements ServletContext {

    /**
     * Shared by all instances: log(String) writes at info level, and the two variants that take an
     * exception or throwable write at error level.
     */
    protected static final Log mLogger = LogFactory.getLog(PrerenderingServletContext.class);

    /**
     * Attributes put in the context.
     */
    protected Map<String, Object> mAttributes = new HashMap<>();

    /**
     * Ctor with no parameters.
     */
    public PrerenderingServletContext() {
    }

    @Override
    public Object getAttribute(String name) {
        // A name that was never set, or was removed, gives null, as HashMap.get does.
        return mAttributes.get(name);
    }

    @Override
    public Enumeration getAttributeNames() {
        // Wraps a live iterator over the key set, so setting or removing an attribute while the
        // enumeration is in use makes the HashMap iterator fail with
        // ConcurrentModificationException.
        return new IteratorEnumeration(mAttributes.keySet().iterator());
    }

    @Override
    public void setAttribute(String name, Object value) {
        // A null value removes the attribute, as in a servlet container.
        if (value == null) {
            mAttributes.remove(name);
        } else {
            mAttributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(String name) {
        // Removing a name that is not present leaves the map unchanged.
        mAttributes.remove(name);
    }

    @Override
    public String getContextPath() {
        // The empty string is the path of a root context, so URLs built by prefixing this path are
        // left as they are.
        return "";
    }

    @Override
    public ServletContext getContext(String uripath) {
        // There are no other contexts to reach from here, so every uripath gives null.
        return null;
    }

    @Override
    public int getMajorVersion() {
        // Together with the next three methods, this reports Servlet 3.1 both as the supported
        // version and as the effective version.
        return 3;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public int getEffectiveMajorVersion() {
        return 3;
    }

    @Override
    public int getEffectiveMinorVersion() {
        return 1;
    }

    @Override
    public String getMimeType(String file) {
        // There is no MIME mapping, so callers get null for every file name and must choose their
        // own content type.
        return null;
    }

    @Override
    public Set<String> getResourcePaths(String path) {
        // The three resource lookups have nothing behind them and answer null, the same answer a
        // container gives for a missing path.
        return null;
    }

    @Override
    public URL getResource(String path) {
        return null;
    }

    @Override
    public InputStream getResourceAsStream(String path) {
        return null;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        // Code that forwards or includes through this context gets null and must check for it
        // before dispatching.
        return null;
    }

    @Override
    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    @Override
    public Servlet getServlet(String name) {
        return null;
    }

    @Override
    public Enumeration<Servlet> getServlets() {
        // Both servlet enumerations are empty rather than null, so callers can loop over them
        // without a check.
        return Collections.emptyEnumeration();
    }

    @Override
    public Enumeration<String> getServletNames() {
        return Collections.emptyEnumeration();
    }

    @Override
    public void log(String msg) {
        mLogger.info(msg);
    }

    @Override
    public void log(Exception exception, String msg) {
        // The exception is passed to the logger as the cause, so its stack trace is logged with
        // the message.
        mLogger.error(msg, exception);
    }

    @Override
    public void log(String message, Throwable throwable) {
        mLogger.error(message, throwable);
    }

    @Override
    public String getRealPath(String path) {
        // No path maps to a real file on disk, so null comes back just as it does in a container
        // serving from an archive.
        return null;
    }

    @Override
    public String getServerInfo() {
        // Reports the class name string in place of a server name and version.
        return "PrerenderingServletContext";
    }

    @Override
    public String getInitParameter(String name) {
        // No init parameters are ever stored, so every name gives null and the names enumeration
        // is empty.
        return null;
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        return Collections.emptyEnumeration();
    }

    @Override
    public boolean setInitParameter(String name, String value) {
        // Always answers false without storing anything, so getInitParameter stays null even after
        // a call.
        return false;
    }

    @Override
    public String getServletContextName() {
        return null;
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, String className) {
        // Every servlet and filter add or create method throws, while the registration lookups
        // below answer null or an empty map.
        throw new UnsupportedOperationException();
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends Servlet> T createServlet(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServletRegistration getServletRegistration(String servletName) {
        // There are no registrations to find, so this gives null for every name.
        return null;
    }

    @Override
    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        return Collections.emptyMap();
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, String className) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends Filter> T createFilter(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FilterRegistration getFilterRegistration(String filterName) {
        return null;
    }

    @Override
    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        return Collections.emptyMap();
    }

    @Override
    public SessionCookieConfig getSessionCookieConfig() {
        // There is no session cookie configuration, so callers get null.
        return null;
    }

    @Override
    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
        // Session tracking cannot be changed, while both getters below give an empty set.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        return Collections.emptySet();
    }

    @Override
    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        return Collections.emptySet();
    }

    @Override
    public void addListener(String className) {
        // All four listener methods throw, so no listener can be added or created.
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends EventListener> void addListener(T t) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addListener(Class<? extends EventListener> listenerClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends EventListener> T createListener(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JspConfigDescriptor getJspConfigDescriptor() {
        return null;
    }

    @Override
    public ClassLoader getClassLoader() {
        // Gives the loader that loaded this class, so code asking the context for a loader gets
        // the one used by the pre-renderer's own classes.
        return getClass().getClassLoader();
    }

    @Override
    public void declareRoles(String... roleNames) {
        // Declaring roles throws like the other registration calls.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVirtualServerName() {
        // No virtual server name is available, so this gives null.
        return null;
    }
}
