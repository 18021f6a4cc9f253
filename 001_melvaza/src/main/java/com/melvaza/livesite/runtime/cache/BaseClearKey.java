package com.melvaza.livesite.runtime.cache;

import java.io.Serializable;
import java.util.List;

/**
 * A simple container for the values that produce the key needed to clear appropriate contents from the cache.
 */
public class BaseClearKey extends BaseKey implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new <code>BaseClearKey</code> instance.
   *
   * @param keyAttrValues the list of components that makeup the key
   */
  public BaseClearKey(List<String> keyAttrValues)
  {
    super(keyAttrValues);
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    // The trailing ':' makes JCS treat the key as a prefix, so removing ["s","p"] as "s:p:" clears
    // every entry whose key starts with "s:p:".
    return super.toString() + ':';
  }

}
