package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.p13n.UserProfileService;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.UserSessionFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * The <code>BaseUserSessionFactory</code> class provides an implementation of
 * the <code>UserSessionFactory</code> interface that creates instances of
 * <code>BaseUserSession</code> and includes basic initialization of user session
 * attributes.
 * 
 */
public class BaseUserSessionFactory implements UserSessionFactory {
    /*--------------------------------------------------
     | M E M B E R   V A R I A B L E S 
     --------------------------------------------------*/
    private UserProfileService  mUserProfileService;
    
    /*--------------------------------------------------
     | M E T H O D S 
     --------------------------------------------------*/
    public UserSession getInstance(HttpServletRequest pRequest, EndUserSite pSite) {
        // Keyed by the master site id, so every site with the same master shares the attribute
        // prefix and the session id.
        BaseUserSession userSession = (BaseUserSession)BaseUserSession.create(pSite.getMasterSiteId(), pRequest);
        userSession.setIsNew(true);
        userSession.setHttpSession(pRequest.getSession());
        // Replaces the default profile built by create with one from the profile service. The
        // service must be set and must return a non-null profile, or setUserProfile throws
        // IllegalArgumentException.
        userSession.setUserProfile(getUserProfileService().create(pRequest));
        return userSession;
    }
    
    
    /**
     *  Returns the service that is used to access the user profile for the site.
     *
     *  @return Returns the user profile service.
     */
    public UserProfileService getUserProfileService() {
        return mUserProfileService;
    }
    
    
    /**
     *  Sets the service that is used to access the user profile for the site.
     *
     *  @param pUserProfileService The user profile service to set.
     */
    public void setUserProfileService(UserProfileService pUserProfileService) {
        mUserProfileService = pUserProfileService;
    }

}
