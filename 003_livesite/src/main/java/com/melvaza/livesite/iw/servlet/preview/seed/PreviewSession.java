/*
 * Stands in for an HttpSession during preview, keeping attributes in a private map while identity,
 * timing, context and newness come from the wrapped session. Attributes set here never reach the
 * wrapped session, and the wrapped session's own attributes are not visible through this wrapper.
 * Because invalidate does nothing, neither the local map nor the wrapped session is cleared by it.
 */
package com.melvaza.livesite.iw.servlet.preview.seed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Session wrapper that keeps attributes locally and delegates everything else
 * to the wrapped session.
 */
public class PreviewSession implements HttpSession {

    private HttpSession mSession;

    /**
     * setAttribute is the only writer of this map and drops null values, so the map never holds a
     * null value.
     */
    private Map mAttributes;

    public PreviewSession(HttpSession session) {
        mAttributes = new HashMap();
        mSession = session;
    }

    @Override
    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    @Override
    public Enumeration getAttributeNames() {
        return Collections.enumeration(mAttributes.keySet());
    }

    @Override
    public long getCreationTime() {
        return mSession.getCreationTime();
    }

    @Override
    public String getId() {
        return mSession.getId();
    }

    @Override
    public long getLastAccessedTime() {
        return mSession.getLastAccessedTime();
    }

    @Override
    public int getMaxInactiveInterval() {
        return mSession.getMaxInactiveInterval();
    }

    @Override
    public ServletContext getServletContext() {
        return mSession.getServletContext();
    }

    public HttpSessionContext getSessionContext() {
        return mSession.getSessionContext();
    }

    /**
     * The legacy value methods read and write the same local map as the attribute methods.
     */
    public Object getValue(String name) {
        return mAttributes.get(name);
    }

    public String[] getValueNames() {
        // Returns a snapshot array; later changes to the map do not alter it.
        return (String[]) mAttributes.keySet().toArray(new String[mAttributes.size()]);
    }

    @Override
    public void invalidate() {
        // nothing to do
    }

    @Override
    public boolean isNew() {
        return mSession.isNew();
    }

    public void putValue(String name, Object value) {
        // Routing through setAttribute means a null value removes the name here too.
        setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    @Override
    public void removeValue(String name) {
        mAttributes.remove(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // A null value removes the name, matching the servlet rule that setting null is the same
        // as removing.
        if (value == null) {
            mAttributes.remove(name);
            return;
        }
        mAttributes.put(name, value);
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        // This is the one setter passed through to the wrapped session.
        mSession.setMaxInactiveInterval(interval);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        Set keys = mAttributes.keySet();
        Enumeration e = Collections.enumeration(keys);
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = mAttributes.get(key);
            // Array values print their elements without a class name, and other values print class
            // and value. No null check is needed because the map never holds null values.
            if (value.getClass().isArray()) {
                buff.append("[").append(key).append("]=[");
                buff.append(Arrays.asList((Object[]) value)).append("]\n");
            } else {
                buff.append("[").append(key).append("]=[class:");
                buff.append(value.getClass().getName()).append("][");
                buff.append(value).append("]\n");
            }
        }
        return buff.toString();
    }
}
