package com.melvaza.livesite.runtime;

/**
 * Registered in Spring under BEAN; wraps the one RequestContext handed to setRequestContext.
 */
public interface RequestContextWrapper {
    /** The name of the spring bean. */
    public static final String BEAN = "runtime.RequestContextWrapper";

    /**
     * Sets the request context object to have this object wrap.
     * 
     * @param pRequestContext The request context to wrap.
     */
    public void setRequestContext(RequestContext pRequestContext);

    /**
     * @return Returns true.
     */
    public boolean getTrue();

    /**
     * @return Returns false.
     */
    public boolean getFalse();
}
