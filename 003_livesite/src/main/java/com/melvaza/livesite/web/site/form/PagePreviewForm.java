package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.form.BaseDynamicForm;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This Form is used for capturing params from Page Preview
 * and ensuring that none of them are left set. Initialization from
 * URL occurs via setForm(Map) with the following params filtered out:
 * - vpath
 * - lsMethod
 * - pageTemplateVPath
 * - isEdit
 * - done_page
 * - isTemplate
 * - full_redirect
 * - visibility
 * - closeWindow
 * - vpathChecksum
 * - submitWorkflow
 * - ID
 *
 */
public class PagePreviewForm extends BaseDynamicForm {


  private static final long serialVersionUID = 1L;

   /**
    * Keys stripped in setForm before the map reaches the base form; adding a name here keeps that
    * request parameter from being set on the form.
    */
   private static final String[] FILTER_KEYS = { "vpath", 
                                                 "lsMethod", 
                                                 "pageTemplateVPath", 
                                                 "isEdit", 
                                                 "done_page",
                                                 "isTemplate", 
                                                 "full_redirect", 
                                                 "visibility", 
                                                 "closeWindow", 
                                                 "vpathChecksum", 
                                                 "submitWorkflow", 
                                                 "ID" };

   private String mLsMethod             = "";
   /**
    * Defaults to "0" rather than empty; reset restores the same value, so keep both in step.
    */
   private String mComponentID          = "0";
   private String mPageTemplateVPath    = "";

   /** @return the lsMethod */
   public String getLsMethod() {
      return mLsMethod;
   }

   /** @param lsMethod the lsMethod to set */
   public void setLsMethod(String lsMethod) {
      mLsMethod = lsMethod;
   }

   /** @return the componentID */
   public String getComponentID() {
      return mComponentID;
   }

   /** @param componentID the componentID to set */
   public void setComponentID(String componentID) {
      mComponentID = componentID;
   }

   /** @return the pageTemplateVPath */
   public String getPageTemplateVPath() {
      return mPageTemplateVPath;
   }

   /** @param pageTemplateVPath the pageTemplateVPath to set */
   public void setPageTemplateVPath(String pageTemplateVPath) {
      mPageTemplateVPath = pageTemplateVPath;
   }

   /**
    * Initialize form using supplied Map. All parameters listed
    * above will be removed from the params.
    */
   public void setForm(Map form) {
      // Removal happens on hash, not on form, and super.setForm only ever receives the filtered
      // hash.
      Hashtable hash = new Hashtable(form);
      
      // Remove specified keys from map.
      for (int cnt = 0; cnt < FILTER_KEYS.length; cnt++) {
         // A key that is not present is simply skipped, so every entry is tried for every request.
         hash.remove(FILTER_KEYS[cnt]);
      }
      
      super.setForm( hash );
   }
   
   /**
    * Restores the three fields to their declared defaults after the base reset.
    */
   public void reset( HttpServletRequest request ) {
      super.reset(request);
      mLsMethod             = "";
      mComponentID          = "0";
      mPageTemplateVPath    = "";
   }

   /**
    * @return String representation of form
    */
   public String toString() {
      // Field values follow the base form's text.
      StringBuffer buff = new StringBuffer();
      buff.append( super.toString() );
      buff.append( "mLsMethod {" + mLsMethod + "}\n" );
      buff.append( "mComponentID {" + mComponentID + "}\n" );
      buff.append( "mPageTemplateVPath {" + mPageTemplateVPath + "}\n" );
      return buff.toString();
   }
}
