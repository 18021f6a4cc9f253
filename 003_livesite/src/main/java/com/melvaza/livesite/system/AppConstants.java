/*
 * Declares a shared string constant whose value equals its own name.
 */
package com.melvaza.livesite.system;

public interface AppConstants {

    public static final String CC_WEB_CONTEXT = "CC_WEB_CONTEXT";
}
