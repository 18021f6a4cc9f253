package com.melvaza.livesite.p13n;

import com.melvaza.livesite.p13n.model.UserProfile;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory for creating UserProfile instances.
 */
public interface UserProfileFactory
{
   /**
    * Initializes the factory.  Implementers will want to initialize all
    * members and resources needed by the getInstance method here.
    */
   void init();

   /**
    * Creates an instance of a UserProfile implementation for the given
    * request.
    *
    * @param request HttpServletRequest at the start of the initialization.
    * @return A UserProfile object.
    */
   UserProfile getInstance(HttpServletRequest request);

   /**
    * Returns the UserProfile implementation class that is created by this
    * factory.
    *
    * @return A class that implements UserProfile.
    */
   Class getUserProfileClass();
}
