/*
 * Answers the request URL type for runtime requests by reading it from the URL parser held by the
 * shared request context.
 */
package com.melvaza.livesite.runtime.helper;

import com.melvaza.livesite.runtime.RequestUrlType;
import com.melvaza.livesite.runtime.UrlHelper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;

public class RuntimeUrlHelper extends BaseHelper implements UrlHelper
{
   public RuntimeUrlHelper( BaseRequestContext requestContext )
   {
      super( requestContext );
   }

   // Maps the URL parser's type index to the matching RequestUrlType
   @Override
   public RequestUrlType getRequestUrlType()
   {
      // The context must be a RuntimeRequestContext with a URL parser set; a type outside the
      // enum's ordinal range throws ArrayIndexOutOfBoundsException.
      return RequestUrlType.values()[((RuntimeRequestContext)mRequestContext).getUrlParser().getType()];
   }
}
