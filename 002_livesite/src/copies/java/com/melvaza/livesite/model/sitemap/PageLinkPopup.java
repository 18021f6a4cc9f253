/*
 * Holds one popup setting for page links as four string fields (id, label, target window name and
 * window features), each read and set through plain accessors with no checks.
 */
package com.melvaza.livesite.model.sitemap;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class PageLinkPopup implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * PageLinkPopupConfig.getPageLinkPopup finds a popup by calling equals on this id, so a popup
	 * whose id is null there throws NullPointerException.
	 */
	private String mId;

	private String mLabel;

	private String mTargetWindowName;

	private String mWindowFeatures;


	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public String getTargetWindowName() {
		return mTargetWindowName;
	}

	public void setTargetWindowName(String targetWindowName) {
		this.mTargetWindowName = targetWindowName;
	}

	public String getWindowFeatures() {
		return mWindowFeatures;
	}

	public void setWindowFeatures(String windowFeatures) {
		this.mWindowFeatures = windowFeatures;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this).append("mId", mId).append("mLabel", mLabel).append("mTargetWindowName", mTargetWindowName).append(
				"mWindowFeatures", mWindowFeatures).toString();
	}

}
