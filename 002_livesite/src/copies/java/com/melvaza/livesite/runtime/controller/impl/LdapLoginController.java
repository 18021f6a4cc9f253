package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.p13n.LoginUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.BaseUserSession;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic LDAP login class.  All login configuration is done using site login configuration such that
 * a compatible LDAP directory can be setup with no code changes.
 * <p>
 * 
 * <pre>
 * The following configuration values are used:
 *   ldap.url       - the LDAP provider URL
 *   ldap.user.attr - the attribute naming the user in the DN
 *   ldap.user.dn   - the base DN appended to the user entry
 * </pre>
 * 
 */
public class LdapLoginController extends LoginController
{
    /** Logger */
    private final static transient Log LOGGER = LogFactory.getLog(LoginUtils.class);

    /**
     * Authenticates the user by comparing the submitted password against the userPassword
     * attribute of the user's directory entry.
     *
     * <pre>
     *
     *   Parameters supported:
     *   <ul>
     *      <li>user - the user name</li>
     *      <li>password - the password</li>
     *   </ul>
     *
     *   Interface Requirements
     *   Inputs:
     *      context - a RequestContext
     *   Outputs:
     *      true if the user was authenticated
     *   
     * </pre>
     */
    @Override
    public boolean authenticateUser(RequestContext context)
    {
        DirContext ctx = null;
        Attributes attrs;
        BaseUserSession session;
        UserProfile profile;

        profile = null;

        Map config = context.getSite().getSiteLogin().getConfig();
        String ldapUrl = (String) config.get("ldap.url");
        String ldapUserAttrib = (String) config.get("ldap.user.attr");
        String ldapUserDN = (String) config.get("ldap.user.dn");

        String username = context.getParameterString("user"); 
        String password = context.getParameterString("password", ""); 

        synchronized (context.getSession())
        {
        	try
            {
                Hashtable<String, String> env = new Hashtable<String, String>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.PROVIDER_URL, ldapUrl);
                String userDN = ldapUserAttrib + "=" + (username == null ? null : Rdn.escapeValue(username))
                        + "," + ldapUserDN;

                if (password.length() > 0)
                {
                    // The directory checks the password: a bind as the user
                    env.put(Context.SECURITY_AUTHENTICATION, "simple");
                    env.put(Context.SECURITY_PRINCIPAL, userDN);
                    env.put(Context.SECURITY_CREDENTIALS, password);
                    ctx = new InitialDirContext(env);

                    // Get the Account attributes description from directory
                    attrs = ctx.getAttributes(userDN);

                    profile = ((BaseRequestContext) context).getRenderingConfig().getUserProfileService().create(context.getRequest());
                    profile.setUserName(username);
                    
                    populateUserProfile(profile, attrs);
                }
            }
            catch (AuthenticationException e)
            {
                // Wrong password; treated as a failed login below.
                profile = null;
            }
            catch (NameNotFoundException e)
            {
                // Unknown user; treated as a failed login below.
                profile = null;
            }
            catch (NamingException e)
            {
                throw new RuntimeException(e);
            }
            finally
            {
                if (ctx != null)
                {
                    try
                    {
                        ctx.close();
                    }
                    catch (NamingException e)
                    {
                        LOGGER.warn("Unable to close LDAP context", e);
                    }
                }
            }

            // Did we authenticate the user?
            if (null != profile)
            {
                LoginUtils.setUserLoggedIn((BaseUserSession) context.getSession(), profile);
            }
            else
            {
                session = (BaseUserSession) context.getSession();
                LoginUtils.setUserLoggedOff(session);
                LOGGER.warn("LDAP Login failed (#" + session.getAuthFailedCount() + ") for (" + username
                        + "), not allowed on this site.");
                return false;
            }

            return true;
        }
    }

    // Hook for populating additional user profile information from the directory attributes.
    protected void populateUserProfile(UserProfile profile, Attributes attrs)
    {
        // Could populate other information in the user profile here.
    }
}
