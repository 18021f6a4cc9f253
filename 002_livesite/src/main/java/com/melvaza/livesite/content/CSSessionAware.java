/*
 * Lets an object supply a session id string, which getContentClient accepts but does not read.
 */
package com.melvaza.livesite.content;

public interface CSSessionAware
{
  public String getCSSessionId();
}
