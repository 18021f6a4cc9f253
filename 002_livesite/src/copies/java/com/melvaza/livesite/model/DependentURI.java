/*
 * Describes a URI that something depends on, tagged with a kind from TYPE and a dependency
 * category string. The constructor is private, so instances come only from the static factories,
 * and each factory fixes both the kind and the category for its URI. Equality and hashing use all
 * three fields, so equal instances collapse into one entry in hash-based collections.
 */
package com.melvaza.livesite.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public final class DependentURI implements Serializable
{
  /**
   * Category strings; every factory below picks one of these three.
   */
  public static final String SITEPUB_DEPENDENCY         = "Sitepub.Deployable";
  
  public static final String NONDEPLOYABLE_DEPENDENCY   = "Sitepub.Nondeployable";
  
  public static final String SITEMAP_DEPENDENCY         = "Sitepub.Sitemap";
  
  private static final long serialVersionUID = 1L;

  /**
   * Each kind has at least one factory; RULE has two, which differ only in category.
   */
  public enum TYPE
  {
    PAGE,
    COMPONENT,
    TEMPLATE,
    DCR, 
    ACTION,
    CONDITION,
    RULE,
    SITEMAP_PAGE_LINK,
    SITEMAP_EXTERNAL,
    FILE,
    CONFIGURATION_FILE,
    EXTERNAL
  }
  
  private TYPE      mType;
  private String    mURI;
  
  private String    mDependencyType = SITEPUB_DEPENDENCY;
  
  private DependentURI(final String  pURI, final TYPE pType, final String pDependencyType)
  {
    mURI = pURI;
    mType = pType;
    mDependencyType = pDependencyType;
  }
  
  public String getURI()
  {
    return mURI;
  }
  
  /**
   * Enum constants are singletons, so identity comparison is exact; every factory sets a non-null
   * kind, so isType(null) returns false.
   */
  public boolean isType(final TYPE pType)
  {
    return (mType == pType);
  }
  
  public String  getDependencyType()
  {
    return mDependencyType;
  }
  
  /**
   * Built from the same three fields that equals compares, which keeps the hash codes of equal
   * instances equal.
   */
  public int hashCode()
  {
    return new HashCodeBuilder()
      .append(mURI)
      .append(mType)
      .append(mDependencyType)
      .toHashCode();
  }
  
  public boolean equals(final Object o)
  {
    if (o == null)
    {
      return false;
    }
    // The class is final, so this check rejects only objects that are not DependentURI.
    if (o.getClass() != this.getClass())
    {
      return false;
    }
    if (o == this)
    {
      return true;
    }
      
    final DependentURI that = (DependentURI)o;
    // EqualsBuilder compares each pair null-safely, so two instances with null URIs but the same
    // kind and category are equal.
    return new EqualsBuilder()
      .append(mURI, that.mURI) 
      .append(mType, that.mType)
      .append(mDependencyType, that.mDependencyType)
      .isEquals();
  }
  
  public String toString()
  {
    return new ToStringBuilder(this)
    .append("mURI", mURI)
    .append("mType", mType)
    .append("mDependencyType", mDependencyType)
    .toString();
  }
  
  public static DependentURI createPageURI(final String pPageURI)
  {
    return new DependentURI(pPageURI, TYPE.PAGE, SITEPUB_DEPENDENCY);
  }
  
  /**
   * Templates and components get the nondeployable category, unlike pages.
   */
  public static DependentURI createTemplateURI(final String pTemplateURI)
  {
    return new DependentURI(pTemplateURI, TYPE.TEMPLATE, NONDEPLOYABLE_DEPENDENCY);
  }
  
  public static DependentURI createComponentURI(final String pComponentURI)
  {
    return new DependentURI(pComponentURI, TYPE.COMPONENT, NONDEPLOYABLE_DEPENDENCY);
  }
  public static DependentURI createActionURI(final String pActionURI)
  {
    return new DependentURI(pActionURI, TYPE.ACTION, SITEPUB_DEPENDENCY);
  }
  public static DependentURI createConditionURI(final String pConditionURI)
  {
    return new DependentURI(pConditionURI, TYPE.CONDITION, SITEPUB_DEPENDENCY);
  }
  
  public static DependentURI createRuleURI(final String pRuleURI)
  {
    return new DependentURI(pRuleURI, TYPE.RULE,SITEPUB_DEPENDENCY);
  }
  
  /**
   * Shares the RULE kind with createRuleURI, but equals also compares category, so a rule URI and
   * a disabled segment URI with the same path are not equal.
   */
  public static DependentURI createDisabledSegmentURI(final String pSegmentURI)
  {
    return new DependentURI(pSegmentURI, TYPE.RULE,NONDEPLOYABLE_DEPENDENCY);
  }
  
  /**
   * Both sitemap factories use the sitemap category rather than a deployable one.
   */
  public static DependentURI createSiteMapPageLinkURI(final String pURI)
  {
    return new DependentURI(pURI, TYPE.SITEMAP_PAGE_LINK, SITEMAP_DEPENDENCY);
  }
  
  public static DependentURI createSiteMapExternalURI(final String pURI)
  {
    return new DependentURI(pURI, TYPE.SITEMAP_EXTERNAL, SITEMAP_DEPENDENCY);
  }
  
  public static DependentURI createDCRURI(final String pURI)
  {
    return new DependentURI(pURI, TYPE.DCR, SITEPUB_DEPENDENCY);
  }

  public static DependentURI createFileURI(final String pURI)
  {
    return new DependentURI(pURI, TYPE.FILE, SITEPUB_DEPENDENCY);
  }
  
  public static DependentURI createConfigurationFileURI(final String pURI)
  {
    return new DependentURI(pURI, TYPE.CONFIGURATION_FILE, SITEPUB_DEPENDENCY);
  }
  
  public static DependentURI createExternalURI(final String pURI)
  {
    return new DependentURI(pURI, TYPE.EXTERNAL, NONDEPLOYABLE_DEPENDENCY);
  }
  
}
