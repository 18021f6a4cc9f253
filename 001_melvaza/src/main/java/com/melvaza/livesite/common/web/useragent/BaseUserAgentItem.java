package com.melvaza.livesite.common.web.useragent;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a single user agent.
 */
public abstract class BaseUserAgentItem implements UserAgentItem
  {
  private static final long serialVersionUID = 1L;
  
  protected final Log mLogger = LogFactory.getLog(this.getClass());
  
  protected String mId;
  protected String mDisplayName;
  protected String mResourceKey;
  
  /**
   * @return the user agent id
   */
  @Override
  public String getId()
    {
    return mId;
    }
  
  /**
   * @param id the user agent id
   */
  public void setId(String id)
    {
    mId = id;
    }
  
  /**
   * @return the user agent display name
   */
  @Override
  public String getDisplayName()
    {
    return mDisplayName;
    }
  
  /**
   * @param displayName the user agent display name
   */
  public void setDisplayName(String displayName)
    {
    mDisplayName = displayName;
    }
  
  /**
   * @return the resource bundle key for this user agent
   */
  @Override
  public String getResourceKey()
    {
    return mResourceKey;
    }
  
  /**
   * Sets the resource key for this user agent
   * 
   * @param resourceKey the resource bundle key for this user agent
   */
  public void setResourceKey(String resourceKey)
    {
    mResourceKey = resourceKey;
    }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o)
    {
    if (o == null)
      {
      return false;
      }
	mLogger.debug(o.getClass().getName());
    if (!o.getClass().equals(this.getClass()))
      {
      return false;
      }
    if (this == o)
      {
      return true;
      }
    BaseUserAgentItem that = (BaseUserAgentItem) o;
    mLogger.debug("that==null[" + (that==null) + "]");
    mLogger.debug("this.mId[" + mId + "]");
    mLogger.debug("that.mId[" + that.mId + "]");
    return new EqualsBuilder()
    .append(mId, that.mId)
    .isEquals();
    }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
    {
    return mId.hashCode();
    }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
    {
    return new ToStringBuilder(this)
	    .append("id", mId)
	    .append("DisplayName", mDisplayName)
	    .append("ResourceKey", mResourceKey)
	    .toString();
    }
  }
