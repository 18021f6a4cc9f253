package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.runtime.Click;

import java.io.Serializable;

/**
 * 
 * Base implementation of a Click object, which represents a click by a user. A click may be from an external site
 * referring to a LiveSite site, or a click within the LiveSite site. Therefore, a Click has an attribute denoting
 * the type of URL. See UserClickStream 
 *
 */
public class BaseClick implements Click, Serializable {
   
   private static final long serialVersionUID = 1L;

   protected final String mUrl;
   
   protected final int mType;
   
      
   public BaseClick(String pUrl, int pType) {
      // Checked only when assertions are enabled. Otherwise any int is accepted, and both
      // is-methods then return false.
      assert (pType == TYPE_EXTERNAL_REFERER) || (pType == TYPE_INTERNAL) 
         : "Type must match one of the constants, but it is: " + pType;
      
      mUrl = pUrl;     
      mType = pType;
   }


   public String getUrl() {
      return mUrl;
   }

   public int getUrlType() {
      return mType;
   }


   public boolean isExternalReferer() {
      return mType == TYPE_EXTERNAL_REFERER;
   }


   public boolean isInternalUrl() {
      return mType == TYPE_INTERNAL;
   }
 
   
   /**
    * Prints as the bare URL, with no type.
    */
   @Override
   public String toString() {
      return mUrl;
   }
   
}
