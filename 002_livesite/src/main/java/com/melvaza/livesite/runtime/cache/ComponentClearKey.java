package com.melvaza.livesite.runtime.cache;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class is used to clear a collection of cached components that share the same path (excludes locale)
 */
public class ComponentClearKey extends Key implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * Only the base path takes part in equality and hashing, so one key stands for every cached
     * component under that path, whatever its locale.
     */
    private String mBasePath;

    /**
     * Initialize the key pieces.
     *
     * @param basePath
     */
    public ComponentClearKey(String basePath) {
        mBasePath = basePath;
    }

    /**
     * Empty constructor for object serialization. 
     */
    protected ComponentClearKey() {
    }

    /**
     * Hash code built from the key pieces.
     *
     * @return the hash code
     */
    public int hashCode() {
        HashCodeBuilder hb = new HashCodeBuilder()
            .append(mBasePath);
        
        return hb.toHashCode();
    }

    /**
     * Two keys are equal if their pieces are equal.
     *
     * @param o The OBJECT
     * @return true if this Key matches the argument
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ComponentClearKey == false) return false;
        if (this == o) return true;
        
        ComponentClearKey that = (ComponentClearKey) o;

        EqualsBuilder eb = new EqualsBuilder()
            .append(this.mBasePath, that.mBasePath);
        
        return eb.isEquals();
    }

    public String toString() {
        // The trailing colon matches how a ComponentKey built from the same base path begins its
        // string form.
        return mBasePath + ':';
    }
}
