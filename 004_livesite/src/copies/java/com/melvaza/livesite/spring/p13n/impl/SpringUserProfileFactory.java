/*
 * Hands out user profiles as beans looked up by id from the Spring application context, marking
 * each as transient with the default segment set before returning it. The context comes in through
 * setApplicationContext and the bean id through setUserProfileBeanId, and both must be set before
 * getInstance or getUserProfileClass is called. The bean is expected to be prototype-scoped so
 * each call yields a new object; a singleton is still returned but logged as an error. A static
 * map lets testUP check that each session id keeps one profile and that no profile object is
 * shared between sessions.
 */
package com.melvaza.livesite.spring.p13n.impl;

import com.melvaza.livesite.model.rule.SegmentUtils;
import com.melvaza.livesite.p13n.UserProfileFactory;
import com.melvaza.livesite.p13n.model.UserProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * <P>
 * Spring-based implementation of the UserProfileFactory. 
 */
public class SpringUserProfileFactory 
    implements UserProfileFactory, ApplicationContextAware
{    
    
    /**
     * Maps a session id to the first profile testUP recorded for it; being static, every factory
     * instance reads and writes this same map.
     */
    private static Map mUPMap = new HashMap();
    private static final Log LOGGER = LogFactory
    .getLog(SpringUserProfileFactory.class);
    
    // Properties set by container
    private String mUserProfileBeanId;
    private ApplicationContext mApplicationContext;

    public void init()
    {
        if ( LOGGER.isInfoEnabled() )
        {
            LOGGER.info("init: successfully initialized UserProfileFactory.");            
        }
    }
    
    public UserProfile getInstance( HttpServletRequest pRequest )
    {
        // Each call goes back to the context; with prototype scope that creates a fresh profile,
        // so the setters below touch only this caller's object.
        UserProfile up = (UserProfile) mApplicationContext.getBean(mUserProfileBeanId);
        
        // A singleton bean would be one object shared by every caller, so the transient flag and
        // segments set below would be applied to the same profile for all users.
        if ( mApplicationContext.isSingleton(mUserProfileBeanId) ) {
            LOGGER.error(mUserProfileBeanId + " is set to singleton should be prototype");
        }

        up.setTransient(true);
        up.setSegments( SegmentUtils.getDefaultSegmentSet() );
                
        return up;
    }
 
    protected void testUP(HttpServletRequest request,UserProfile up) {
        String session = request.getSession().getId();
        // A session not yet seen is compared by identity against every stored profile; finding the
        // same object under another session id logs a collision, and the profile is then recorded
        // for this session.
        if ( ! SpringUserProfileFactory.mUPMap.containsKey(session)) {
            Iterator iter = mUPMap.keySet().iterator();
            while (iter.hasNext()) {
                String key =(String)iter.next();
                UserProfile test = (UserProfile) mUPMap.get(key);
            
                if ( up == test) {
                    LOGGER.error("UP collision [" + session + "][" + key + "]");
                    LOGGER.error("UP collision [" + up + "][" + test + "]");
                }
            }
            mUPMap.put(session,up); 
        }
        else {
            // session exists
            if ( mUPMap.containsKey(session)) {
                UserProfile test = (UserProfile) mUPMap.get(session);
                // This is an identity check, so an equal but distinct profile object still counts
                // as a mismatch.
                if ( test != up) {
                    LOGGER.error("Session instance mismatch [" + up + "][" + test + "]");
                }
            }
        }     
    }

    public Class getUserProfileClass()
    {
        // Asks the context for the bean only to read its class, so with prototype scope this
        // builds a throwaway instance on every call.
        return getApplicationContext().getBean(getUserProfileBeanId()).getClass();
    }

    //---------------------------------------------------------------------------------------
    // Property getters and setters
    //---------------------------------------------------------------------------------------
    
    public String getUserProfileBeanId()
    {
        return mUserProfileBeanId;
    }

    public void setUserProfileBeanId(String pUserProfileBeanId)
    {
        this.mUserProfileBeanId = pUserProfileBeanId;
    }
    
    public ApplicationContext getApplicationContext()
    {
        return mApplicationContext;
    }

    public void setApplicationContext(ApplicationContext pApplicationContext)
    {
        this.mApplicationContext = pApplicationContext;
    }
}
