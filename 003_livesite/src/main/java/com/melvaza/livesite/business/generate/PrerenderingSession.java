package com.melvaza.livesite.business.generate;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.apache.commons.collections.iterators.IteratorEnumeration;

/**
 * Fake http session that contains state values even though there's no way to
 * have a valid one while the pre-renderer is active.
 */
@SuppressWarnings("deprecation")
public class PrerenderingSession 
implements HttpSession {

    /**
     * Values stored through the legacy value methods. 
     */
    protected Map<String, Object> mValues = new HashMap<>();
    
    /**
     * Attributes put in the session.
     */
    protected Map<String, Object> mAttributes = mValues;

    /**
     * The time the session was created.
     */
    protected final long mCreationTime = System.currentTimeMillis();

    /**
     * A fake session ID for this session.
     */
    protected String mId;

    /**
     * The servlet context associated with this session. We can only fake it.
     */
    protected PrerenderingServletContext mContext;


    /**
     * Ctor with no parameters.
     */
    public PrerenderingSession() {
        mId = String.valueOf(mCreationTime);
        mContext = new PrerenderingServletContext();
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getAttribute(java.lang.String)
     */
    @Override
    public Object getAttribute(String key) {
        return mAttributes.get(key);
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getAttributeNames()
     */
    @Override
    public Enumeration getAttributeNames() {
        return new IteratorEnumeration(mAttributes.keySet().iterator());
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getCreationTime()
     */
    @Override
    public long getCreationTime() {
        return mCreationTime;
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getId()
     */
    @Override
    public String getId() {
        return mId;
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getServletContext()
     */
    @Override
    public ServletContext getServletContext() {
        return mContext;
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getValue(java.lang.String)
     */
    @Override
    public Object getValue(String name) {
        return mValues.get(name);
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getValueNames()
     */
    @Override
    public String[] getValueNames() {
        return mValues.keySet().toArray(new String[mValues.size()]);
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#isNew()
     */
    @Override
    public boolean isNew() {
        return true;
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#putValue(java.lang.String, java.lang.Object)
     */
    @Override
    public void putValue(String name, Object value) {
        mValues.put(name, value);
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#removeAttribute(java.lang.String)
     */
    @Override
    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#removeValue(java.lang.String)
     */
    @Override
    public void removeValue(String name) {
        mValues.remove(name);
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#setAttribute(java.lang.String, java.lang.Object)
     */
    @Override
    public void setAttribute(String name, Object value) {
        mAttributes.put(name, value);
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getLastAccessedTime()
     */
    @Override
    public long getLastAccessedTime() {
        return System.currentTimeMillis();
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getMaxInactiveInterval()
     */
    @Override
    public int getMaxInactiveInterval() {
        return 0;
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#getSessionContext()
     */
    @Override
    public HttpSessionContext getSessionContext() {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#invalidate()
     */
    @Override
    public void invalidate() {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * 
     * @see javax.servlet.http.HttpSession#setMaxInactiveInterval(int)
     */
    @Override
    public void setMaxInactiveInterval(int arg0) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

}
