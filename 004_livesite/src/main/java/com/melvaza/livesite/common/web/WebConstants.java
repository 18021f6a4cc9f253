package com.melvaza.livesite.common.web;

/**
 * Centralized location for common webapp constants.
 */
public final class WebConstants
{
   /**
    * Key of the default site used for preview.
    */
   public static final String PREVIEW_DEFAULT_SITE = "preview.default.site";

   protected WebConstants()
   {
      super();
   }

}
