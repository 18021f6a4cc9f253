/*
 * Keeps a segment's waves in an ordered list, where the last entry is the current wave and the
 * latest active entry is found by scanning backward. setCurrentWave appends a new wave and names
 * it by position. Before appending, it drops a trailing wave that was never activated and copies
 * the registration date forward.
 */
package com.melvaza.livesite.optimost.model;

import java.util.ArrayList;
import java.util.List;

public class Segment extends AbstractOptimostModel
{
   private static final long serialVersionUID = 1L;
   private String mName;
   private long mTemplateId;
   protected String mRuleSegmentId;
   protected String mPreviewShell;
   /**
    * Never null, because setWaves swaps null for an empty list. Order matters: the last entry is
    * treated as the current wave.
    */
   private List<Wave> mWaves = new ArrayList<Wave>();

   
   public String getName() {
      return mName;
   }
   public void setName(String name){
      this.mName = name;
   }
   
   public long getTemplateId() {
      return mTemplateId;
   }
   
   public void setTemplateId(long templateId) {
      mTemplateId = templateId;
   }
   
   public String getRuleSegmentId(){
      return mRuleSegmentId;
   }
   
   public void setRuleSegmentId(String liveSiteSegmentId) {
      mRuleSegmentId = liveSiteSegmentId;
   }
   
   public String getPreviewShell(){
      return mPreviewShell;
   }
   
   public void setPreviewShell(String previewShell) {
       mPreviewShell = previewShell;
   }

   public List<Wave> getWaves() {
      return mWaves;
   }

   /**
    * Keeps the given list reference itself, so later changes to it through either side are shared.
    */
   public void setWaves(List<Wave> waves) {
      if (waves != null) {
         mWaves = waves;
      } else {
         mWaves = new ArrayList<Wave>();
      }
   }

   public boolean hasActiveWave() {
      for (Wave wave : mWaves) {
         if (wave.isActive()) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Scans from the end so the most recently added active wave wins. For example, [A active, B
    * active, C not activated] returns B. Returns null when the list is empty or nothing is active.
    */
   public Wave getActiveWave() {
      Wave active = null;
      int count = getWaves().size();
      if (count > 0) {
         for (int i = (count - 1); i >= 0; i--) {
            Wave w = getWaves().get(i);
            if (w.isActive()) {
               active = w;
               break;
            }
         }
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("getActiveWave: " + (active == null ? "did not find an active wave" : "found an active wave: " + active.toString() + ",") + " for rule this id: " + getRuleSegmentId());
         }
         return active;
      } else {
          if (mLogger.isDebugEnabled()) {
             mLogger.debug("getCurrentWave: no waves found for this: " + this);
          }
          return active;
      }
   }

   /**
    * Takes the last entry whether or not it is active, or null when there are no waves.
    */
   public Wave getCurrentWave() {
      Wave current = null;
      int waveCount = mWaves.size();
      if (waveCount > 0) {
         current = mWaves.get(waveCount - 1);
      }
      return current;
   }

   /**
    * On an empty list the wave becomes "Wave 1". Otherwise it inherits the current wave's
    * registration date, so the date set on the first wave carries through. For example, [Wave 1
    * activated] gets the new wave appended as "Wave 2".
    */
   public void setCurrentWave(Wave wave) {
      int waveCount = mWaves.size();
      if (waveCount == 0) {
         wave.setName("Wave 1");
         mWaves.add(wave);
      } else {
         Wave current = getCurrentWave();
         wave.setRegistrationDate(current.getRegistrationDate());
         if (current.getActivationDate() == null) {
            if (mLogger.isDebugEnabled()) {
               mLogger.debug("setCurrentWave: replaced current un-activated wave: " + current + " with new wave: " + wave);
            }
            // Removes the last element, because the current wave was never activated.
            mWaves.remove(waveCount - 1);
         }
         wave.setName("Wave " + (++waveCount));
         mWaves.add(wave);
      }
   }
}
