/*
 * Holds a page component's name, component id and parent subject as plain bean properties, each
 * stored exactly as set, with a string form built through ToStringBuilder.
 */
package com.melvaza.livesite.optimost.model;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A page component taking part in the experiment of a subject.
 */
public class Module extends AbstractOptimostModel
{
   private static final long serialVersionUID = 1L;

   protected String mName;

   protected String mComponentId;

   /** Reference to the parent subject */
   protected Subject mSubject;

   public String getName() {
      return mName;
   }

   public void setName(String name) {
      mName = name;
   }

   public String getComponentId() {
      return mComponentId;
   }

   public void setComponentId(String componentId) {
      mComponentId = componentId;
   }

   public Subject getSubject() {
      return mSubject;
   }

   public void setSubject(Subject subject) {
      mSubject = subject;
   }

   /**
    * Builds on the superclass's string form and appends only name and componentId; mSubject is not
    * appended here, so the parent subject is not printed by this method.
    */
   @Override
   public String toString() {
      return new ToStringBuilder(this)
         .appendSuper(super.toString())
         .append("name", mName)
         .append("componentId", mComponentId)
         .toString();
   }
}
