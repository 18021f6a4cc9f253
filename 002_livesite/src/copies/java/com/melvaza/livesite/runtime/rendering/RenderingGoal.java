/*
 * Names the possible targets of a rendering pass, from page and AJAX output to errors.
 */
package com.melvaza.livesite.runtime.rendering;

public enum RenderingGoal {
    UNKNOWN,
    EXCLUDE,
    AJAX,
    PAGE,
    AUTH_COOKIE,
    ERROR;
}
