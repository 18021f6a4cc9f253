package com.melvaza.livesite.p13n.dao;

import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.p13n.model.UserProfile;

import java.util.List;

/**
 * Data access object for UserProfile.
 */
public interface UserProfileDAO extends DataAccessObject
{
    /**
     * @return the profile whose user name is login, or null
     */
    UserProfile findByLogin(String login);

    /**
     * @return the profile with that user name and password (any password if null), or null
     */
    UserProfile findByLogin(String login, String password);

    /**
     * @return the profiles of the site with that id
     */
    List findBySite(String siteId);
}
