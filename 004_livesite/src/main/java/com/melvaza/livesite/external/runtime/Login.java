package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.p13n.LoginUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.UserSession;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * External for a login box: tells the page whether the visitor is logged in, who he is, whether the
 * last attempt failed, and where the login form and the logout link lead.
 */
public class Login {

    /**
     * @param context the current {@link RequestContext}
     * @return a 'Login' document describing the visitor's login state
     */
    public Document login(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();
        Element login = doc.addElement("Login");
        UserSession session = context.getSession();
        boolean loggedIn = (null != session) && session.isLoggedIn();
        login.addElement("LoggedIn").setText(String.valueOf(loggedIn));
        if (null != session) {
            login.addElement("AuthFailed").setText(String.valueOf(session.isAuthFailed()));
            UserProfile profile = session.getUserProfile();
            if (loggedIn && null != profile && null != profile.getUserName()) {
                login.addElement("UserName").setText(profile.getUserName());
            }
        }
        login.addElement("UserParameter").setText(LoginUtils.PARAM_USERNAME);
        login.addElement("PasswordParameter").setText(LoginUtils.PARAM_PASSWORD);
        login.addElement("RememberMeParameter").setText(LoginUtils.PARAM_REMEMBERME);
        login.addElement("LoginUrl").addCDATA(context.getLoginUrl());
        login.addElement("LogoutUrl").addCDATA(context.getLogoutUrl());
        return doc;
    }
}
