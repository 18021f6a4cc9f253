/*
 * Serializable contract for user agent entries: id, display name and resource key.
 */
package com.melvaza.livesite.common.web.useragent;

import java.io.Serializable;

public interface UserAgentItem
	extends Serializable
{

	String getId();

	String getDisplayName();

	String getResourceKey();

}
