/*
 * Base for helpers that need the current request context, which is held in a final field set at
 * construction.
 */
package com.melvaza.livesite.runtime.helper;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

public class BaseHelper
{

   protected final BaseRequestContext mRequestContext;

   public BaseHelper(BaseRequestContext pRequestContext)
   {
      mRequestContext = pRequestContext;
   }

}
