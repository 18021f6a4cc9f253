/*
 * Enumerates three constants, required, allowed and none, without further state.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

public enum ContentScriptletInnerContentType
{
   required, allowed, none
}
