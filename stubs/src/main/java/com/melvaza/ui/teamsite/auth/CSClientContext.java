/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.auth;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The content server client of the signed-in user, kept in the HTTP session. The user is the
 * one the servlet container signed in (request.getRemoteUser()); without one, the stand-in signs
 * in the user named by the system property ui.user (default: the user running this program).
 * A sign-in sets the cookie IWAUTH to the client's session string.
 */
public class CSClientContext implements Context
{
    private static final long serialVersionUID = 1L;

    /** Session attribute holding the client. */
    public static final String SESSION_ATTRIBUTE = CSClient.class.getName();

    /** The cookie the sign-in sets (path /) to the client's session string, as the host does. */
    public static final String AUTH_COOKIE = "IWAUTH";

    private transient CSClient mClient;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        Context.SessionScope session = scope.getSessionScope();
        CSClient client = (CSClient) session.getAttribute(SESSION_ATTRIBUTE);
        HttpServletRequest request = (scope instanceof ScopeAccessPrivate)
            ? ((ScopeAccessPrivate) scope).getRequest() : null;
        String user = (request != null && request.getRemoteUser() != null)
            ? request.getRemoteUser() : System.getProperty("ui.user", System.getProperty("user.name"));
        if (client == null || !client.isValid() || !user.equals(client.getCurrentUser().getName()))
        {
            try
            {
                Locale locale = (request != null) ? request.getLocale() : Locale.getDefault();
                client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(user, null, locale, "iw-cc",
                    null);
            }
            catch (CSException e)
            {
                throw new ContextValidationException("cannot sign in " + user + ": " + e.getMessage(), e);
            }
            session.setAttribute(SESSION_ATTRIBUTE, client);
            HttpServletResponse response = (scope instanceof ScopeAccessPrivate)
                ? ((ScopeAccessPrivate) scope).getContextSet().getResponse() : null;
            if (response != null && !response.isCommitted())
            {
                Cookie cookie = new Cookie(AUTH_COOKIE, client.getContext().getSessionString());
                cookie.setPath("/");
                response.addCookie(cookie);
            }
        }
        mClient = client;
    }

    public CSClient getCSClient()
    {
        return mClient;
    }

    public String getUserName()
    {
        return mClient.getCurrentUser().getName();
    }
}
