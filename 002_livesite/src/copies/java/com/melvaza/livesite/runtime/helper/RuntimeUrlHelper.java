/*
 * Reports the kind of the current request URL by mapping the URL parser's integer type onto
 * RequestUrlType by ordinal.
 */
package com.melvaza.livesite.runtime.helper;

import com.melvaza.livesite.runtime.RequestUrlType;
import com.melvaza.livesite.runtime.UrlHelper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;

public class RuntimeUrlHelper extends BaseHelper implements UrlHelper {

   public RuntimeUrlHelper(BaseRequestContext pRequestContext) {
      super(pRequestContext);      
   }

   public RequestUrlType getRequestUrlType() {
      // The parser's int is used as an index into values(), so it must fall within the enum's
      // range, and the context must be a RuntimeRequestContext.
      return RequestUrlType.values()[((RuntimeRequestContext)mRequestContext).getUrlParser().getType()];
   }

}
