package com.melvaza.livesite.runtime.security;

/**
 * An instance of a user authentication key.
 */
public interface AuthenticationKey
{
  /**
   * Gets the user name.
   * @return the user name
   */
  public String getUserLogin();

  /**
   * Gets key text associated to this key instance.
   * @return the key text
   */
  public String getKeyText();
}
