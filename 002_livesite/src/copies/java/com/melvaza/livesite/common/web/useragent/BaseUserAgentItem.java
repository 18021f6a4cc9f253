/*
 * Common base for browser and OS entries. It holds an id, a display name and a resource key, all
 * set through setters. Equality and hashing use only the id, while toString shows all three
 * fields.
 */
package com.melvaza.livesite.common.web.useragent;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseUserAgentItem
	implements UserAgentItem
{
	private static final long serialVersionUID = 1L;
	
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	protected String mId;
	protected String mDisplayName;
	protected String mResourceKey;
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getResourceKey() {
		return mResourceKey;
	}
	public void setResourceKey(String resourceKey) {
		mResourceKey = resourceKey;
	}

	/**
	 * Two items are equal only when they have the same runtime class and equal ids, so a browser
	 * and an OS with the same id differ. The display name and resource key are ignored.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		mLogger.debug(o.getClass().getName());
		if (! o.getClass().equals(this.getClass())) {
			return false;
		} else if (this == o) {
			return true;
		}
		
		BaseUserAgentItem that = (BaseUserAgentItem) o;
		mLogger.debug("that==null[" + (that==null) + "]");
		mLogger.debug("this.mId[" + this.mId + "]");
		mLogger.debug("that.mId[" + that.mId + "]");
				
		return new EqualsBuilder()
			.append(this.mId, that.mId)
			.isEquals();
	}
	
	/**
	 * This matches equals because both use only the id. The id must be non-null here, since it is
	 * dereferenced, for example when an item is added to the HashSets in UserAgentManager.
	 */
	public int hashCode() {
		return this.mId.hashCode();
	}
	
	public String toString() {
		return new ToStringBuilder(this)
			.append("id", this.mId)
			.append("DisplayName", this.mDisplayName)
			.append("ResourceKey", this.mResourceKey)
			.toString();
	}

}
