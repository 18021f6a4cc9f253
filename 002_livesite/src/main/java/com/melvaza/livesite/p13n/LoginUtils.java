package com.melvaza.livesite.p13n;

import com.melvaza.livesite.common.util.IPUtils;
import com.melvaza.livesite.common.util.XorUtils;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.content.Site;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SegmentUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.controller.RuntimeController;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.BaseUserSession;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.Cookie;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.dv.util.Base64;

/**
 * This helper class is utility functions for supporting the login features of
 * the framework.
 */
public final class LoginUtils
{
   private static final Log LOGGER = LogFactory.getLog(LoginUtils.class);

   /**
    * User parameter to use in all parameter bundles for the username.
    */
   public static final String PARAM_USERNAME = "user";
   /**
    * User parameter to use in all parameter bundles for the password.
    */
   public static final String PARAM_PASSWORD = "password";
   /**
    * User parameter to use in all parameter bundles for the "remember me" flag.
    */
   public static final String PARAM_REMEMBERME = "rmc";

   /**
    * Builds the cookie, but as it's a streaming solution, it needs some place
    * to live so the client can then inspect it and store it.
    */
   public static final String REQUEST_AUTH_COOKIE_HOLDER = "cau_holder";

   /**
    * Site config specifies whether or not the site is using cookies or not.
    * When this value is present and "1", the server will inspect the client
    * for the "cau" cookie and login the user if the cookie is valid.
    */
   public static final String SITE_USES_COOKIE_TO_LOGIN = "login.cookie";

   /**
    * Site config specifies an integer value, in seconds, when then cookie
    * will expire.  The default is 48 hours, aka 172800.  If this value is not
    * present, then that expiry will be used.
    */
   public static final String SITE_COOKIE_EXPIRY = "login.cookie.expiry";

   /**
    * Site config that specifies which bean will be used for the cookie login
    * callback.
    */
   public static final String SITE_LOGIN_OBJECT = "login.cookie.object";

   /**
    * Site config that specifies which method on SITE_LOGIN_OBJECT will be
    * used for the cookie login callback.
    */
   public static final String SITE_LOGIN_METHOD = "login.cookie.method";

   /**
    * Site config that specifies if the cookie auth's should be sent over
    * secure connections only.  The default is unsecured.
    */
   public static final String SITE_LOGIN_SECURE = "login.cookie.secure";

   /**
    * Name of the cookie when added to the request headers.
    */
   public static final String COOKIE_AUTH = "cau";

   // Obfuscation key for the auth cookie; replace with the deployment's key.
   private static final int OBFS[] =
   {
      0x00,
      0x00,
      0x00,
      0x00
   };

   private static final byte[] M = {(byte) 'i', (byte) 'w', (byte) 'L', (byte) 'S'};

   private LoginUtils()
   {

   }

   /**
    * Does the login when the user fills in the form.
    *
    * @param context Current request context.
    * @return True if the login was successful, false if it failed.
    */
   public static boolean authenticateUser(RequestContext context)
   {
      String username = context.getParameterString(PARAM_USERNAME);
      String password = context.getParameterString(PARAM_PASSWORD, "");
      boolean rememberMe = LoginUtils.isUserAskingToBeRemembered(context);

      return authenticateUser(context, username, password, rememberMe);
   }

   /**
    * This login method can be construed to handle all versions of login.
    * HTML forms, cookie-based logins, and runtime controller-based logins.
    *
    * @param context Current request context.
    * @param username Username to be authenticated.
    * @param password Password for the specified username.
    * @param rememberMe Should the authentication cookie be set?
    * @return True if the login succeeded; false if anything failed.
    */
   public static boolean authenticateUser(RequestContext context,
                                          String username,
                                          String password,
                                          boolean rememberMe)
   {
      synchronized (context.getSession())
      {
         boolean success;
         UserProfileService svc = (UserProfileService)
         context.getApplicationContext().getBean(UserProfileService.APP_CONTEXT_ID);
         UserProfile profile = svc.findByLogin(username, password);
         BaseUserSession session = ((BaseUserSession) context.getSession());
         success = false;

         // Only allow logins that match the current site.
         if (null != profile)
         {
            boolean userAllowOnThisSite = false;
            for (Site site : profile.getSites())
            {
               if (site.getName().equals(context.getSite().getName()))
               {
                  userAllowOnThisSite = true;
                  break;
               }
            }

            // If user is allowed to sign in, then check to see if the account
            // hasn't past it's expiry, and if it is... expire the auth cookie.
            // Otherwise save and logged in.
            if (userAllowOnThisSite)
            {
               if ((null != profile.getExpirationDate()) &&
                   (profile.getExpirationDate().before(new Date())))
               {
                  if (LOGGER.isDebugEnabled())
                  {
                     LOGGER.debug("Account id (" + profile.getId() +
                                  ") expired on " + profile.getExpirationDate() +
                                  ", login failed.");
                  }
                  if (isSiteUsingCookies(context)) LoginUtils.expireAuthCookie(context);
                  success = false;
               }
               else
               {
                  if ((rememberMe) && (isSiteUsingCookies(context)))
                  {
                     LoginUtils.addAuthenticationCookie(context);
                  }
                  success = true;
               }
            }
         }

         if (null != profile && success)
         {
            LoginUtils.setUserLoggedIn(session, profile);
            LoginUtils.applySegments(context, profile);
            svc.save(profile);
            return true;
         }
         else
         {
            if (null != username && username.length() > 0)
            {
               LoginUtils.setUserLoggedOff(session);
               if (null == profile)
               {
                  LOGGER.warn("Login failed (#" + session.getAuthFailedCount() +
                              ") for (" + username + "), invalid credentials.");
               }
               else
               {
                  LOGGER.warn("Login failed (#" + session.getAuthFailedCount() +
                              ") for (" + username + "), not allowed on this site.");
               }
            }
            return false;
         }
      }
   }

   /**
    * Evaluates and applies any segments to the user.  This method will also
    * remove all previous segments set on the user profile.  This method is
    * reasonably expensive as the rules engine executes all rules on all
    * attributes for the user profile.
    *
    * @param context Current request context.
    * @param profile User profile object where the segments will be set.
    */
   public static void applySegments(RequestContext context,
                                    UserProfile profile)
   {
      // Do we have any segments?  If so, then execute their rules.
      List<String> segmentsToExecute = context.getLiveSiteDal().getSiteMap().getReadOnlySiteMap().getSegmentsForExecution();
      if (segmentsToExecute.size() > 0)
      {
         SortedSet<Segment> segments = SegmentUtils.executeSegmentRules(context, segmentsToExecute);

         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("For site: '" + context.getSite().getName() + "' and for username '" + profile.getUserName() + "' the rules engine set segments: " + segments);
         }

         profile.setSegments(heldSegments(profile, segments));
      }
      else
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("For site: '" + context.getSite().getName() + "', there were no segment rules found.");
         }
         // If user logs in without any segments? Set it to default segment
         profile.setSegments(heldSegments(profile, SegmentUtils.getDefaultSegmentSet()));
      }
   }

   /**
    * The profile may already be in the Hibernate session with its segments loaded: a segment it
    * already holds stays that same object (given the new priority), so no second object with the
    * same id reaches the session.
    */
   private static SortedSet<Segment> heldSegments(UserProfile profile, SortedSet<Segment> segments)
   {
      SortedSet<Segment> result = new TreeSet<Segment>();
      for (Segment segment : segments)
      {
         for (Segment held : profile.getSegments())
         {
            if (held.getId().equals(segment.getId()))
            {
               held.setPriority(segment.getPriority());
               segment = held;
               break;
            }
         }
         result.add(segment);
      }
      return result;
   }

   /**
    * Determines if the site is using cookies for authentication.
    *
    * @param context Current request context.
    * @return True if the site config value for cookie login is "1"; false otherwise.
    */
   public static boolean isSiteUsingCookies(RequestContext context)
   {
      Map config = context.getSite().getSiteLogin().getConfig();
      if (config.containsKey(SITE_USES_COOKIE_TO_LOGIN))
      {
         return (((String) config.get(SITE_USES_COOKIE_TO_LOGIN)).equals("1") ? true : false);
      }
      return false;
   }

   /**
    * Sends a cookie to the client that expires the cookie.  This cookie must
    * have the same name and path as the initial cookie was sent to exist or the
    * browser will not be able to delete it.
    *
    * @param context Current request context.
    */
   public static void expireAuthCookie(RequestContext context)
   {
      Cookie expire = new Cookie(COOKIE_AUTH, "");
      expire.setPath(context.getRequest().getContextPath());
      expire.setMaxAge(0);
      context.getRequest().setAttribute(REQUEST_AUTH_COOKIE_HOLDER, expire);
   }

   /**
    * Determines the number of seconds to expire the site cookies.  In a cookie,
    * the Expiry header is a string in the form: Wdy, DD-Mon-YYYY HH:MM:SS GMT
    * and is interpreted by the browser as being expressed from Greenwich Mean
    * Time.
    * <p/>
    * The default expiry is 48 hours from when the cookie was sent.  The
    * configured value may not be valid.
    *
    * @param context Current request context.
    * @return Number of seconds when the cookie expires.
    */
   public static int getSiteAuthCookieExpiry(RequestContext context)
   {
      Map config = context.getSite().getSiteLogin().getConfig();
      int expiryInSeconds = 48 * 60 * 60;
      if (config.containsKey(SITE_COOKIE_EXPIRY))
      {
         expiryInSeconds = Integer.parseInt((String) config.get(SITE_COOKIE_EXPIRY));
         if (expiryInSeconds < 60 && LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Site cookie expiry is: " + (String) config.get(SITE_COOKIE_EXPIRY));
         }
      }

      return expiryInSeconds;
   }

   /**
    * Determines if the site type is secure - meaning the cookies will only be
    * transmitted over secure connections.
    *
    * @param context Current request context.
    * @return True if the site is secure; false otherwise.
    */
   public static boolean getSiteAuthCookieSecure(RequestContext context)
   {
      Map config = context.getSite().getSiteLogin().getConfig();

      if (config.containsKey(SITE_LOGIN_SECURE))
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Site requires secure login and cookie authentication");
         }
         return true;
      }

      return false;
   }

   /**
    * Helper method inspects the  (REMEMBERME) request parameter for the "on"
    * status.
    *
    * @param context Current request context.
    * @return True if the request parameter is "on"; otherwise false.
    */
   public static boolean isUserAskingToBeRemembered(RequestContext context)
   {
      String rememberMe = context.getParameterString(PARAM_REMEMBERME);
      return (null != rememberMe && rememberMe.equals("on"));
   }

   /**
    * Creates the authentication cookie from the current request parameters.
    *
    * @param context Current request context.
    */
   public static void addAuthenticationCookie(RequestContext context)
   {
      String username = context.getParameterString(PARAM_USERNAME);
      String password = context.getParameterString(PARAM_PASSWORD, "");

      Cookie auth = new Cookie(COOKIE_AUTH, packUsernamePassword(context, username, password));
      auth.setPath(context.getRequest().getContextPath());
      auth.setMaxAge(getSiteAuthCookieExpiry(context));
      auth.setSecure(getSiteAuthCookieSecure(context));
      context.getRequest().setAttribute(REQUEST_AUTH_COOKIE_HOLDER, auth);
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Adding authentication cookie for user: " + username);
      }
   }

   /**
    * Expires and sets the cookie based on the type of authentication and what is
    * in the client's authentication cookie.  If the authentication is successful,
    * then it will return a ForwardAction for the code to redirect the user to
    * wherever is needed.
    *
    * @param context Current request context.
    * @return Null if the cookie logged in the user or if the authentication
    *         cookie has expired, but if the user isn't logged in and the cookie
    *         was positively unpacked, then it will go through the login process
    *         to finish the cookie login process.  This method cannot allow
    *         navigation as the return value of the controller.
    */
   public static ForwardAction refreshAuthCookie(RequestContext context)
   {
      // If the incoming request has parameters for the username and password
      // then we are doing a manual login and this method is reserved to the
      // cookie refreshing.
      if (context.getParameters().containsKey(PARAM_USERNAME) &&
          context.getParameters().containsKey(PARAM_PASSWORD))
      {
         return null;
      }

      Cookie[] cookies = context.getRequest().getCookies();
      if (null != cookies)
      {
         for (int i = 0; i < cookies.length; i++)
         {
            if (cookies[i].getName().equals(COOKIE_AUTH))
            {
               // We have the cookie, let's inspect it for valid username/password.
               Cookie auth = cookies[i];
               EndUserSite site = context.getSite();
               UserSession session = context.getSession();

               if (null != session &&
                   !session.isLoggedIn() &&
                   null != site)
               {
                  String pack = auth.getValue();
                  StringBuffer username = new StringBuffer();
                  StringBuffer password = new StringBuffer();

                  if (extractUsernamePassword(context, pack, username, password))
                  {
                     context.getParameters().put(LoginUtils.PARAM_USERNAME, username.toString());
                     context.getParameters().put(LoginUtils.PARAM_PASSWORD, password.toString());

                     // Get the configured login runtime controller and fire it
                     String objectName = (String) site.getSiteLogin().getConfig().get(SITE_LOGIN_OBJECT);
                     String methodName = (String) site.getSiteLogin().getConfig().get(SITE_LOGIN_METHOD);
                     if (null == objectName || null == methodName)
                     {
                        LOGGER.error("Site is using cookie persisted login, Object and Method for login " +
                                     "controller MUST be provided (" +
                                     LoginUtils.SITE_LOGIN_OBJECT + " and " +
                                     LoginUtils.SITE_LOGIN_METHOD + ").  " +
                                     "Skipping cookie persistence.");

                        return null;
                     }

                     RuntimeController controller = new RuntimeController(objectName, methodName);
                     ForwardAction forward = controller.execute(context);
                     if (!session.isLoggedIn())
                     {
                        LoginUtils.expireAuthCookie(context);
                     }

                     if (null != forward)
                     {
                        if (context.isNavigationAllowed())
                        {
                           if (LOGGER.isDebugEnabled())
                           {
                              LOGGER.debug("Executing cookie login controller: " + controller.toString());
                              LOGGER.debug("Controller returned a redirect: " + forward.toString());
                           }
                           return forward;
                        }
                        else
                        {
                           LOGGER.warn("Controller returned illegal ForwardAction; controller=" + controller.toString());
                        }
                     }
                     if (!session.isLoggedIn())
                     {
                        return null;
                     }
                  }
                  else
                  {
                     // Not valid username/password in the cookie: expire the cookie
                     // instead of refreshing it.
                     LoginUtils.expireAuthCookie(context);
                     return null;
                  }
               }

               auth.setPath(context.getRequest().getContextPath());
               auth.setMaxAge(getSiteAuthCookieExpiry(context));
               auth.setSecure(getSiteAuthCookieSecure(context));
               context.getRequest().setAttribute(REQUEST_AUTH_COOKIE_HOLDER, auth);
               if (LOGGER.isDebugEnabled())
               {
                  LOGGER.debug("Refreshing authentication cookie");
               }

               // Only one cookie for each type of authentication
               break;
            }
         }
      }
      return null;
   }

   /**
    * Extracts from the packed cookie the username/password pair.
    *
    * @param context     Current request context; the cookie IP is checked
    *                    against the request IP and if they differ, the return
    *                    value is false.
    * @param packed      The encoded cookie value.
    * @param usernameBuf Where to store the username, cannot be a null value.
    * @param passwordBuf Where to store the password, cannot be a null value.
    * @return Whether or not the username and password were extracted from the
    *         cookie.  If the return value is false, there or multiple reasons:
    *         <ul>
    *         <li>the length of the username or password was too long</li>
    *         <li>the unpacked cookie header was incorrect</li>
    *         <li>the cookie IP differs from the request IP</li>
    *         </ul>
    */
   public static boolean extractUsernamePassword(RequestContext context,
                                                 String packed,
                                                 StringBuffer usernameBuf,
                                                 StringBuffer passwordBuf)
   {
      StringBuffer ip = new StringBuffer();

      byte[] binbuf = Base64.decode(packed);
      if (null == binbuf || binbuf.length < 10) return false;

      XorUtils.xorByteBuffer(binbuf, context.getSite().getName());
      XorUtils.xorByteBuffer(binbuf, OBFS);

      int pos = 0;
      for (; pos < 4; pos++)
      {
         if (M[pos] != binbuf[pos]) return false;
      }

      byte[] iparray = new byte[4];
      iparray[0] = binbuf[pos++];
      iparray[1] = binbuf[pos++];
      iparray[2] = binbuf[pos++];
      iparray[3] = binbuf[pos++];
      ip.append(IPUtils.convertArrayToIPv4(iparray));

      byte msb = binbuf[pos++];
      byte lsb = binbuf[pos++];
      int len = ((msb & 0xff) * 256) + (lsb & 0xff);

      if (len > 1024 || pos + len + 2 > binbuf.length) return false;

      usernameBuf.append(new String(binbuf, pos, len, Charset.forName("UTF-8")));
      pos += len;

      msb = binbuf[pos++];
      lsb = binbuf[pos++];
      len = ((msb & 0xff) * 256) + (lsb & 0xff);
      if (len > 1024 || pos + len > binbuf.length) return false;

      passwordBuf.append(new String(binbuf, pos, len, Charset.forName("UTF-8")));
      pos += len;

      // Common check for both processing of the cookie
      boolean isValid = true;
      if (null != context && !ip.toString().equals(context.getRequest().getRemoteAddr()))
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Cookie mismatch for (" + usernameBuf + "), clearing auth cookie: " +
                         ip + " != " + context.getRequest().getRemoteAddr());
         }

         isValid = false;
      }

      return isValid;
   }

   /**
    * Taking a username and password, constructs the cookie value for the auth
    * cookie.
    *
    * @param context  Current request context.
    * @param username Username from request.
    * @param password User's password.
    * @return Base64 representation of the packed memory blob cookie.
    */
   public static String packUsernamePassword(RequestContext context,
                                             String username,
                                             String password)
   {
      byte[] userBytes = username.getBytes(Charset.forName("UTF-8"));
      byte[] passBytes = password.getBytes(Charset.forName("UTF-8"));
      int userLen = userBytes.length;
      int passLen = passBytes.length;

      byte[] binbuf = new byte[userLen + passLen + 4 + 4 + 4];

      int pos = 0;
      binbuf[pos++] = M[0];
      binbuf[pos++] = M[1];
      binbuf[pos++] = M[2];
      binbuf[pos++] = M[3];

      byte[] iparray = IPUtils.convertIPv4ToArray(context.getRequest().getRemoteAddr());
      binbuf[pos++] = iparray[0];
      binbuf[pos++] = iparray[1];
      binbuf[pos++] = iparray[2];
      binbuf[pos++] = iparray[3];

      byte msb = (byte) ((0xff00 & userLen) >> 8);
      byte lsb = (byte) ((0x00ff & userLen));

      binbuf[pos++] = msb;
      binbuf[pos++] = lsb;

      for (int i = 0; i < userLen; i++)
      {
         binbuf[pos++] = userBytes[i];
      }

      msb = (byte) ((0xff00 & passLen) >> 8);
      lsb = (byte) ((0x00ff & passLen));
      binbuf[pos++] = msb;
      binbuf[pos++] = lsb;
      for (int i = 0; i < passLen; i++)
      {
         binbuf[pos++] = passBytes[i];
      }

      // Once it's packed, we add our obfuscation, and then site name
      // obfuscation afterward.
      XorUtils.xorByteBuffer(binbuf, OBFS);
      XorUtils.xorByteBuffer(binbuf, context.getSite().getName());

      String ret = Base64.encode(binbuf);
      return ret;
   }

   /**
    * Logs the user off and expires the cookie.
    *
    * @param context Current request context.
    */
   public static void logout(RequestContext context)
   {
      // Remove authenticated flag from user session
      context.getSession().setLoggedIn(false);
      // Invalidate session
      context.getRequest().getSession().invalidate();
      LoginUtils.expireAuthCookie(context);
      if (LOGGER.isDebugEnabled()) LOGGER.debug("Doing logout and expiring authentication cookie");
   }

   public static boolean isRequestCookieValid(BaseRequestContext context)
   {
      // True if the incoming request carries the authentication cookie.
      Cookie[] cookies = context.getRequest().getCookies();
      if (null == cookies)
      {
         return false;
      }
      for (int i = 0; i < cookies.length; i++)
      {
         if (cookies[i].getName().equals(LoginUtils.COOKIE_AUTH))
         {
            return true;
         }
      }
      return false;
   }

   public static void setUserLoggedIn(BaseUserSession session, UserProfile profile)
   {
      session.setUserProfile(profile);
      session.setLoggedIn(true);
      session.setAuthFailed(false);
      session.setAuthFailedCount(0);
      profile.setTransient(false);
      profile.setLastLoginDate(new Date());
   }

   public static void setUserLoggedOff(BaseUserSession session)
   {
      session.setLoggedIn(false);
      session.setAuthFailed(true);
      session.setAuthFailedCount(session.getAuthFailedCount() + 1);
   }
}
