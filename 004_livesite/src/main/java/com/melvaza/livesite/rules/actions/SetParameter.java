/*
 * Rule action that copies one key/value pair from the action's XML into the web layer as a session
 * attribute, a request attribute or a response cookie, chosen by its param.type value.
 */
package com.melvaza.livesite.rules.actions;

import com.melvaza.livesite.rules.engine.RuleActionContext;

import javax.servlet.http.Cookie;

import org.dom4j.Element;

public class SetParameter {

    protected static final String PARAMETER_TYPE_SESSION = "session";
    protected static final String PARAMETER_TYPE_REQUEST = "request";
    protected static final String PARAMETER_TYPE_COOKIE = "cookie";

    public Element setParameter(RuleActionContext pContext) {
        final Element actionElement = pContext.getAction();
        // All three Value elements must be present; selectSingleNode returns null for a missing
        // one and getText then throws NullPointerException.
        final String paramType = ((Element) actionElement.selectSingleNode("Value[@Name='param.type']")).getText();
        final String key = ((Element) actionElement.selectSingleNode("Value[@Name='parameter.key']")).getText();
        final String value = ((Element) actionElement.selectSingleNode("Value[@Name='parameter.value']")).getText();

        if (PARAMETER_TYPE_SESSION.equals(paramType)) {
            pContext.getContext().getSession().setAttribute(key, value);
        } else if (PARAMETER_TYPE_REQUEST.equals(paramType)) {
            pContext.getContext().getRequest().setAttribute(key, value);
        } else if (PARAMETER_TYPE_COOKIE.equals(paramType)) {
            pContext.getContext().getResponse().addCookie(new Cookie(key, value));
        } else {
            // Type names match exactly, case included, so Session ends here.
            throw new RuntimeException("unknown param type " + paramType);
        }

        return null;
    }
}
