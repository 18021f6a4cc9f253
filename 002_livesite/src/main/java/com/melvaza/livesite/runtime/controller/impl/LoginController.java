package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.p13n.LoginUtils;
import com.melvaza.livesite.runtime.RequestContext;

/**
 * Simple default login controller, delegating authentication to {@link LoginUtils}.
 * <p>
 * 
 */
public class LoginController extends LoginControllerBase
{
    @Override
    protected boolean authenticateUser(RequestContext context)
    {
        return LoginUtils.authenticateUser(context);
    }
}
