/*
 * Cache key for a rendered component built from its base path, version, skin, checksum, site,
 * segment, locale and an optional parameter checksum. hashCode, equals and toString follow the
 * same rule: locale counts only while JCSCacheService.isIgnoreLocale() is false, read on each
 * call, and the parameter checksum counts only when set, which keeps equal keys hashing alike.
 */
package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.runtime.cache.impl.JCSCacheService;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Component Key wraps a set of key components so we can cache components using variable number of parameters
 */
public class ComponentKey extends Key implements Serializable{

    private static final long serialVersionUID = 1L;

    protected String mBasePath;
    protected String mBaseVersion;
    protected String mSkinName;
    protected String mChecksum;
    protected String mSiteId;
    protected String mSegment;
    protected String mLocale;
    protected String mParamsChecksum;

    /**
     * This form leaves the parameter checksum null, so hashCode and toString skip it for this
     * key, and equals matches it only to keys that also have no parameter checksum.
     */
    public ComponentKey(
        String pBasePath, String pBaseVersion, String pSkinName, String pChecksum,
	String pLocale, String pSegment, String pSiteId
    ) {
        mBasePath = pBasePath;
        mBaseVersion = pBaseVersion;
        mSkinName = pSkinName;
        mChecksum = pChecksum;
        mLocale = pLocale;
        mSegment = pSegment;
        mSiteId = pSiteId;
    }

    public ComponentKey(
    		String pBasePath, String pBaseVersion, String pSkinName, String pChecksum,
    		String pLocale, String pSegment, String pSiteId, String pParamsChecksum
    ){
    	this(pBasePath, pBaseVersion, pSkinName, pChecksum, pLocale, pSegment, pSiteId);
    	mParamsChecksum = pParamsChecksum;
    }
    
    /**
     * Leaves every field null, for subclasses that fill the protected fields themselves.
     */
    protected ComponentKey() {
    }

    /**
     * HashCodeBuilder accepts null fields, so partly filled keys still hash without throwing.
     */
    public int hashCode() {
        HashCodeBuilder hb = 
            new HashCodeBuilder()
                .append(mBasePath)
                .append(mBaseVersion)
                .append(mSkinName)
                .append(mChecksum)
                .append(mSiteId)
                .append(mSegment);
        if (!JCSCacheService.isIgnoreLocale()){
            hb.append(mLocale);
        }
        if (null != mParamsChecksum){
        	hb.append(mParamsChecksum);
        }
		return hb.toHashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof ComponentKey) {
            if (this == o) {
                return true;
            }

            ComponentKey that = (ComponentKey)o;
            EqualsBuilder eb = 
                new EqualsBuilder()
                    .append(this.mBasePath, that.mBasePath)
                    .append(this.mBaseVersion, that.mBaseVersion)
                    .append(this.mSkinName, that.mSkinName)
                    .append(this.mChecksum, that.mChecksum)
                    .append(this.mSiteId, that.mSiteId)
                    .append(this.mSegment, that.mSegment);
            if (!JCSCacheService.isIgnoreLocale()){
                eb.append(this.mLocale, that.mLocale);
            }
            // The parameter checksum is compared when either side has one: null against abc is
            // unequal, null against null is skipped, so a seven-argument key equals an
            // eight-argument key only if that one was given null.
            if (null != mParamsChecksum || null != that.mParamsChecksum){
            	eb.append(this.mParamsChecksum, that.mParamsChecksum);
            }
            return eb.isEquals();
        } else {
            return false;
        }
    }

    /**
     * Fields join with colons in hash order: path /c, version 1, skin s, checksum k, site w,
     * segment g and locale en give /c:1:s:k:w:g:en, with :p appended for parameter checksum p.
     * Null fields print as null.
     */
    public String toString() {
        StringBuilder sb = 
            new StringBuilder()
                .append(mBasePath)
                .append(':')
                .append(mBaseVersion)
                .append(':')
                .append(mSkinName)
                .append(':')
                .append(mChecksum)
                .append(':')
                .append(mSiteId)
                .append(':')
                .append(mSegment);
        if (!JCSCacheService.isIgnoreLocale()){
            sb.append(':')
              .append(mLocale);
        }
        if (null != mParamsChecksum){
            sb.append(':')
              .append(mParamsChecksum);
        }
        return sb.toString();
    }
    
}
