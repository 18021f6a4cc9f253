/*
 * Reads the key and value request parameters and, if the key matches one of four fixed names,
 * stores the value as a cookie, request attribute, response header or session attribute under that
 * same name.
 */
package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.runtime.RequestContext;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestStateController {

    private static final String FIELD_KEY_NAME = "key";
    private static final String FIELD_VALUE_NAME = "value";
    private static final String KEY_ATTRIBUTE = "IWOV-ATTRIBUTE";
    private static final String KEY_COOKIE = "IWOV-COOKIE";
    private static final String KEY_HEADER = "IWOV-HEADER";
    private static final String KEY_SESSION = "IWOV-SESSION";
    private Log mLogger = LogFactory.getLog(getClass());
    
    public ForwardAction process(RequestContext context)
    {
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();
        // getSession() with no argument creates a session if none exists, so a session is made
        // even when the key is not IWOV-SESSION.
        HttpSession session = context.getRequest().getSession();
        String key = request.getParameter(FIELD_KEY_NAME);
        String value = request.getParameter(FIELD_VALUE_NAME);

        // isBlank counts null, empty and whitespace-only text as blank, so a missing key or value
        // stores nothing.
        if ( StringUtils.isBlank(key) ||
             StringUtils.isBlank(value) ){
            mLogger.error("nothing to submit...");
        } else {
            mLogger.error("key[" + key + "]value[" + value + "]");
            // Keys are matched exactly and case-sensitively.
            if (KEY_COOKIE.equals(key)){
                mLogger.error("Setting cookie:"+KEY_COOKIE+"="+value);
                Cookie c = new Cookie(KEY_COOKIE, value);
                // A max age of -1 keeps the cookie only for the browser session.
                c.setMaxAge(-1);
                response.addCookie(c);
            } else if (KEY_ATTRIBUTE.equals(key)){
                mLogger.error("Setting request attribute:"+KEY_ATTRIBUTE+"="+value);
                request.setAttribute(KEY_ATTRIBUTE, value);
            } else if (KEY_HEADER.equals(key)){
                mLogger.error("Setting header:"+KEY_HEADER+"="+value);
                // Strips every control character except tab, so a value with a line break cannot
                // start a new header line; for example "a\r\nb" is sent as "ab".
                response.addHeader(KEY_HEADER, value.replaceAll("[\\p{Cntrl}&&[^\t]]", ""));
            } else if (KEY_SESSION.equals(key)){
                mLogger.error("Setting session:"+KEY_SESSION+"="+value);
                session.setAttribute(KEY_SESSION, value);
            } else {
                mLogger.error("Unknown key type ["+key+"]");
            }
        }

        // Returns null whichever branch ran.
        return null;
    }
}
