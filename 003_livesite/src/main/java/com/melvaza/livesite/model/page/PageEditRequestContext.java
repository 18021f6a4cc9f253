package com.melvaza.livesite.model.page;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.util.VPathHelper;

import org.apache.commons.lang.StringUtils;

/**
 * PageEditRequestContext is a PreviewRequestContext in edit mode, used to render pages/components
 * while they are being edited.
 *
 */
public class PageEditRequestContext extends PreviewRequestContext
{

   /**
    * Creates an edit mode context for the given site.
    */
   public PageEditRequestContext(EndUserSite site)
   {
      // Only the site and mode are set. EDIT mode sets this apart from a plain preview context.
      mSite = site;
      mMode = RequestContext.ContextMode.EDIT;
   }

   /**
    * @return the site's URL prefix, always ending with a slash
    */
   public String getUrlPrefix()
   {
      String path = VPathHelper.getInstance().getURLPrefix( mSite );
      // Makes the prefix always end with "/", so "/site" becomes "/site/" and a value that already
      // ends in "/" is left as it is.
      if (!StringUtils.endsWith(path, "/"))
      {
         path = path + "/";
      }

      return path;
   }

}
