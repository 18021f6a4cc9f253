/*
 * Extends the shared id, display-name and resource-key item with a map from string keys to
 * operating system entries, read and replaced through the browser interface's accessors.
 */
package com.melvaza.livesite.common.web.useragent;

import java.util.HashMap;
import java.util.Map;

/**
 * Base user agent browser holding its operating system patterns.
 */
public class BaseUserAgentBrowser extends BaseUserAgentItem implements UserAgentBrowser
  {
  private static final long serialVersionUID = 1L;
  
  /**
   * Starts as an empty HashMap, and setOsPatterns swaps the whole reference.
   */
  protected Map<String, UserAgentOs> mOsPatterns = new HashMap<String, UserAgentOs>();

  /* (non-Javadoc)
   * @see com.melvaza.livesite.common.web.useragent.UserAgentBrowser#getOsPatterns()
   */
  @Override
  public Map<String, UserAgentOs> getOsPatterns()
    {
    return mOsPatterns;
    }
  
  @Override
  public void setOsPatterns(Map<String, UserAgentOs> osPatterns)
    {
    mOsPatterns = osPatterns;
    }
  }
