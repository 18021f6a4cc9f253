package com.melvaza.livesite.runtime;

import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.Model;
import com.melvaza.livesite.p13n.model.UserProfile;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

/**
 * This interface defines the contract for a user session, allowing variables
 * to be stored for a given individual.  It is recommended that variables
 * are only stored if the user has been recognized, since the web server can
 * create a new session for any request, whether or not it will be used at
 * a later time.
 * 
 * These session variables can be accessed from the page context functions.
 * 
 */
public interface UserSession extends Model,XmlEmittable {

      /**
       * Removes an attribute from the session.
       * 
       * @param aName
       */
      public void        removeAttribute(String aName);
    
      /**
       * Gets an attribute by its name.
       * 
       * @param aName name of the variable to return
       * 
       * @return <code>Object</code> the attribute for the given name, or <code>null</code> if no value is stored for that name
       *
       */
      public Object      getAttribute(String aName);
    
      /**
       * Sets an attribute for the user session
       * 
       * @param aName name of the variable to set
       * @param aVal attribute value for the given name
       */
      public void        setAttribute(String aName, Object aVal);
    
      /**
       * Gets a list of string names, one for each attribute stored for
       * this user session.
       * 
       * @return string-list of attribute names
       */
      public List        getAttributeNames();
      /**
       * Gets the userprofile for this user session.
       * 
       * @return userprofile for the user
       */
      public UserProfile getUserProfile();

      /**
       * Gets the http session for this user session
       *
       * @return <code>HttpSession</code> object
       */
      public HttpSession getHttpSession();

    
      /**
       * Indicates whether or not this user has logged in.  This can be used to
       * determine whether or not security rules should be observed for the user.
       * The application is responsible for setting whether or not the user is
       * logged in by using the {@link #setLoggedIn(boolean)} function.
       * 
       * @return true if the user has logged in
       */
      public boolean isLoggedIn();

      /**
       * Indicates whether an authentication has been attempted and failed.
       * @return true if last authentication attempt ran into errors and false otherwise. 
       */
      public boolean isAuthFailed();

      /**
       * Return the authentication failed count
       * @return 0 if no failed authentication. 
       * authenticated failed count otherwise.
       */       
      public int getAuthFailedCount();

      /**
       * Sets whether or not the user has logged in.
       * 
       * @param isLoggedIn
       */
      public void setLoggedIn(boolean isLoggedIn);
    
      /**
       * Indicates whether or not the user has been recognized.  The
       * application is responsible for setting this to true once it recognizes
       * a user.
       * 
       * @return boolean
       *
       */
      public boolean isRecognized();
      /**
       * Sets whether or not the user has been recognized.
       * 
       * @param recognized <code>true</code> if the user has been recognized, else <code>false</code>
       * 
       */
      public void setRecognized(boolean recognized);
    
      /**
       * Indicates whether or not the user has loaded any pages
       * in the current session.  The purpose is to distiguish bots which
       * request resources without first seeing a page.
       * 
       * @return <code>boolean</code> <code>true</code> if the user has not yet seen a page, else <code>false</code>
       *
       */
      public boolean isNew();
    
      /**
       * Gets the click stream object for this user session.
       * 
       * @return <code>UserClickStream</code>
       *
       */
      public UserClickStream getClickStream();

      /**
       * Gets the user agent object for this user session.
       * 
       * @return <code>UserAgent</code>
       *
       */
      public UserAgent getUserAgent();

      /**
      * Gets the ClientTime object for the user session.
      * 
      * @return <code>ClientTime</code>
      *
      */
     public ClientTime getClientTime();
    
      /**
       * @return the referer (r) for this session.
       */
      public String getReferer();
   
      /**
       * This sets the local each time a new request is made. This should be called by the
       * web layer object.
       * 
       * @param locale
       */
      public void setLocale(Locale locale);
   
      /**
       * @return the locale (l) for this session.
       */
      public Locale getLocale();
   
      /**
       * Gets the flag that says whether the user wanted a localized live site when the session was created.
       *
       * @return <code>true</code> if the user wanted a localized live site, otherwise <code>false</code>.
       */
      public boolean isDispatchToLocale();
   
      /**
       * Sets the flag that says whether the user wanted a localized live site when the session was created.
       *
       * @param dispatchToLocale <code>true</code> if the user wanted a localized live site, otherwise <code>false</code>.
       */
      public void setDispatchToLocale(boolean dispatchToLocale);

}
