/*
 * Implements the profile service by delegation: profile creation goes to the injected factory,
 * while lookups, searches and saves go to the injected DAO. Both collaborators arrive through
 * setters and must be set before the service methods run, because those methods call them without
 * a null check. revokeSiteAccess chains the pieces: it loads profiles via findBySite, removes the
 * site from each one in memory, then persists the whole list in one DAO call. init only logs.
 */
package com.melvaza.livesite.p13n.impl;

import com.melvaza.livesite.model.content.Site;
import com.melvaza.livesite.p13n.UserProfileFactory;
import com.melvaza.livesite.p13n.UserProfileService;
import com.melvaza.livesite.p13n.dao.UserProfileDAO;
import com.melvaza.livesite.p13n.model.UserProfile;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseUserProfileService implements UserProfileService
{
    // ------------------------------ FIELDS ------------------------------

    protected final Log mLogger = LogFactory.getLog(BaseUserProfileService.class);

    /**
     * Source of all lookups and saves; set by setUserProfileDAO before use.
     */
    private UserProfileDAO mUserProfileDAO;
    /**
     * Builds new profiles and reports the profile class; set by setUserProfileFactory before use.
     */
    private UserProfileFactory mUserProfileFactory;

    // --------------------- GETTER / SETTER METHODS ---------------------

    public Class getUserProfileClass()
    {
        // Answered by the factory, so this throws NullPointerException if no factory has been set.
        return mUserProfileFactory.getUserProfileClass();
    }

    public UserProfileDAO getUserProfileDAO()
    {
        return mUserProfileDAO;
    }

    public void setUserProfileDAO(UserProfileDAO pUserProfileDAO)
    {
        mUserProfileDAO = pUserProfileDAO;
    }

    public UserProfileFactory getUserProfileFactory()
    {
        return mUserProfileFactory;
    }

    public void setUserProfileFactory(UserProfileFactory pUserProfileFactory)
    {
        mUserProfileFactory = pUserProfileFactory;
    }

    // ------------------------ INTERFACE METHODS ------------------------

    // --------------------- Interface UserProfileService ---------------------

    public void init()
    {
        // nothing to do...yet
        if (mLogger.isInfoEnabled())
        {
            mLogger.info("init: successfully initialized UserProfileService.");
        }
    }

    public UserProfile create(HttpServletRequest pRequest)
    {
        return getUserProfileFactory().getInstance(pRequest);
    }

    public UserProfile findById(String pUserId)
    {
        // The DAO result is cast, so an object of another type would fail here with
        // ClassCastException.
        return (UserProfile) getUserProfileDAO().findById(pUserId);
    }

    public UserProfile findByLogin(String pLogin)
    {
        return getUserProfileDAO().findByLogin(pLogin);
    }

    public UserProfile findByLogin(String pLogin, String pPassword)
    {
        return getUserProfileDAO().findByLogin(pLogin, pPassword);
    }

    public void save(UserProfile pUserProfile)
    {
        getUserProfileDAO().makePersistent(pUserProfile);
    }

    public List findBySearchArguments(List searchArguments)
    {
        return getUserProfileDAO().findBySearchArguments(searchArguments);
    }

    public List findBySite(String siteId)
    {
        return getUserProfileDAO().findBySite(siteId);
    }

    public void revokeSiteAccess(String siteId)
    {
        // Reuses the public finder, so the DAO decides which profiles count as having access to
        // the site.
        List users = findBySite(siteId);
        int count = users.size();

        //since all we need to do is remove the site and resave, we create this dummy, uninitialized instance
        Site site = new Site();
        site.setId(siteId);
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("revokeSiteAccess: found " + count + " users with access to site: " + siteId);
        }
        Iterator i = users.iterator();
        UserProfile user;
        while (i.hasNext())
        {
            user = (UserProfile) i.next();
            // List.remove drops only the first equal entry, so a site listed twice in one profile
            // would keep one copy.
            user.getSites().remove(site);
        }
        // count was taken before the loop; with no matching users the DAO is not called at all.
        if (count > 0)
        {
            // The whole list is passed in one call, including profiles whose site list did not
            // change.
            getUserProfileDAO().makePersistent(users);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("revokeSiteAccess: revoked access for " + count + " users for site: " + siteId);
            }
        }
    }

}
