/*
 * Declares the user profile service that login code looks up in the application context under
 * APP_CONTEXT_ID, then calls findByLogin with a password to authenticate and save after a
 * successful login.
 */
package com.melvaza.livesite.p13n;

import com.melvaza.livesite.p13n.model.UserProfile;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface UserProfileService
{
   public final static String APP_CONTEXT_ID = "p13n.UserProfileService";

   public UserProfile create(HttpServletRequest request);

   public UserProfile findById(String id);

   public UserProfile findByLogin(String login);

   /**
    * LoginUtils treats a null result as invalid credentials.
    */
   public UserProfile findByLogin(String login, String password);

   public List findBySearchArguments(List searchArguments);

   public List findBySite(String siteName);

   public void revokeSiteAccess(String siteName);

   public void save(UserProfile profile);

   public Class getUserProfileClass();
}
