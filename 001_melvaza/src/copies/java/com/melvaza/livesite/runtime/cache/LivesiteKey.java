/*
 * Builds cache keys for site pages and their rendered components, and decides when two keys name
 * the same entry. A key starts from a site and optional page, given directly or parsed from a file
 * path, and the longer constructor copies those two values while adding segment, locale,
 * component, skin and checksum. Equality, hashing and the colon-joined string form all read
 * JCSCacheService's static ignore-locale flag, so locale counts only while that flag is off. Site
 * and page are lowercased unless the global config asks for case-sensitive URLs.
 */
package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.runtime.cache.impl.JCSCacheService;
import com.melvaza.livesite.system.config.ApplicationConfig;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A simple container for the values that produce the key needed to cause JCS to do its awesome work
 */
public class LivesiteKey extends Key implements Serializable
{
  private static final long   serialVersionUID      = 1L;

  /**
   * Matches an optional prefix ending in "sites/", the site name up to the next slash, then the
   * page without its suffix; for "x/sites/shop/news/today.page" group 1 is "shop" and group 2 is
   * "news/today".
   */
  private static final Pattern PATH_REGEX = Pattern.compile("^.*?/?sites/([^/]*)/(.*)\\.(page|site|sitemap)$");

 
  private String mSite         = null;
  private String mPage         = null;
  
  private String mSegment      = null;
  private String mLocale       = "";
  private String mComponent     = null;
  private String mSkinName      = "";
  private String mChecksum      = "";
  /**
   * Field initializers run before any constructor body, so this flag is already set when site and
   * page are normalized below.
   */
  protected boolean mCaseSensitive = ApplicationConfig.getInstance().getGlobalConfig().isCaseSensitiveUrls();

  
  
  private LivesiteKey(String site)
  {
    mSite = mCaseSensitive ? site : site.toLowerCase();
  }

  public LivesiteKey(String site, String page)
  {
    this(site);
    setPage(page);
  }

  
  public LivesiteKey(LivesiteKey k, String component,  String segment,
    String locale, String skinName, String checksum)
  {
    this(k.mSite, k.mPage);
    this.mSegment = segment;
    this.mLocale = locale;
    this.mComponent = component;
    this.mSkinName = skinName;
    this.mChecksum = checksum;
  }

  
  public String getComponent()
  {
    return this.mComponent;
  }
  
  public String getLocale()
  {
    return this.mLocale;
  }
  
  public String getSegment()
  {
    return this.mSegment;
  }
  
  public String getPage()
  {
    return this.mPage;
  }
  public void setPage(String page)
  {
    this.mPage = mCaseSensitive ? page : page.toLowerCase();
  }
  public String getSite()
  {
    return this.mSite;
  }
  
  public String getSkinName()
  {
    return this.mSkinName;
  }

  public static LivesiteKey getKeyFromPath(String path){
    Matcher m = PATH_REGEX.matcher(path.replace('\\', '/'));
    if (m.matches() && m.groupCount() == 3){
      String site = m.group(1);
      // A default site or sitemap file names the whole site, so the page stays null; a path that
      // does not match gives null.
      if (path.endsWith("default.site") || path.endsWith("default.sitemap")){
        return new LivesiteKey(site);
      }

      return new LivesiteKey(site, m.group(2));
    }
    return null;
    
  }

  public boolean equals(Object o)
  {
    if(!(o instanceof LivesiteKey)){
      return false;
    }

    if (this == o) return true;

    LivesiteKey that = (LivesiteKey) o;
    EqualsBuilder eb = new EqualsBuilder()
    .append(this.mSite, that.mSite)
    .append(this.mPage, that.mPage)
    .append(this.mSegment, that.mSegment);
    // Locale is compared only when the flag is off, mirroring hashCode so equal keys keep equal
    // hashes.
    if (!JCSCacheService.isIgnoreLocale())
    {
      eb.append(this.mLocale, that.mLocale);
    }
    eb.append(this.mComponent, that.mComponent)
    .append(this.mSkinName, that.mSkinName)
    .append(this.mChecksum, that.mChecksum);

    return eb.isEquals();    
  }
  
  /**
   * Compares only site and, when this key has a page, page, ignoring case and all other fields; a
   * key with a null page matches any key of the same site.
   */
  public boolean match(LivesiteKey that)
  {
    if (this == that) return true;
    
    EqualsBuilder eb = new EqualsBuilder()
    .append(this.mSite.toLowerCase(), that.mSite.toLowerCase());
    if (this.mPage != null)
    {
      eb.append(this.mPage.toLowerCase(), that.mPage.toLowerCase());
    }
    
    return eb.isEquals();    
    
  }
  
  public int hashCode()
  {
    HashCodeBuilder hb = new HashCodeBuilder()
    .append(this.mSite)
    .append(this.mPage)
    .append(this.mSegment);
    
    if (!JCSCacheService.isIgnoreLocale())
    {
      hb.append(this.mLocale);
      
    }
    
    hb.append(this.mComponent)
    .append(this.mSkinName)
    .append(this.mChecksum);
    
    return   hb.toHashCode();
  }
  
  public String toString()
  {
    StringBuilder buff = new StringBuilder();
    buff.append(mSite);

    // A key without a page renders as the site alone; site "shop", page "news", locale "en",
    // component "menu", checksum "a1", empty segment and skin give "shop:news:en:menu:a1". The
    // checksum appears only after a non-empty component.
    if (mPage != null && mPage.length() > 0)
    {
      buff.append(":").append(mPage);

      if (mSegment != null && mSegment.length() > 0)
      {
        buff.append(":").append(mSegment);
      }

      if (!JCSCacheService.isIgnoreLocale())
      {
        if (mLocale != null && mLocale.length() > 0)
        {
          buff.append(":").append(mLocale);
        }
      }

      if (mComponent != null && mComponent.length() > 0)
      {
        buff.append(":").append(mComponent);
        if (mChecksum != null && mChecksum.length() > 0)
        {
          buff.append(":").append(mChecksum);
        }
      }

      if(null != mSkinName && mSkinName.length() > 0)
      {
          buff.append(":").append(mSkinName);
      }
    }
    return buff.toString();
  }



}
