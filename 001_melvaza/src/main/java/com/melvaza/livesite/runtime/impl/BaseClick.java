package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.runtime.Click;

import java.io.Serializable;

/**
 * Implementation of the <code>Click</code> interface
 *
 */

public class BaseClick implements Click, Serializable
{
   private static final long serialVersionUID = 1L;

   protected final String mUrl;
   protected final int    mType;

   /**
    * Constructor
    *
    * @param url  URL being hit
    * @param type what type of click is it (1 = external referer, 2 = internal URL)
    */
   public BaseClick(String url, int type)
   {
      // This is checked only when assertions are enabled. With them off any int is stored, and for
      // values other than 1 or 2 both isExternalReferer and isInternalUrl return false.
      assert (type == URL_TYPE_EXTERNAL_REFERER || type == URL_TYPE_INTERNAL) : "Type must match one of the constants, but it is: " + type;
      mUrl = url;
      mType = type;
   }

   /**
    * @see Click#getUrl()
    */
   @Override
   public String getUrl()
   {
      return mUrl;
   }

   /**
    * @see Click#getUrlType()
    */
   @Override
   public int getUrlType()
   {
      return mType;
   }

   /**
    * @see Click#isExternalReferer()
    */
   @Override
   public boolean isExternalReferer()
   {
      return (mType == URL_TYPE_EXTERNAL_REFERER);
   }

   /**
    * @see Click#isInternalUrl()
    */
   @Override
   public boolean isInternalUrl()
   {
      return (mType == URL_TYPE_INTERNAL);
   }

   /**
    * @see Object#toString()
    */
   @Override
   public String toString()
   {
      return mUrl;
   }

}
