package com.melvaza.livesite.iw.runtime.filter;

import com.melvaza.livesite.p13n.UserProfileService;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.impl.BaseUserSession;
import com.melvaza.livesite.runtime.security.AuthenticationKey;
import com.melvaza.livesite.runtime.security.AuthenticationKeyFactory;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TeamSiteSessionResolver attempts to resolve the session by checking if the
 * request contains an authentication key.
 */
public class TeamSiteSessionResolver {

    /* Log to write to. */
    private static final Log LOGGER =
            LogFactory.getLog(TeamSiteSessionResolver.class);

    /** The authentication key parameter name */
    private String mAuthenticationKeyParameterName;

    /** The authentication key factory */
    private AuthenticationKeyFactory mAuthenticationKeyFactory;

    /** The user profile service */
    private UserProfileService mUserProfileService;

    /**
     * Looks for a non-blank authentication key parameter and, when one is present, hands it to
     * authenticateUser.
     */
    protected UserSession resolveSession(HttpServletRequest pRequest) {

        UserSession result = null;
        
        // first check request for authentication key parameter
        String key = pRequest.getParameter(getAuthenticationKeyParameterName());
        
        // A value made only of whitespace counts as absent. Otherwise the untrimmed value is
        // passed on.
        if ((key != null) && (!"".equals(key.trim()))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("resolveSession: authentication key found in request.");
            }

            // got a key, now try to authenticate user
            authenticateUser(key, result, pRequest);
        }
        
        return result;
    }
    
    /**
     * authenticateUser looks to see if the passed in authentication key is valid.
     * If so, then the user is authenticated and the corresponding user profile
     * is set in the passed in user session.
     *
     * @param pAuthenticationKey the authentication key text
     * @param pSession the user session
     * @param pRequest the inbound request
     * @return the parsed authentication key, or null if none could be obtained
     */
    protected AuthenticationKey authenticateUser(String pAuthenticationKey,
            UserSession pSession, HttpServletRequest pRequest) {

        // Returns the parsed key whenever the factory accepted it, even when the session's profile
        // was then left unchanged. Null means there was no profile to compare against or the key
        // text could not be parsed.
        AuthenticationKey result = null;

        // find user profile to perform authentication
        UserProfile profile = pSession.getUserProfile();

        // Authentication needs an existing session profile to compare logins with. Without one the
        // key is not even parsed.
        if (profile != null) {
            // The factory parses String sources and throws if its cipher was never initialised.
            result = getAuthenticationKeyFactory().getInstance(pAuthenticationKey);

            if (result != null) {
                // if key user login does not match session, 
                // assume authentication necessary
                if (!result.getUserLogin().equals(profile.getUserName())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("authenticateUser: authenticated user: "
                                + result.getUserLogin() + ", does not match existing user: "
                                + profile.getUserName());
                    }

                    // locate profile for this authenticated user
                    UserProfileService ups = getUserProfileService();
                    // Only a login different from the session's user reaches this lookup. A
                    // matching login leaves the session as it is.
                    UserProfile newProfile = ups.findByLogin(result.getUserLogin());

                    // pSession must be a BaseUserSession on both branches below, or the cast
                    // throws ClassCastException.
                    if (newProfile != null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("authenticateUser: located profile:" + profile.getId()
                            		+ ", for authenticated user: " + result.getUserLogin());
                        }

                        ((BaseUserSession) pSession).setUserProfile(newProfile);
                        
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("authenticateUser: no profile exists for authenticated user: "
                                    + result.getUserLogin());
                        }

                        // if the session profile is not transient, create
                        // a new anonymous profile for this user
                        if (!profile.isTransient()) {
                            // A transient session profile is kept for an unknown login. Only a
                            // persistent one is replaced, by a new anonymous profile created from
                            // the request, so the previous user's profile no longer sits in the
                            // session.
                            if (LOGGER.isWarnEnabled()) {
                                LOGGER.warn("authenticateUser: existing user is logged in.  creating new anonymous profile for new user.");
                            }

                            ((BaseUserSession) pSession).setUserProfile(
                                    ups.create(pRequest));
                        }
                    }
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("authenticateUser: authenticated user: "
                                + result.getUserLogin() + ", matches current profile: "
                                + profile.getId());
                    }
                }
            } else {
                // Reached when the factory returns null, for example for text not in the key
                // format or for a decrypted login that does not match.
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("authenticateUser: authentication failed.  missing or invalid authentication key.");
                }
            }
        } else {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("authenticateUser: no UserProfile found, unable to perform authentication.");
            }
        }
            
        return result;
    }

    /**
     * getAuthenticationKeyParameterName returns the name of the parameter used to 
     * obtain the authentication key in the inbound request.
     * 
     * @return the authentication key parameter name
     */
    public String getAuthenticationKeyParameterName() {
        return mAuthenticationKeyParameterName;
    }

    /**
     * setAuthenticationKeyParameterName sets the name of the parameter used to 
     * obtain the authentication key from the inbound request.
     * 
     * @param pAuthenticationKeyParameterName
     */
    public void setAuthenticationKeyParameterName(String pAuthenticationKeyParameterName) {
        mAuthenticationKeyParameterName = pAuthenticationKeyParameterName;
    }

    /**
     * getAuthenticationKeyFactory returns the AuthenticationKeyFactory
     * used by the SessionResolver.
     *
     * @return AuthenticationKeyFactory
     */
    public AuthenticationKeyFactory getAuthenticationKeyFactory() {
        return mAuthenticationKeyFactory;
    }
    
    /**
     * setAuthenticationKeyFactory sets the key factory used by the
     * SessionResolver to create authentication keys.
     *
     * @param pAuthenticationKeyFactory the AuthenticationKeyFactory to set
     */
    public void setAuthenticationKeyFactory(
            AuthenticationKeyFactory pAuthenticationKeyFactory) {
        mAuthenticationKeyFactory = pAuthenticationKeyFactory;
    }

    /**
     * getUserProfileService returns the UserProfileService used by the
     * SessionResolver.
     *
     * @return UserProfileService
     */
    public UserProfileService getUserProfileService() {
        return mUserProfileService;
    }

    /**
     * setUserProfileService sets the user profile service used by the
     * SessionResolver to locate and manage the currently logged in user's
     * profile.
     *
     * @param pUserProfileService the UserProfileService to set
     */
    public void setUserProfileService(UserProfileService pUserProfileService) {
        mUserProfileService = pUserProfileService;
    }
}
