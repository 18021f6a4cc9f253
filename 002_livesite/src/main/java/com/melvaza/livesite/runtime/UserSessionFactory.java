package com.melvaza.livesite.runtime;

import com.melvaza.livesite.model.EndUserSite;

import javax.servlet.http.HttpServletRequest;

/**
 * Simple callback interface for use by a session manager to create instances
 * of live site UserSessions.
 */
public interface UserSessionFactory {
    
    /**
     * Creates a new instance of a UserSession
     * 
     * @param request - current request context used to initialize session
     * @param site - live site instance assigned to the session
     * @return new user session instance
     */
    public UserSession getInstance( HttpServletRequest request, EndUserSite site );
}
