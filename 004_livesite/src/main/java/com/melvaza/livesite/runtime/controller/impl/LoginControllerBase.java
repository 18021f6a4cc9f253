package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.URLRedirectForwardAction;
import com.melvaza.livesite.p13n.LoginUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.IOException;

/**
 * Runtime controller for the login form and the logout link. Subclasses decide how the
 * user's credentials are checked.
 */
public abstract class LoginControllerBase
{
    /**
     * Checks the credentials of the request and, on success, logs the session in.
     *
     * @param context Current request context.
     * @return True if the login succeeded.
     */
    protected abstract boolean authenticateUser(RequestContext context);

    /**
     * Logs the user in. On success redirects to the page that asked for the login, or else to
     * the login success URL; on failure the current (login) page is shown again.
     *
     * @param context Current request context.
     * @return the redirect, or null when the login failed.
     */
    public ForwardAction login(RequestContext context) throws IOException
    {
        if (!authenticateUser(context))
        {
            return null;
        }
        String url = context.getRedirectUrl();
        if (null == url || 0 == url.length())
        {
            url = context.getLoginUrl();
        }
        else
        {
            context.getSession().removeAttribute(BaseRequestContext.SESSION_LOGIN_REDIRECT_URL);
        }
        return new URLRedirectForwardAction(context, url);
    }

    /**
     * Logs the user off, expires the authentication cookie and redirects to the logout URL.
     *
     * @param context Current request context.
     * @return the redirect to the logout URL.
     */
    public ForwardAction logout(RequestContext context) throws IOException
    {
        String url = context.getLogoutUrl();
        LoginUtils.logout(context);
        return new URLRedirectForwardAction(context, url);
    }
}
