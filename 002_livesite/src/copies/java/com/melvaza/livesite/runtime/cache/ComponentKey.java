package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.runtime.cache.impl.JCSCacheService;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class is used for keying the component cache.
 */
public class ComponentKey extends Key implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mBasePath;
    private String mBaseVersion;
    private String mSkinName;
    private String mChecksum;
    private String mLocale;
    private String mSegment;
    private String mSiteId;

    /**
     * Initialize the key pieces.
     *
     * @param basePath
     * @param baseVersion
     * @param skinName
     * @param checksum
     * @param locale
     * @param segment
     * @param siteId
     */
    public ComponentKey(String basePath, String baseVersion, String skinName, String checksum, String locale, String segment, String siteId) {
        mBasePath = basePath;
        mBaseVersion = baseVersion;
        mSkinName = skinName;
        mChecksum = checksum;
        mLocale = locale;
        mSegment = segment;
        mSiteId = siteId;
    }

    /**
     * Empty constructor for object serialization. 
     */
    protected ComponentKey() {
    }

    /**
     * Hash code built from the key pieces.
     *
     * @return the hash code
     */
    public int hashCode() {
        // Null pieces are accepted; the builders treat two nulls as equal and hash them alike.
        HashCodeBuilder hb = new HashCodeBuilder()
            .append(mBasePath)
            .append(mBaseVersion)
            .append(mSkinName)
            .append(mChecksum)
            .append(mSegment)
            .append(mSiteId);
        // Locale is left out of the hash when JCSCacheService reports locales as ignored. equals
        // must apply the same switch, or keys equal without locale would hash differently.
        if (!JCSCacheService.isIgnoreLocale()) {
            hb.append(mLocale);            
        }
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
        if (o instanceof ComponentKey == false) return false;
        if (this == o) return true;
        
        ComponentKey that = (ComponentKey) o;

        EqualsBuilder eb = new EqualsBuilder()
            .append(this.mBasePath, that.mBasePath)
            .append(this.mBaseVersion, that.mBaseVersion)
            .append(this.mSkinName, that.mSkinName)
            .append(this.mChecksum, that.mChecksum)
            .append(this.mSegment, that.mSegment)
            .append(this.mSiteId, that.mSiteId);
        // Kept in step with hashCode: both either include the locale or skip it.
        if (!JCSCacheService.isIgnoreLocale()) {
            eb.append(this.mLocale, that.mLocale);
        }
        return eb.isEquals();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mBasePath).append(':')
        .append(mBaseVersion).append(':')
        .append(mSkinName).append(':')
        .append(mChecksum).append(':')
        .append(mSegment).append(':')
        .append(mSiteId);
        // Locale goes last, after the site id, and only when locales are not ignored.
        if (!JCSCacheService.isIgnoreLocale()) {
            sb.append(':').append(mLocale);            
        }
        return sb.toString();
    }
}
