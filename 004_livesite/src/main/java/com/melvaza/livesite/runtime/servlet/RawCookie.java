package com.melvaza.livesite.runtime.servlet;

import javax.servlet.http.Cookie;

/**
 * Implementation of a cookie that contains no validation/encoding for the cookie name.
 * The actual cookie name is static.  Only the cookie value is displayed.
 */
public class RawCookie extends Cookie
{

  /**
   * Fake name that will be used as the cookie name.
   */
  private static final String FAKE_NAME = "fake";

  /**
   * The value that is used as the cookie name.
   */
  protected String mName;

  /**
   * Constructor for creating a cookie instance.
   *
   * @param fieldName  field name
   * @param fieldValue field value
   */
  public RawCookie(String fieldName, String fieldValue)
  {
    // Cookie's constructor checks the name, so a fixed placeholder passes that check while the
    // real name is kept unchecked in mName.
    super(FAKE_NAME, fieldValue);

    mName = fieldName;
  }

  /**
   * Overridden to return the value of <code>mName</code> instead of the set name.
   *
   * @return the cookie name
   */
  public String getName()
  {
    // Returns the unchecked name, so whatever was passed in is what callers see.
    return mName;
  }

}
