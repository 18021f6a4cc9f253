/*
 * Identifies cached stylesheet content by base path, base version and skin name, which together
 * drive equality, hashing and the colon-joined string form.
 */
package com.melvaza.livesite.runtime.cache;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The key Object to lookup stylesheet content in the cache.
 */
public class StylesheetKey extends Key implements Serializable
{
  private static final long   serialVersionUID      = 1L;

  private String mBasePath;
  private String mBaseVersion;
  private String mSkinName;
  
  /**
   * Creates a new <code>StylesheetKey</code> instance.
   * 
   * @param basePath
   * @param baseVersion
   * @param skinName
   */
  public StylesheetKey (String basePath, String baseVersion, String skinName)
  {
    this.mBasePath = basePath;
    this.mBaseVersion = baseVersion;
    this.mSkinName = skinName;
  }

  /**
   * Leaves all three fields null, so toString gives "null:null:null" and such keys equal one
   * another.
   */
  protected StylesheetKey()
  {
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    return   new HashCodeBuilder()
      .append(this.mBasePath)
      .append(this.mBaseVersion)
      .append(this.mSkinName)
      .toHashCode();
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(Object o)
  {
    if(!(o instanceof StylesheetKey)){
      return false;
    }

    if (this == o)
    {
      return true;
    }

    StylesheetKey that = (StylesheetKey) o;
    return new EqualsBuilder()
      .append(this.mBasePath, that.mBasePath)
      .append(this.mBaseVersion, that.mBaseVersion)
      .append(this.mSkinName, that.mSkinName)
      .isEquals();
  }

  /** {@inheritDoc} */
  public String toString()
  {
    // For "css/site", "4" and "dark" this gives "css/site:4:dark"; JCSCache stores entries under
    // this string.
    return this.mBasePath + ':' + this.mBaseVersion + ':' + this.mSkinName;
  }

}
