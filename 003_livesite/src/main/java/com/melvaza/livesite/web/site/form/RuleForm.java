package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.ui.EditMode;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for Rule_Edit and Rule_Create forms.
 *
 */
public class RuleForm extends BaseForm {



   private String mVpath                   = "";
   private String mResourceRoot            = "";
   /**
    * The edit mode is held as the name string of EditMode.EDIT, not the enum itself; reset
    * restores this same default.
    */
   private String mEditMode                = EditMode.EDIT.getName();
   /**
    * Null until reset runs; reset always puts a new Rule here, so getRule returns null only before
    * the first reset.
    */
   private Rule   mRule;
   private boolean mCanEnableSegment       = true;

   /** @return the vpath */
   public String getVpath() {
      return mVpath;
   }

   /** @param vpath the vpath to set */
   public void setVpath( String vpath ) {
      mVpath = vpath;
   }

   /** @return the resourceRoot */
   public String getResourceRoot() {
      return mResourceRoot;
   }

   /** @param resourceRoot the resourceRoot to set */
   public void setResourceRoot( String resourceRoot ) {
      mResourceRoot = resourceRoot;
   }
   
   /** @return the rule */
   public Rule getRule() {
      return mRule;
   }

   /** @param rule the rule to set */
   public void setRule( Rule rule ) {
      mRule = rule;
   }

   /** @return the editMode */
   public String getEditMode() {
      return mEditMode;
   }

   /** @param editMode the editMode to set */
   public void setEditMode( String editMode ) {
      mEditMode = editMode;
   }

   /**
    * @return Returns the canEnableSegment.
    */
   public boolean isCanEnableSegment() {
      return mCanEnableSegment;
   }

   /**
    * @param canEnableSegment The canEnableSegment to set.
    */
   public void setCanEnableSegment( boolean canEnableSegment ) {
      mCanEnableSegment = canEnableSegment;
   }


   /**
    * Resets the form to a new Rule and default values.
    *
    * @param request request
    */
   public void reset(HttpServletRequest request) {
      // The base reset runs first, then every field returns to its declared default, with a new
      // Rule in place of any earlier one.
      super.reset( request );
      mRule                      = new Rule();  
      mVpath                     = "";
      mResourceRoot              = "";
      mEditMode                  = EditMode.EDIT.getName();
      mCanEnableSegment          = true;
   }
}
