/*
 * Holds a RequestContext given after construction through setRequestContext, and offers getters
 * that always return true and false.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.RequestContextWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseRequestContextWrapper implements RequestContextWrapper
{
   protected final Log mLogger = LogFactory.getLog(getClass());
   
   /**
    * Null until setRequestContext is called.
    */
   protected RequestContext mRequest = null;

   public BaseRequestContextWrapper()
   {
   }

   public void setRequestContext(RequestContext request)
   {
      mRequest = request;
   }
   
   public boolean getTrue() { return true; }
   
   public boolean getFalse() { return false; }
 
}
