/*
 * Hands out user profile objects by fetching a configured bean id from the Spring context and
 * marking each one transient with the default segment set. The bean is expected to be a prototype;
 * a singleton is still returned but logged as an error, since every caller would then share and
 * modify one instance. testUP is a diagnostic that tracks profiles per HTTP session id in a static
 * map shared by all factory instances, logging when one profile object appears under two session
 * ids or a session receives a different object than before; the shown code only adds entries to
 * that map.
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
 * Creates user profiles from a prototype bean in the Spring application
 * context.
 */
public class SpringUserProfileFactory implements UserProfileFactory,
        ApplicationContextAware {

    /**
     * A Map that stores the user profile instances.
     */
    private static Map mUPMap = new HashMap();

    private final static Log LOGGER = LogFactory
            .getLog(SpringUserProfileFactory.class);
    /**
     * Must be set, along with the context, before getInstance or getUserProfileClass is called.
     */
    private String mUserProfileBeanId;
    private ApplicationContext mApplicationContext;

    /**
     * Initialize the User Profile Factory.
     */
    public void init() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("init: successfully initialized UserProfileFactory.");
        }
    }

    /**
     * The request is not used; each call asks the context for the bean, so a prototype bean gives
     * every caller a new object.
     */
    public UserProfile getInstance(HttpServletRequest pRequest) {
        UserProfile up = (UserProfile) mApplicationContext
                .getBean(mUserProfileBeanId);
        // Only logs; the singleton instance is still modified and returned below.
        if (mApplicationContext.isSingleton(mUserProfileBeanId)) {
            LOGGER
                    .error(mUserProfileBeanId
                            + " is set to singleton should be prototype");
        }
        up.setTransient(true);
        up.setSegments(SegmentUtils.getDefaultSegmentSet());
        return up;
    }

    protected void testUP(HttpServletRequest request, UserProfile profile) {
        String session = request.getSession().getId();

        // New session id: compares every stored profile by reference. Example: session A holds
        // profile P and session B passes P, so "UP collision [B][A]" is logged and P is then
        // stored under B as well.
        if (!mUPMap.containsKey(session)) {
            // check if up profile already exists
            Iterator iter = mUPMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                UserProfile up = (UserProfile) mUPMap.get(key);
                if (profile == up) {
                    LOGGER.error("UP collision [" + session + "][" + key + "]");
                    LOGGER.error("UP collision [" + profile + "][" + up + "]");
                }
            }

            mUPMap.put(session, profile);
        } else {
            // Known session: the stored profile must be the same object, not merely equal.
            UserProfile up = (UserProfile) mUPMap.get(session);
            if (up != profile) {
                LOGGER.error("Session instance mismatch [" + profile + "]["
                        + up + "]");
            }
        }
    }

    /**
     * Fetches a bean only to read its class, which for a prototype creates a throwaway instance.
     */
    public Class getUserProfileClass() {
        return getApplicationContext().getBean(getUserProfileBeanId())
                .getClass();
    }

    /**
     * @return Returns the userProfileId.
     */
    public String getUserProfileBeanId() {
        return mUserProfileBeanId;
    }

    /**
     * @param pUserProfileBeanId
     *            The userProfileId to set.
     */
    public void setUserProfileBeanId(String pUserProfileBeanId) {
        this.mUserProfileBeanId = pUserProfileBeanId;
    }

    /**
     * @return Returns the applicationContext.
     */
    public ApplicationContext getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * @param pApplicationContext
     *            The applicationContext to set.
     */
    public void setApplicationContext(ApplicationContext pApplicationContext) {
        this.mApplicationContext = pApplicationContext;
    }
}
