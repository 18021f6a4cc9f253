package com.melvaza.livesite.runtime.security;

/**
 * A factory to instantiate an {@link com.melvaza.livesite.runtime.security.AuthenticationKey}
 * from a given source object.
 */
public interface AuthenticationKeyFactory
{
  /**
   * Gets an instance of AuthenticationKey based on
   * a given parameter. The parameter might be case
   * sensitive. i.e. you might need to specify the
   * object of a specific subclass.
   *
   * @param source the parameter to tell how to instantiate the AuthenticationKey.
   * @return an instance of of {@link com.melvaza.livesite.runtime.security.AuthenticationKey}
   */
  public AuthenticationKey getInstance(Object source);
}
