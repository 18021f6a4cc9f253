/*
 * Browser entry contract: an item that also carries OS patterns keyed by regex string.
 */
package com.melvaza.livesite.common.web.useragent;

import java.util.Map;

public interface UserAgentBrowser
	extends UserAgentItem
{

	Map<String, UserAgentOs> getOsPatterns();

	void setOsPatterns(Map<String, UserAgentOs> osPatterns);

}
