package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.p13n.LoginUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.BaseUserSession;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Provides implementation of LDAP login, sets user in session and
 * updates {@link UserProfile} attribute values.
 * 
 */
public class LdapLoginController extends LoginController {

	private static final Log LOGGER = LogFactory.getLog(LoginUtils.class);

	public LdapLoginController() {
		// no content in default constructor
	}

	/**
	 * Authenticates user against LDAP directory and sets in context session:
	 * <ul>
	 * <li> a {@link UserProfile}</li>
	 * <li> user's logged in status </li>
	 * <li> the time user logged in </li>
	 * </ul>
	 * 
	 * @param context
	 * @return Boolean
	 * 		true if login succeeds, false if login fails
	 * 
	 * @see LdapLoginController#populateUserProfile
	 */
	public boolean authenticateUser(RequestContext context) {
		Map config = context.getSite().getSiteLogin()
				.getConfig();

		String ldapUrl = (String) config.get("ldap.url");
		String ldapUserAttrib = (String) config.get("ldap.user.attr");
		String ldapUserDN = (String) config.get("ldap.user.dn");
		String username = context.getParameterString("user");
		String password = context.getParameterString("password", "");

		/**
		 * 
		 * Authenticates the user
		 */

		UserProfile profile = null;
		if (null == username) {
			return false; // no credentials given: the login page shows
		}

		synchronized (context.getSession()) {
			DirContext ctx = null;
			try {
				Hashtable env = new Hashtable();
				env.put("java.naming.factory.initial",
						"com.sun.jndi.ldap.LdapCtxFactory");
				env.put("java.naming.provider.url", ldapUrl);
				String userDN = ldapUserAttrib + "="
						+ (username == null ? null : Rdn.escapeValue(username)) + "," + ldapUserDN;
				if (password.length() > 0) {
					// the directory checks the password: a bind as the user
					env.put("java.naming.security.authentication", "simple");
					env.put("java.naming.security.principal", userDN);
					env.put("java.naming.security.credentials", password);
					ctx = new InitialDirContext(env);
					Attributes attrs = ctx.getAttributes(userDN);
					profile = (((BaseRequestContext) context)
							.getRenderingConfig().getUserProfileService())
							.create(context.getRequest());
					profile.setUserName(username);
					populateUserProfile(profile, attrs);
				}
			} catch (AuthenticationException e) {
				// wrong password: the login fails
			} catch (NameNotFoundException e) {
				// no such user: the login fails as with a wrong password
			} catch (NamingException e) {
				throw new RuntimeException(e);
			} finally {
				if (ctx != null) {
					try {
						ctx.close();
					} catch (NamingException e) {
						LdapLoginController.LOGGER.warn("Unable to close LDAP context", e);
					}
				}
			}

			/** Updates the user context of the user is authenticated **/
			if (null != profile) {
				LoginUtils.setUserLoggedIn((BaseUserSession) context
						.getSession(), profile);
				return true;
			} else {
				BaseUserSession session = (BaseUserSession) context
						.getSession();
				LoginUtils.setUserLoggedOff(session);
				LdapLoginController.LOGGER
						.warn("LDAP Login failed (#"
								+ session.getAuthFailedCount()
								+ ") for ("
								+ username
								+ "), not allowed on this site.");
				return false;
			}
		}
	}

	/**
	 * Populates user profile with attributes found in the {@link javax.naming.directory.DirContext}
	 * 
	 * <p>
	 * Default implementataion does nothing.</br> 
	 * Subclasses can override this to populate the profile object implementation.
	 * </p>
	 * 
	 * @param profile
	 * 		user's profile
	 *  
	 * @param attrs
	 * 		user attributes found in LDAP directory
	 * 
	 */
	protected void populateUserProfile(UserProfile profile, Attributes attrs) {

		// default implementation does nothing

	}
}
