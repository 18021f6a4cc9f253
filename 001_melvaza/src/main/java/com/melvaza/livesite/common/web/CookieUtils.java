package com.melvaza.livesite.common.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads cookies of a request.
 */
public final class CookieUtils {

    private CookieUtils() {
    }

    /**
     * @return the value of the first cookie of that name, or null if the request has none
     */
    public static String getValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
