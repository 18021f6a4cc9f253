/*
 * Holds a subject's page path, interval settings, modules and associated segments, and routes wave
 * reads and writes to the segment matched by rule segment id. Module lookups use null-safe string
 * equality and return the first match in the collection's iteration order. Wave reads return null
 * and log at debug level when the segment or wave is missing. setCurrentWave throws instead, so a
 * segment must be in getSegments before a wave can be set on it.
 */
package com.melvaza.livesite.optimost.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Subject extends AbstractOptimostModel
{
   private static final long serialVersionUID = 1L;

   protected String mName;

   protected String mDescription;

   protected String mPageVpath;
   
   /**
    * Defaults to a HashSet, so iteration order is unspecified and equal modules collapse.
    * setModules may install any collection, including a list.
    */
   protected Collection<Module> mModules = new HashSet<Module>();

   protected long mTrialId;

   protected String mStickinessInterval;

   protected String mActivityTrackingInterval;

   /** Reference to the parent experiment */
   protected Experiment mExperiment;

   /**
    * Segments (LiveSegments) this subject has been associated to
    */
   private Set<Segment> mSegments = new HashSet<Segment>();

   /** 
    * Whether secure/not-secure 
    */
   private boolean mSecure;
      
   
   public String getName() {
      return mName;
   }

   public void setName(String name) {
      mName = name;
   }

   public String getDescription() {
      return mDescription;
   }

   public void setDescription(String description) {
      mDescription = description;
   }

   public String getPageVpath() {
      return mPageVpath;
   }

   public void setPageVpath(String vpath) {
      mPageVpath = vpath;      

   }

      
   public Collection<Module> getModules() {
      return mModules;
   }
   
   public void setModules(Collection<Module> modules) {
      if (modules == null) {
         mModules = new HashSet<Module>();         
      }
      else {
         mModules = modules;
      }
   }
   
   /**
    * The contains check keeps duplicates out even when a caller-supplied List has replaced the
    * default set.
    */
   public void addModule(Module module){
      if(!mModules.contains(module)){
         mModules.add(module);
      }
   }
   
   /** Return the Module with the specified name */
   public Module getModuleByName(String name) {
      // StringUtils.equals treats two nulls as equal, so a null name matches a module whose name
      // is null.
      for (Module m : getModules()) {
         if (StringUtils.equals(m.getName(), name)) { return m; }
      }
      return null;
   }

   /** Return the Module with the specified component id */
   public Module getModuleByComponentId(String componentId) {
      for(Module m : getModules()){
         if (StringUtils.equals(m.getComponentId(), componentId)) {
            return m;
         }
      }
      return null;
   }
   
   /**
    * Removes every module with a matching component id, not just the first. Going through
    * Iterator.remove avoids the ConcurrentModificationException that removing from the collection
    * during the loop would raise.
    */
   public void removeModuleByComponentId(String componentId) {
      for (Iterator<Module> it = getModules().iterator(); it.hasNext();) {
         Module m = it.next();
         if (StringUtils.equals(m.getComponentId(), componentId)) {
            it.remove();
         }
      }
   }
   

   public long getTrialId() {
      return mTrialId;
   }

   public void setTrialId(long trialId) {
      this.mTrialId = trialId;
   }

   public String getStickinessInterval() {
      // Returns an empty string instead of null, unlike the activity tracking interval getter,
      // which passes null through.
      return mStickinessInterval == null ? "" : mStickinessInterval;
   }

   public void setStickinessInterval(String interval) {
      mStickinessInterval = interval;
   }

   public String getActivityTrackingInterval() {
      return mActivityTrackingInterval;
   }

   public void setActivityTrackingInterval(String interval) {
      mActivityTrackingInterval = interval;
   }

   public Experiment getExperiment() {
      return mExperiment;
   }

   public void setExperiment(Experiment experiment) {
      mExperiment = experiment;
   }

   public Set<Segment> getSegments() {
      return mSegments;
   }

   public void setSegments(Set<Segment> segments) {
      if (segments != null) {
         mSegments = segments;
      } else {
         mSegments = new HashSet<Segment>();
      }
   }

   /**
    * Returns the first segment whose rule id equals the argument, or null when none does. The
    * set's iteration order decides which one wins if ids repeat.
    */
   public Segment getSegmentByRuleId(String ruleSegmentId) {
      for (Segment segment : getSegments()) {
         if (segment.getRuleSegmentId().equals(ruleSegmentId)) { return segment; }
      }
      return null;
   }

   /**
    * Returns null in two distinguishable-only-by-log cases: the rule id is unknown, or the segment
    * has no active wave.
    */
   public Wave getActiveWave(String ruleSegmentId) {
      Wave active = null;
      Segment segment = getSegmentByRuleId(ruleSegmentId);
      if (segment != null) {
         active = segment.getActiveWave();
      } else {
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("getCurrentWave: rule segment id: " + ruleSegmentId + " was not found in this subject.");
         }
      }
      return active;
   }

   /**
    * Delegates to Segment.getCurrentWave, which yields the last wave even if it is not active. It
    * logs separately for an unknown segment and for a segment with no waves.
    */
   public Wave getCurrentWave(String ruleSegmentId) {
      Wave current = null;
      Segment segment = getSegmentByRuleId(ruleSegmentId);
      if (segment != null) {
         current = segment.getCurrentWave();
         if (current == null) {
            if (mLogger.isDebugEnabled()) {
               mLogger.debug("getCurrentWave: no waves found for segment: " + segment);
            }
         }
      } else {
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("getCurrentWave: rule segment id: " + ruleSegmentId + " was not found in this subject.");
         }
      }
      return current;
   }

   public void setCurrentWave(String ruleSegmentId, Wave wave) {
      // isNotEmpty rejects both null and empty ids, so either leads to the
      // IllegalArgumentException below.
      if (StringUtils.isNotEmpty(ruleSegmentId)) {
         Segment segment = getSegmentByRuleId(ruleSegmentId);
         if (segment != null) {
            segment.setCurrentWave(wave);
         } else {
            throw new IllegalArgumentException("Rule Segment id: " + ruleSegmentId + " was not found in this subject.  "
                  + "Segment must be added to this subject prior to setting a current wave.");
         }
      } else {
         throw new IllegalArgumentException("Wave does not have a valid segment id: " + wave);
      }
   }

   /**
    * Produces one entry per module, including null component ids. The ids follow the module
    * collection's iteration order.
    */
   public Collection<String> getComponentIds() {
      List<String> ids = new ArrayList<String>(getModules().size());
      for (Module module : getModules()) {
         ids.add(module.getComponentId());
      }
      return ids;
   }

   public boolean getSecure() {
      return mSecure;
   }

   public void setSecure(boolean secure) {
      mSecure = secure;
   }
   
   
   /**
    * Prints the experiment only by its id, or null when none is set. Segments and modules print
    * through their own toString.
    */
   @Override
   public String toString() {
      return new ToStringBuilder(this)
         .appendSuper(super.toString())
         .append("name", mName)
         .append("description", mDescription)
         .append("pageVpath", mPageVpath)
         .append("experimentId", (mExperiment == null ? null : mExperiment.getId()))
         .append("trialId", mTrialId)
         .append("secure", mSecure)
         .append("segments", mSegments)
         .append("modules", mModules)
         .toString();
   }
}
