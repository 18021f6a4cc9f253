package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.runtime.cache.impl.JCSCacheService;
import com.melvaza.livesite.system.config.ApplicationConfig;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class is used for keying the Livesite page cache.
 */
public class LivesiteKey extends Key implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Group 1 is the folder after 'sites/', and group 2 is the rest without its extension. For
     * 'x/sites/main/home/index.page' that gives site 'main' and page 'home/index'.
     */
    private static final Pattern PATH_REGEX = Pattern.compile("^.*?/?sites/([^/]*)/(.*)\\.(page|site|sitemap)$");

    private String mSite = null;
    private String mPage = null;
    private String mSegment = null;
    /**
     * Locale, skin name and checksum stay empty, not null, until the six-argument constructor sets
     * them.
     */
    private String mLocale = "";
    private String mComponent = null;
    private String mSkinName = "";
    private String mChecksum = "";

    /**
     * Read from global configuration as each key is created. When it is false, site and page are
     * stored lower-cased.
     */
    protected boolean mCaseSensitive =   //NOPMD
        ApplicationConfig.getInstance().getGlobalConfig().isCaseSensitiveUrls(); //NOPMD

    /**
     * Initialize the key pieces.
     *
     * @param site
     */
    private LivesiteKey(String site) {
        // A null site throws here when URLs are not case sensitive.
        mSite = mCaseSensitive ? site : site.toLowerCase();
    }

    /**
     * Create a new Livesite cache key.
     *
     * @param site The site
     * @param page
     */
    public LivesiteKey(String site, String page) {
        this(site);
        setPage(page);
    }

    /**
     * Create a new Livesite cache key using an already existing cache key as a basis.
     *
     * @param k The livesite key
     */
    public LivesiteKey(LivesiteKey k, String component, String segment, String locale, String skinName, String checksum) {
        // Site and page come from the given key and are folded again according to this key's own
        // case setting.
        this(k.mSite, k.mPage);
        mSegment = segment;
        mLocale = locale;
        mComponent = component;
        mSkinName = skinName;
        mChecksum = checksum;
    }

    /**
     * Returns the component.
     *
     * @return The component
     */
    public String getComponent() {
        return mComponent;
    }

    /**
     * Returns the locale.
     *
     * @return The locale
     */
    public String getLocale() {
        return mLocale;
    }

    /**
     * Returns the segment.
     *
     * @return String
     */
    public String getSegment() {
        return mSegment;
    }

    /**
     * Returns the page.
     *
     * @return String
     */
    public String getPage() {
        return mPage;
    }

    /**
     * Sets page alias
     *
     * @param page The page name
     */
    public void setPage(String page) {
        mPage = mCaseSensitive ? page : page.toLowerCase();
    }

    
    /**
     * Returns the site.
     *
     * @return The site
     */
    public String getSite() {
        return mSite;
    }

    /**
     * Returns the skin name.
     *
     * @return The skin name
     */
    public String getSkinName() {
        return mSkinName;
    }

    /**
     * Static utility to compose a cache key from a path.
     *
     * @param path The path
     * @return The calculated cache KEY
     */
    public static LivesiteKey getKeyFromPath(String path) {
        // Backslashes become slashes first, so Windows-style paths match the pattern.
        Matcher m = PATH_REGEX.matcher(path.replace('\\', '/'));
        if (m.matches() && m.groupCount() == 3) {
            String site = m.group(1);
            // default.site and default.sitemap give a site-only key with a null page. match() then
            // compares the site alone.
            if (path.endsWith("default.site") || path.endsWith("default.sitemap")) {
                // site scope object
                return new LivesiteKey(site);
            } else {
                return new LivesiteKey(site, m.group(2));
            }
        } else {
            return null;
        }
    }

    /**
     * Two keys are equal if their pieces are equal.
     *
     * @param o The OBJECT
     * @return true if this Key matches the argument
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LivesiteKey == false) return false;
        if (this == o) return true;
        
        LivesiteKey that = (LivesiteKey) o;

        EqualsBuilder eb = new EqualsBuilder()
            .append(this.mSite, that.mSite)
            .append(this.mPage, that.mPage)
            .append(this.mSegment, that.mSegment);
        
        // Locale is skipped when JCSCacheService ignores it; hashCode applies the same switch, so
        // equal keys hash alike.
        if (!JCSCacheService.isIgnoreLocale()) {
            eb.append(this.mLocale, that.mLocale);
        }
        
        eb.append(this.mComponent, that.mComponent)
          .append(this.mSkinName, that.mSkinName)
          .append(this.mChecksum, that.mChecksum);
        
        return eb.isEquals();
    }
    
    /**
     * Check equals just on site and page regardless of the casing of the strings.
     * @param that the argument
     * @return true if site and page match
     */
    public boolean match(LivesiteKey that) {
        // Only site and page are compared, ignoring case; segment, locale, component, skin and
        // checksum are not looked at.
        if (this == that) return true;
        EqualsBuilder eb = new EqualsBuilder()
            .append(this.mSite.toLowerCase(), that.mSite.toLowerCase());
        // A null page on this key matches any page of the same site. If this key has a page, the
        // other key must have one too, or toLowerCase throws.
        if (mPage != null) {
            eb.append(this.mPage.toLowerCase(), that.mPage.toLowerCase());
        }
        return eb.isEquals();
    }

    /**
     * Hash code built from the key pieces.
     *
     * @return int
     */
    @Override
    public int hashCode() {
        HashCodeBuilder hb = new HashCodeBuilder()
            .append(mSite)
            .append(mPage)
            .append(mSegment);
        
        if (!JCSCacheService.isIgnoreLocale()) {
            hb.append(mLocale);            
        }
        
        hb.append(mComponent)
          .append(mSkinName)
          .append(mChecksum);
        
        return hb.toHashCode();
    }

    /**
     * Return a string representation of this object.
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append(mSite);
        // Nothing after the site is printed unless a page is set, and the checksum is printed only
        // together with a component.
        if (mPage != null && mPage.length() > 0) {
            buff.append(":").append(mPage);
            if (mSegment != null && mSegment.length() > 0) {
                buff.append(":").append(mSegment);
            }
            if (!JCSCacheService.isIgnoreLocale() && mLocale != null && mLocale.length() > 0) {
                buff.append(":").append(mLocale);
            }
            if (mComponent != null && mComponent.length() > 0) {
                buff.append(":").append(mComponent);
                if (mChecksum != null && mChecksum.length() > 0) {
                    buff.append(":").append(mChecksum);
                }
            }
            if (null != mSkinName && mSkinName.length() > 0) {
                buff.append(":").append(mSkinName);
            }
        }
        return buff.toString();
    }
}
