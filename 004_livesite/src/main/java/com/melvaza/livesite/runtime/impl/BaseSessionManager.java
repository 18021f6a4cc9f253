/*
 * Keeps one user session per site inside each HTTP session. They are held in a map stored under a
 * fixed attribute name and keyed by the site's master site id. getSession only looks up an
 * existing entry, reattaching the HTTP session to a user session found without one. createSession
 * always asks the injected factory for a new session and puts it in the map, replacing any entry
 * for that site. Both methods lock on the HTTP session object while they read or create the map.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.SessionManager;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.UserSessionFactory;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseSessionManager implements SessionManager {
    private static final Log LOGGER = LogFactory.getLog(BaseSessionManager.class);

    private UserSessionFactory mSessionFactory;

    public void setSessionFactory(UserSessionFactory pSessionFactory){
        mSessionFactory = pSessionFactory;
    }

    public UserSessionFactory getSessionFactory(){
        return mSessionFactory;
    }

    /**
     * Get a UserSession object if one exists. If the HttpSession exists, but there is no
     * UserSession object for the site, then no UserSession object will be created.
     *
     * @param pRequest The current HttpServletRequest
     * @param pSite The current EndUserSite
     * @return the UserSession for the site, or null
     * @see HttpServletRequest#getSession()
     * @see com.melvaza.livesite.model.EndUserSite
     */
    public UserSession getSession(HttpServletRequest pRequest, EndUserSite pSite){
        UserSession sess = null;

        // pRequest.getSession() creates an HTTP session when none exists, so a lookup can start an
        // HTTP session even though it never creates a user session.
        HttpSession httpSession = pRequest.getSession();
        if(httpSession != null){
            // Locking on the session object makes requests that share this object take turns, so a
            // map one of them installs is not overwritten by a second new map.
            synchronized(httpSession){
                Map userSessionMap =
                        (Map)httpSession.getAttribute("runtime.SessionManager#userSessions");

                if(userSessionMap == null){
                    userSessionMap = new HashMap();
                    httpSession.setAttribute("runtime.SessionManager#userSessions",userSessionMap);
                }

                // Sites sharing a master site id share one user session entry.
                String key = pSite.getMasterSiteId();

                sess = (UserSession)userSessionMap.get(key);
                // if the HttpSession returned a serialized UserSession, update the httpSession.
                if (null != sess && null == sess.getHttpSession()){
                    if (LOGGER.isDebugEnabled()){
                        LOGGER.debug("getSession: restored serialized UserSession, updating httpSession property.");
                    }
                    ((BaseUserSession)sess).setHttpSession(httpSession);
                }
            }
        }

        return sess;
    }

    public UserSession createSession(HttpServletRequest pRequest, EndUserSite pSite){
        UserSession session = null;

        // create the httpSession
        HttpSession httpSession = pRequest.getSession(true);

        synchronized(httpSession){
            Map userSessionMap =
                    (Map)httpSession.getAttribute("runtime.SessionManager#userSessions");

            if(userSessionMap == null){
                userSessionMap = new HashMap();
                httpSession.setAttribute("runtime.SessionManager#userSessions",userSessionMap);
            }

            String key = pSite.getMasterSiteId();

            // A user session already stored for this site is replaced, not reused, so its state is
            // dropped from the map.
            session = getSessionFactory().getInstance(pRequest,pSite);
            userSessionMap.put(key,session);
        }

        return session;
    }

    public Map getSessions(HttpServletRequest pRequest){
        // Returns null when no user session map has been stored yet, and the no-argument
        // getSession() may create an HTTP session as a side effect.
        return (Map)pRequest.getSession().getAttribute("runtime.SessionManager#userSessions");
    }
}
