/*
 * Marker type for OS entries, adding nothing to UserAgentItem.
 */
package com.melvaza.livesite.common.web.useragent;

public interface UserAgentOs
	extends UserAgentItem
{

}
