package com.melvaza.livesite.runtime.cache;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class is used for keying the stylesheet cache.
 */
public class StylesheetKey extends Key implements Serializable {
    private static final long serialVersionUID = 1L;

    
    /**
     * All three pieces take part in equals and hashCode. Nulls are allowed, and two nulls compare
     * equal.
     */
    private String mBasePath;
    private String mBaseVersion;
    private String mSkinName;

    /**
     * Initialize the key pieces.
     *
     * @param basePath
     * @param baseVersion
     * @param skinName
     */
    public StylesheetKey(String basePath, String baseVersion, String skinName) {
        mBasePath = basePath;
        mBaseVersion = baseVersion;
        mSkinName = skinName;
    }

    /**
     * Protected empty constructor for serialization.
     */
    protected StylesheetKey() {
    }
    
    /**
     * Hash code built from the key pieces.
     *
     * @return the hash code
     */
    public int hashCode() {
        return new HashCodeBuilder()
            .append(mBasePath)
            .append(mBaseVersion)
            .append(mSkinName).toHashCode();
    }

    /**
     * Two keys are equal if their pieces are equal.
     *
     * @param o The OBJECT
     * @return true if this Key matches the argument
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof StylesheetKey == false) return false;
        if (this == o) return true;
        
        StylesheetKey that = (StylesheetKey) o;

        EqualsBuilder eb = new EqualsBuilder()
            .append(this.mBasePath, that.mBasePath)
            .append(this.mBaseVersion, that.mBaseVersion)
            .append(this.mSkinName, that.mSkinName);
        return eb.isEquals();
    }

    public String toString() {
        // Null pieces print as 'null'. Equality uses the fields themselves, not this string.
        return mBasePath + ':' + mBaseVersion + ':' + mSkinName;
    }

}
