/*
 * Gives each new HTTP session an empty HashMap under the "runtime.SessionManager#userSessions"
 * attribute, so code reading that attribute finds a map from the start; a destroyed session needs
 * no work here.
 */
package com.melvaza.livesite.runtime;

import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener
{
   public SessionListener()
   {
   }

   /*
   * (non-Javadoc)
   *
   * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
   */
   public void sessionCreated(HttpSessionEvent pEvent)
   {

      HttpSession session = pEvent.getSession();
      // A new map for each session, so no two sessions share one.
      HashMap sessions = new HashMap();
      session.setAttribute("runtime.SessionManager#userSessions",
         sessions);

   }

   /*
   * (non-Javadoc)
   *
   * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
   */
   public void sessionDestroyed(HttpSessionEvent pEvent)
   {
      //Nothing to do on session destruction.
   }

}
