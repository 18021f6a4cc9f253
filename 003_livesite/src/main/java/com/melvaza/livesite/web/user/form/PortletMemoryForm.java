package com.melvaza.livesite.web.user.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Form carrying a vpath and whether its tree node is expanded.
 */
public class PortletMemoryForm extends BaseVpathForm
{

   /** Serial version ID */
   private static final long serialVersionUID = 1L;

   /** Flag indicating the tree node has been expanded */
   protected boolean         mExpanded        = false;

   /**
    * Returns whether the tree node is expanded
    * 
    * @return the expanded flag
    */
   public String getExpanded()
   {
      // Exposed as the string "true" or "false" for request binding.
      return Boolean.toString(mExpanded);
   }

   /**
    * Sets whether the tree node is expanded
    * 
    * @param value
    *           the expanded flag value
    */
   public void setExpanded(String value)
   {
      // Only "true", in any case, gives true. Null, "yes" and "1" all give false.
      this.mExpanded = Boolean.valueOf(value);
   }

   /**
    * Returns whether the tree node is expanded
    * 
    * @return the expanded flag
    */
   public boolean isVPathExpanded()
   {
      return mExpanded;
   }

   /*
    * @see com.melvaza.livesite.common.web.form.BaseVpathForm#reset(javax.servlet.http.HttpServletRequest)
    */
   @Override
   public void reset(HttpServletRequest request)
   {

      super.reset(request);

      // Cleared on reset, so a request without the parameter reads as collapsed.
      this.mExpanded = false;

   }

   /*
    * @see com.melvaza.livesite.common.web.form.BaseVpathForm#toString()
    */
   @Override
   public String toString()
   {
      return super.toString() + "mExpanded[" + mExpanded + "]\n";
   }

}
