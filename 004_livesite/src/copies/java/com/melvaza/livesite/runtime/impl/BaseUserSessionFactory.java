/*
 * Builds a new user session for a request and site. It creates the session from the site's master
 * site id, marks it new, and attaches the request's HTTP session and a user profile made by the
 * injected profile service.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.p13n.UserProfileService;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.UserSessionFactory;

import javax.servlet.http.HttpServletRequest;

public class BaseUserSessionFactory implements UserSessionFactory {

    private UserProfileService mUserProfileService;
    
    @Override
    public UserSession getInstance(HttpServletRequest pRequest, EndUserSite pSite) {
        // The cast fails with a ClassCastException unless create returns a BaseUserSession.
        BaseUserSession userSession = (BaseUserSession)BaseUserSession.create(pSite.getMasterSiteId(), pRequest);
        userSession.setIsNew(true);
        userSession.setHttpSession(pRequest.getSession());
        // The profile service must be set before getInstance runs, or this line throws a
        // NullPointerException.
        userSession.setUserProfile(getUserProfileService().create(pRequest));
        return userSession;
    }
    
    public UserProfileService getUserProfileService() {
        return mUserProfileService;
    }
    
    public void setUserProfileService(UserProfileService pUserProfileService) {
        mUserProfileService = pUserProfileService;
    }

}
