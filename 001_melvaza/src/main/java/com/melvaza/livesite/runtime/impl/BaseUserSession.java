/*
 * Holds one user's per-site state on top of a servlet HttpSession: authentication and login flags,
 * site id, profile, click stream, client time, locale and user agent. Named attributes live in the
 * HttpSession under a prefix made of the site id plus ':', so several sites can share one HTTP
 * session without name clashes, and getAttributeNames strips that prefix off again. create wires a
 * new instance to the request's session and sets its id, user agent, an empty BaseUserClickStream
 * and a profile. toElement emits the state as XML.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.AbstractModel;
import com.melvaza.livesite.model.rule.SegmentUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.ClientTime;
import com.melvaza.livesite.runtime.UserClickStream;
import com.melvaza.livesite.runtime.UserSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Implementation of the <code>UserSession</code> interface
 */
public class BaseUserSession extends AbstractModel implements UserSession
{
   private static final long serialVersionUID = 1L;

   protected static final Log LOGGER = LogFactory.getLog( BaseUserSession.class );

   /**
    * Must be set before any attribute method runs, since a null prefix makes concat throw; create
    * sets it to the site id plus ':'.
    */
   private String               mAttributePrefix;
   private boolean              mAuthFailed;
   /**
    * Starts at 0; the setter accepts any value without checks.
    */
   private int                  mAuthFailedCount = 0;
   /**
    * Transient, so after deserialization it is null until setHttpSession runs again, and the
    * attribute and user-agent methods then throw NullPointerException.
    */
   private transient HttpSession        mHttpSession;
   private UserClickStream      mUserClickStream;
   private boolean              mIsNew = false;
   private boolean              mLoggedIn = false;
   private boolean              mRecognized = false;
   private String               mSiteId;
   private UserProfile          mUserProfile;
   private ClientTime           mClientTime;
   protected Locale mLocale;
   /**
    * Defaults to false until setDispatchToLocale is called.
    */
   protected boolean mDispatchToLocale = false;

   /**
    * @see UserSession#getAttribute(String)
    */
   @Override
   public Object getAttribute(String pKey)
   {
      // Example: with site "s1", the key "cart" is read from the HTTP session attribute "s1:cart".
      return getHttpSession().getAttribute( getAttributePrefix().concat( pKey ) );
   }

   /**
    * @see UserSession#getAttributeNames()
    */
   @Override
   public List getAttributeNames()
   {
      List attributeNames = new ArrayList();
      String prefix = getAttributePrefix();
      int length = prefix.length();
      // The result is a raw List built fresh on each call; later session changes do not affect it.
      Enumeration i = getHttpSession().getAttributeNames();
      while (i.hasMoreElements())
      {
         String current = (String)i.nextElement();
         // Only this site's names are kept, with the prefix removed, e.g. "s1:cart" becomes "cart"
         // while "s2:cart" is skipped.
         if ( current.startsWith( prefix ) )
         {
            attributeNames.add( current.substring( length ) );
         }
      }
      return attributeNames;
   }

   /**
    * Returns the prefix which is used for session attributes for this site user session
    * @return the attribute prefix
    */
   protected String getAttributePrefix()
   {
      return mAttributePrefix;
   }

   /**
    * @see UserSession#getAuthFailedCount()
    */
   @Override
   public int getAuthFailedCount()
   {
      return mAuthFailedCount;
   }

   /**
    * @see UserSession#getHttpSession()
    */
   @Override
   public HttpSession getHttpSession()
   {
      return mHttpSession;
   }

   /**
    * @return the site id
    */
   public String getSiteId()
   {
      return mSiteId;
   }

   /**
    * @see UserSession#getUserProfile()
    */
   @Override
   public UserProfile getUserProfile()
   {
      return mUserProfile;
   }

   /**
    * @see UserSession#isAuthFailed()
    */
   @Override
   public boolean isAuthFailed()
   {
      return mAuthFailed;
   }

   /**
    * @see UserSession#isLoggedIn()
    */
   @Override
   public boolean isLoggedIn()
   {
      return mLoggedIn;
   }

   /**
    * @see UserSession#isNew()
    */
   @Override
   public boolean isNew()
   {
      return mIsNew;
   }

   /**
    * @see UserSession#isRecognized()
    */
   @Override
   public boolean isRecognized()
   {
      return mRecognized;
   }

   /**
    * @see UserSession#removeAttribute(String)
    */
   @Override
   public void removeAttribute(String pKey)
   {
      getHttpSession().removeAttribute( getAttributePrefix().concat( pKey ) );
   }

   /**
    * @see UserSession#setAttribute(String, Object)
    */
   @Override
   public void setAttribute(String pKey, Object pValue)
   {
      // Writes go through the same prefix as getAttribute, so values set here read back under the
      // bare key.
      getHttpSession().setAttribute( getAttributePrefix().concat( pKey ), pValue );
   }

   /**
    * @param pAttributePrefix the attribute prefix, see {@link UserSession#getAttribute(String)}
    */
   protected void setAttributePrefix(String pAttributePrefix)
   {
      mAttributePrefix = pAttributePrefix;
   }

   /**
    * @param b whether authentication failed
    */
   public void setAuthFailed(boolean b)
   {
      // Independent of mAuthFailedCount; neither setter updates the other.
      mAuthFailed = b;
   }

   /**
    * @param count the number of failed authentications
    */
   public void setAuthFailedCount(int count)
   {
      mAuthFailedCount = count;
   }

   /**
    * @param pHttpSession the underlying HTTP session
    */
   public void setHttpSession(HttpSession pHttpSession)
   {
      mHttpSession = pHttpSession;
   }

   /**
    * @param pIsNew whether the session is new
    */
   public void setIsNew(boolean pIsNew)
   {
      mIsNew = pIsNew;
   }

   /**
    * @see UserSession#setLoggedIn(boolean)
    */
   @Override
   public void setLoggedIn(boolean pLoggedIn)
   {
      mLoggedIn = pLoggedIn;
   }

   @Override
   public void setRecognized(boolean pRecognized)
   {
      mRecognized = pRecognized;
   }

   /**
    * @param pSiteId the site id
    */
   protected void setSiteId(String pSiteId)
   {
      mSiteId = pSiteId;
   }

   /**
    * @param pUserProfile the user profile; must be non-null
    */
   public void setUserProfile(UserProfile pUserProfile)
   {
      // A null profile is rejected, so once set the profile stays non-null; before the first call
      // it is null.
      if ( pUserProfile == null )
      {
         throw new IllegalArgumentException("Invalid UserProfile object passed to method; profiles must be non-null!");
      }
      else
      {
         mUserProfile = pUserProfile;
      }
   }

   /**
    * @see UserSession#getClickStream()
    */
   @Override
   public UserClickStream getClickStream()
   {
      return mUserClickStream;
   }

   /**
    * @param userClickStream the click stream of this session
    */
   public void setClickStream(UserClickStream userClickStream)
   {
      mUserClickStream = userClickStream;
   }

   /**
    * @see UserSession#getUserAgent
    */
   @Override
   public UserAgent getUserAgent()
   {
      // Kept in the HTTP session rather than in a field, so it needs a non-null HTTP session and
      // returns null if none was stored.
      return (UserAgent) mHttpSession.getAttribute( UserAgent.SESSION_KEY );
   }

   /**
    * Stores the user agent in the HTTP session
    */
   public void setUserAgent(UserAgent userAgent)
   {
      mHttpSession.setAttribute( UserAgent.SESSION_KEY, userAgent );
   }

   /**
    * @see UserSession#getClientTime
    */
   @Override
   public ClientTime getClientTime()
   {
      return mClientTime;
   }

   /**
    * @param clientTime the client time
    */
   public void setClientTime(ClientTime clientTime)
   {
      mClientTime = clientTime;
   }

   /**
    * Delegates to the external referer of {@link #getClickStream()}
    */
   @Override
   public String getReferer()
   {
      // Throws NullPointerException if no click stream was set; create always sets one.
      return getClickStream().getExternalReferer();
   }

   /**
    * @see UserSession#getLocale()
    */
   @Override
   public Locale getLocale( )
   {
      return mLocale;
   }

   /**
    * @see UserSession#setLocale(java.util.Locale)
    */
   @Override
   public void setLocale( Locale locale )
   {
      mLocale = locale;
   }

   @Override
   public boolean isDispatchToLocale()
   {
      return mDispatchToLocale;
   }

   @Override
   public void setDispatchToLocale( boolean dispatchToLocale )
   {
      mDispatchToLocale = dispatchToLocale;
   }

   /**
    * Emits this session as an element named "Session"
    */
   @Override
   public Element toElement()
   {
      return toElement( "Session" );
   }

   /**
    * Emits this session as an element with the given name
    */
   @Override
   public Element toElement( String elementName )
   {
      Element userSession = super.toElement( elementName );

      userSession.addAttribute( "Class", getClass().getName() );

      // Null site id and prefix are written as the literal text "null".
      userSession.addElement( "SiteId" ).addCDATA( StringUtils.defaultString( mSiteId, "null" ) );
      userSession.addElement( "AttributePrefix" ).addCDATA( StringUtils.defaultString( mAttributePrefix, "null" ) );
      userSession.addElement( "AuthFailedCount" ).addCDATA( Integer.toString( mAuthFailedCount ) );
      userSession.addElement( "AuthFailed" ).addCDATA( Boolean.toString( mAuthFailed ) );
      userSession.addElement( "IsNew" ).addCDATA( Boolean.toString( mIsNew ) );
      userSession.addElement( "IsLoggedIn" ).addCDATA( Boolean.toString( mLoggedIn ) );
      userSession.addElement( "IsRecognized" ).addCDATA( Boolean.toString( mRecognized ) );
      // Written only with an HTTP session, which must already hold a user agent.
      if ( null != mHttpSession )
         userSession.addElement( "UserAgent" ).addCDATA( getUserAgent().getUserAgentHeader() );

      // Only the referer history is emitted, not the click stream's external referer.
      if (mUserClickStream != null)
         userSession.add( XmlEmittableUtils.toElement( "UserClickstream", mUserClickStream.getRefererHistory().iterator() ) );

      if ( null != mHttpSession )
      {
         userSession.add( XmlEmittableUtils.toElement( "HttpSession", mHttpSession ) );
      }

      if ( null != mUserProfile )
      {
         userSession.add( mUserProfile.toElement() );
      }

      return userSession;
   }

   /**
    * @see Object#toString()
    */
   @Override
   public String toString()
   {
      StringBuffer buff = new StringBuffer();
      // Guards against a missing HTTP session, which toString can meet after deserialization.
      String sessionId = (getHttpSession() == null) ? "null" : getHttpSession().getId();
      buff.append( getClass().getName() ).append( "{ site: " ).append( getSiteId() ).append( ", isNew: " ).append( isNew() ).append( ", httpSession.id: " ).append( sessionId ).append( " }" );
      return buff.toString();
   }

   /**
    * Builds a ready session for one site from a servlet request; a null siteId throws at the
    * prefix step.
    */
   public static UserSession create( String siteId, HttpServletRequest request )
   {
      BaseUserSession session = new BaseUserSession();
      // getSession() returns the request's current HTTP session or creates one if there is none.
      HttpSession s = request.getSession();
      session.setHttpSession( s );
      session.setSiteId( siteId );
      session.setAttributePrefix( siteId.concat( ":" ) );

      // The id joins the HTTP session id and the site id, so one HTTP session gives a distinct id
      // per site.
      session.setId( generateSessionId( siteId, s ) );

      //Save the User Agent for this request
      session.setUserAgent( new UserAgent( request.getHeader( "User-Agent" ) ) );
      // The new click stream keeps its default max size of -1, so its history is unbounded.
      session.setClickStream( new BaseUserClickStream() );
      // create a profile with the default segments
      UserProfile userProfile = new UserProfile();
      userProfile.setSegments( SegmentUtils.getDefaultSegmentSet() );
      // The profile is created here, so it is non-null and passes the setter's check.
      session.setUserProfile( userProfile );
      return session;
   }

   protected static String generateSessionId( String pSiteId, HttpSession pSession )
   {
      // Example: HTTP session "ABC" and site "s1" give "ABC_s1".
      return pSession.getId() + "_" + pSiteId;
   }
}
