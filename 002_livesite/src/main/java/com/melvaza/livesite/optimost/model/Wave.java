/*
 * Holds a wave's name, description, recipe, owning subject and three dates. Its lifecycle state is
 * derived only from the activation and deactivation dates.
 */
package com.melvaza.livesite.optimost.model;

import java.util.Date;

public class Wave extends AbstractOptimostModel
{
   private static final long serialVersionUID = 1L;

   protected String mName;

   protected String mDescription;

   protected Recipe mRecipe;

   protected Subject mSubject;

   /**
    * Segment.setCurrentWave overwrites this with the previous current wave's registration date
    * when a wave is added after the first.
    */
   protected Date mRegistrationDate;

   protected Date mActivationDate;

   protected Date mDeactivationDate;

   /**
    * True only when neither date is set. A wave with only a deactivation date is neither in design
    * nor active.
    */
   public boolean isInDesign() {
      return mActivationDate == null && mDeactivationDate == null;
   }

   public String getName() {
      return mName;
   }

   public void setName(String name) {
      mName = name;
   }

   public String getDescription() {
      return mDescription;
   }

   public void setDescription(String desc) {
      mDescription = desc;
   }

   public Recipe getRecipe() {
      return mRecipe;
   }

   public void setRecipe(Recipe recipe) {
      mRecipe = recipe;
   }

   /**
    * Activated and not yet deactivated. For example, an activation date with a null deactivation
    * date gives true, while both dates set gives false. Segment.getActiveWave and hasActiveWave
    * depend on this test.
    */
   public boolean isActive() {
      return mActivationDate != null && mDeactivationDate == null;
   }

   public Subject getSubject() {
      return mSubject;
   }

   public void setSubject(Subject subject) {
      this.mSubject = subject;
   }

   public Date getRegistrationDate() {
      return mRegistrationDate;
   }

   public void setRegistrationDate(Date registrationDate) {
      this.mRegistrationDate = registrationDate;
   }

   public Date getActivationDate() {
      return mActivationDate;
   }

   public void setActivationDate(Date date) {
      mActivationDate = date;
   }

   public Date getDeactivationDate() {
      return mDeactivationDate;
   }

   public void setDeactivationDate(Date date) {
      mDeactivationDate = date;
   }
}
