/*
 * Records one link found in a page component, together with the page vpath, component ID and name,
 * skin name, decoded URL and a status code. The constructor decodes the URL as UTF-8. A null URL
 * becomes empty and is marked malformed, and a URL that cannot be decoded is kept as given and
 * also marked malformed. validateURL only marks an empty URL as blank. Ordering uses all six
 * fields, while equals and hashCode ignore the status.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.runtime.RequestContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class LinkStatus implements Comparable {
	/**
	 * Every assignment in this class replaces mStatus with one of these codes rather than
	 * combining them.
	 */
	public static final int STATUS_VALID = 0;
	public static final int STATUS_MISSING_PREFIX = 1;
	public static final int STATUS_MISSING_FILE = 2;
	public static final int STATUS_404 = 4;
	public static final int STATUS_MALFORMED = 8;
	public static final int STATUS_BLANK = 16;

	private String mPageVpath;
	private String mComponentName;
	private String mComponentID;
	private String mSkinName;
	private String mURL;
	private int mStatus = STATUS_VALID;

	public LinkStatus(String pageVpath, String componentID,
			String componentName, String skinName, String url) {
		try {
			mPageVpath = pageVpath;
			mComponentID = componentID;
			mComponentName = componentName;
			mSkinName = skinName;
			// Storing "" instead of null lets the length check and compareTo work on mURL. A later
			// validateURL call then turns this MALFORMED status into BLANK, because the URL is
			// empty.
			if (url == null) {
				mURL = "";
				mStatus = STATUS_MALFORMED;
			} else {
				// Example: "a%20b" and "a+b" both decode to "a b". An invalid escape such as "%zz"
				// throws IllegalArgumentException and goes to the malformed branch.
				mURL = URLDecoder.decode(url, "UTF-8");
			}
		} catch (IllegalArgumentException e) {
			// A URL that cannot be decoded is kept as given and recorded as malformed.
			mURL = url;
			mStatus = STATUS_MALFORMED;
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this checked exception is wrapped as an
			// unchecked one.
			throw new RuntimeException(e);
		}
	}

	public void validateURL(RequestContext context) {
		// Any other status, including MALFORMED on a non-empty URL, is left as it was.
		if (mURL.length() == 0) {
			mStatus = STATUS_BLANK;
		}
	}

	public String getPageVpath() {
		return mPageVpath;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getComponentID() {
		return mComponentID;
	}

	public String getComponentName() {
		return mComponentName;
	}

	public String getSkinName() {
		return mSkinName;
	}

	public String getUrl() {
		return mURL;
	}

	/**
	 * Fields are compared in this order: page vpath, component name, component ID, skin name, URL,
	 * then status. A null among the first five throws NullPointerException. Status uses plain
	 * subtraction, so 2 against 8 gives -6.
	 */
	public int compareTo(Object o) {
		LinkStatus that = (LinkStatus) o;
		int comp;
		comp = this.mPageVpath.compareTo(that.mPageVpath);
		if (comp == 0) {
			comp = this.mComponentName.compareTo(that.mComponentName);
		}
		if (comp == 0) {
			comp = this.mComponentID.compareTo(that.mComponentID);
		}
		if (comp == 0) {
			comp = this.mSkinName.compareTo(that.mSkinName);
		}
		if (comp == 0) {
			comp = this.mURL.compareTo(that.mURL);
		}
		if (comp == 0) {
			comp = this.mStatus - that.mStatus;
		}
		return comp;
	}

	/**
	 * The status is not compared here, so two links that differ only in status are equal while
	 * compareTo still returns a non-zero value.
	 */
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}

		if (!(object instanceof LinkStatus) || object == null) {
			return false;
		}

		LinkStatus rhs = (LinkStatus) object;

		EqualsBuilder b = new EqualsBuilder();
		b.append(mPageVpath, rhs.mPageVpath);
		b.append(mSkinName, rhs.mSkinName);
		b.append(mComponentName, rhs.mComponentName);
		b.append(mURL, rhs.mURL);
		b.append(mComponentID, rhs.mComponentID);

		return b.isEquals();
	}

	public int hashCode() {
		// Uses the same five fields as equals and leaves out the status, so equal objects have
		// equal hashes.
		HashCodeBuilder b = new HashCodeBuilder();
		b.append(mPageVpath);
		b.append(mSkinName);
		b.append(mComponentName);
		b.append(mURL);
		b.append(mComponentID);

		return b.toHashCode();
	}

	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this,
				ToStringStyle.MULTI_LINE_STYLE);
		b.append("mPageVpath", mPageVpath);
		b.append("mSkinName", mSkinName);
		b.append("mComponentName", mComponentName);
		b.append("mURL", mURL);
		b.append("mStatus", mStatus);
		b.append("mComponentID", mComponentID);

		return b.toString();
	}
}
