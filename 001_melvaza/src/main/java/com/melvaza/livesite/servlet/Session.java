package com.melvaza.livesite.servlet;

import com.melvaza.livesite.business.update.UpdateTask;
import com.melvaza.livesite.model.Preferences;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * User session information held in the application
 * server.
 *
 */
public final class Session implements HttpSessionBindingListener {

   private Preferences mPreferences = null;

   /**
    * Both update fields are transient, so a serialized session restores with no last update and
    * the viewed flag false.
    */
   private transient UpdateTask mLastUpdate = null;

   private transient boolean mLastUpdateViewed = false;

   /**
    * Get the preferences object.
    *
    */
   public Preferences getPreferences() {
      return mPreferences;
   }

   /**
    * Set the preferences object.
    *
    */
   public void setPreferences(Preferences preferences) {
      this.mPreferences = preferences;
   }

   /**
    * Get the last update task performed.
    *
    */
   public UpdateTask getLastUpdate() {
      // Hands out the task's snapshot rather than the stored task, and null when no update has
      // been set.
      return ((mLastUpdate != null) ? mLastUpdate.getSnapshot() : null);
   }

   /**
    * Set the last update task performed.
    *
    */
   public void setLastUpdate(UpdateTask update) {
      this.mLastUpdate = update;
   }

   /**
    * Return a boolean indicating that the last update
    * has been viewed.
    *
    */
   public boolean isLastUpdateViewed() {
      return mLastUpdateViewed;
   }

   /**
    * Set a boolean indicating that the last
    * update has been viewed.
    *
    */
   public void setLastUpdateViewed(boolean viewed) {
      this.mLastUpdateViewed = viewed;
   }

   /**
    * Notification that we are bound to the session.
    *
    */
   public void valueBound(HttpSessionBindingEvent event) {}

   /**
    * Notification that we are unbound from the session.
    *
    */
   public void valueUnbound(HttpSessionBindingEvent event) {
      // VM resource clean up
      Runtime rt = Runtime.getRuntime();
      // Runs each time this object is removed from an HTTP session, including when the session
      // ends, so every unbind triggers finalization and a collection request.
      rt.runFinalization();
      rt.gc();
   }

   /**
    * Returns a string representation of the object. Usefull
    * for logging/debugging.
    *
    */
   @Override
   public String toString() {
      StringBuffer buff = new StringBuffer();
      // Only the preferences are listed; the update fields never appear in this output.
      buff.append(super.toString() + "]\n\n");
      buff.append("mPreferences[" + mPreferences + "]\n");
      return buff.toString();
   }
}
