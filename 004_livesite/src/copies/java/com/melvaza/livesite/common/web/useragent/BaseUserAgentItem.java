/*
 * Abstract base for user-agent items that carries an id, a display name and a resource key, each
 * set through a public setter. Identity rests on the id alone: equals and hashCode compare only
 * mId, and the other two fields appear only in toString. Every equals call logs the argument's
 * class and both ids at debug level.
 */
package com.melvaza.livesite.common.web.useragent;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseUserAgentItem implements UserAgentItem {
    private static final long serialVersionUID = 1L;

    /**
     * The logger is created from getClass(), so log lines carry the concrete subclass name rather
     * than this base class.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /** Unique Id for this item */
    protected String mId;
    
    /** Display Name for this item */
    protected String mDisplayName;
    
    /** Resource Bundle Key for this item */
    protected String mResourceKey;
    
    /**
     * @inheritDoc
     */    
    @Override
    public String getId() {
        return this.mId;
    }

    /**
     * @param id The id to set
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * @inheritDoc
     */    
    @Override
    public String getDisplayName() {
        return this.mDisplayName;
    }

    /**
     * @param displayName The displayName to set
     */
    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    /**
     * @inheritDoc
     */    
    @Override
    public String getResourceKey() {
        return this.mResourceKey;
    }

    /**
     * @param resourceKey The resourceKey to set
     */
    public void setResourceKey(String resourceKey) {
        this.mResourceKey = resourceKey;
    }            
    
    /**
     * @inheritDoc
     */    
    @Override
    public boolean equals(Object o) {

        if (o == null) { return false; }

        mLogger.debug(o.getClass().getName());

        // Exact runtime-class match, not instanceof, so a subclass item never equals a
        // parent-class item with the same id, and equality stays symmetric.
        if (! o.getClass().equals(this.getClass())) { return false; }
        if (this == o) { return true; }
        BaseUserAgentItem that = (BaseUserAgentItem) o;
        
        mLogger.debug("that==null[" + (that==null) + "]");
        mLogger.debug("this.mId[" + mId + "]");
        mLogger.debug("that.mId[" + that.mId + "]");

        
        // EqualsBuilder treats two null ids as equal.
        return new EqualsBuilder().append(this.mId, that.mId).isEquals();
    }

    /**
     * @inheritDoc
     */
    @Override
    public int hashCode() {
        // mId must be set before the item is hashed, for example in a HashSet; a null id throws
        // NullPointerException here.
        return mId.hashCode();
    }

    /**
     * @inheritDoc
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this).append("id", mId).append("DisplayName", mDisplayName).append("ResourceKey", mResourceKey).toString();
    }
    
    

}
