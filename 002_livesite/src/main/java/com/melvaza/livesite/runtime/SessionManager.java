package com.melvaza.livesite.runtime;

import com.melvaza.livesite.model.EndUserSite;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 *  Simple Interface for a class that will manage the user
 *  sessions for a given live site instance.
 *    
 **/
public interface SessionManager {   

    /** attribute key for the map of user sessions bound to the application context */
    public static final String USER_SESSION_MAP = "runtime.SessionManager#userSessions";

    /** key used when binding a SessionManager to an application context */
    public static final String APP_CONTEXT_ID   = "runtime.SessionManager";
    

    /**
     * Gets an existing <code>UserSession</code> for the user.
     * 
     * @param request <code>HttpServletRequest</code>
     * @param site live site the session belongs to
     * 
     * @return <code>UserSession</code> -- this may be <code>null</code>
     *
     */
    public UserSession getSession( HttpServletRequest request, EndUserSite site );
    
    /**
     * Creates a new <code>UserSession</code> for the user.
     * 
     * @param request <code>HttpServletRequest</code>
     * @param site live site the session belongs to
     * 
     * @return <code>UserSession</code>
     *
     */
    public UserSession createSession( HttpServletRequest request, EndUserSite site );
    
    /**
     * Gets the factory to be used to create new sessions.
     */
    public UserSessionFactory getSessionFactory();


    /**
     * Gets the user sessions for the request, keyed by site name.
     */
    public Map getSessions(HttpServletRequest request);
}
