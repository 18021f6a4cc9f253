/*
 * Browser entry that adds its own map from OS regex string to OS entry; these are tried only after
 * this browser's pattern has matched.
 */
package com.melvaza.livesite.common.web.useragent;

import java.util.HashMap;
import java.util.Map;

public class BaseUserAgentBrowser
	extends BaseUserAgentItem
	implements UserAgentBrowser
{
	private static final long serialVersionUID = 1L;
	
	protected Map<String, UserAgentOs> mOsPatterns = new HashMap<String, UserAgentOs>();
	
	public Map<String, UserAgentOs> getOsPatterns() {
		return mOsPatterns;
	}
	public void setOsPatterns(Map<String, UserAgentOs> osPatterns) {
		mOsPatterns = osPatterns;
	}
	
}
