package com.melvaza.livesite.common.web.useragent;

/**
 * Implementation of the UserAgentOs interface. Return values for each method may be null if the
 * value is unknown.
 */
public class BaseUserAgentOs extends BaseUserAgentItem implements UserAgentOs
{
   /**
    * Serial version UID.
    */
   private static final long serialVersionUID = 1L;
}
