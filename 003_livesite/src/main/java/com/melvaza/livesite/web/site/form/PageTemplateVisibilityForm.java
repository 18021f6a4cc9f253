package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseSingleIDForm;

import javax.servlet.http.HttpServletRequest;

/**
 * This Form is used by the Page Template Visibility page.
 *
 */
public class PageTemplateVisibilityForm extends BaseSingleIDForm {

   private static final long serialVersionUID = 1L;

   /**
    * Defaults are empty strings, not null, and reset restores the same values.
    */
   private String mVisibility = "";
   private String mVpath      = "";

   /** @return the visibility */
   public String getVisibility() {
      return mVisibility;
   }

   /** @param visibility the visibility to set */
   public void setVisibility(String visibility) {
      mVisibility = visibility;
   }

   /** @return the vpath */
   public String getVpath() {
      return mVpath;
   }

   /** @param vpath the vpath to set */
   public void setVpath(String vpath) {
      mVpath = vpath;
   }
   
   public void reset( HttpServletRequest request ) {
      // The base reset runs first, then this form's own fields are cleared.
      super.reset(request);
      mVisibility = "";
      mVpath    = "";
   }

   /**
    * @return String representation of form
    */
   public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append( super.toString() );
      buff.append( "mVisibility [" + mVisibility + "]\n" );
      buff.append( "mVpath [" + mVpath + "]\n" );
      return buff.toString();
   }
}
