package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseSingleIDForm;
import com.melvaza.livesite.web.site.controller.ValidationConstraints;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

/**
 * Container Properties Form bean
 */
public class ContainerPropertiesForm extends BaseSingleIDForm {

	/**
	 * The serialVersionUID stays fixed so that serialized instances of this form stay compatible
	 * while its fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** regex for numeric value */
	private static final String NUMERIC_REGEX = "^\\d+$";

    // Width in Pixels
	@NotNull( message="Global.JavascriptError.required", groups=ValidationConstraints.RequiredConstraint.class )
	private long mWidth = 0;

	// Width in percent
	private double mWidthPercent = 0.0;

	// Height
	@NotNull(message="Global.JavascriptError.required", groups=ValidationConstraints.RequiredConstraint.class )
	private long mHeight = 0;

	// Width type
	private String mWidthType = "absolute";

	// Height type
	private String mHeightType = "absolute";

	// Top position
	@NotNull(message="Global.JavascriptError.required", groups=ValidationConstraints.RequiredConstraint.class )
	private long mTop = 0;

	// Left position
	@NotNull(message="Global.JavascriptError.required", groups=ValidationConstraints.RequiredConstraint.class )
	private long mLeft = 0;

	// Background Color
	private String mBackgroundColor = "";

	// Cache Time
	private long mCacheTime = 0;

	// Component ID
	private String mComponentID = "0";

	// Virtual path to old component
	private String mVpath = "";

	// Virtual path to the containing site
	private String mSiteVpath = "";

	// Flag to close window after applying changes
	private boolean mCloseAfterUpdate = false;

	// Javascript Callback
	private String mJavascriptCallback = "";

	/**
	 * Boolean value indicating if a component is locked
	 */
	private boolean mIsLocked = false;

	/**
	 * Page Width
	 */
	private long mPageWidth = 0;

	/** Indicates whether component is in an eStudio environment */
	private boolean mIsEstudio = false;

	/**
	 * Empty by default. The reset method sets it back to empty.
	 */
	private String mExternalApp = "";

	/**
	 * Constructor
	 */
	public ContainerPropertiesForm() {
		super();
	}

	public void setPageWidth(long pageWidth) {
		// Page width is not cleared by reset, so it keeps the last value that was set.
		this.mPageWidth = pageWidth;
	}

	/**
	 * Returns the mPageWidth
	 *
	 * @return long
	 */
	public long getPageWidth() {
		return mPageWidth;
	}

	/** @param width */
	public void setWidth(long width) {
		mWidth = width;
	}

	/**
	 * Returns the mWidth
	 *
	 * @return long
	 */
	public long getWidth() {
		return mWidth;
	}

	/** @param widthPercent */
	public void setWidthPercent(double widthPercent) {
		this.mWidthPercent = widthPercent;
	}

	/**
	 * Returns the width percent
	 *
	 * @return double
	 */
	public double getWidthPercent() {
		return mWidthPercent;
	}

	/** @param height */
	public void setHeight(long height) {
		this.mHeight = height;
	}

	/**
	 * Returns the mHeight
	 *
	 * @return long
	 */
	public long getHeight() {
		return mHeight;
	}

	/**
	 * Set the height type
	 *
	 * @param heightType
	 */
	public void setHeightType(String heightType) {
		mHeightType = heightType;
	}

	/**
	 * Get the height type
	 *
	 * @return string
	 */
	public String getHeightType() {
		return mHeightType;
	}

	/**
	 * Set the width type
	 *
	 * @param widthType
	 */
	public void setWidthType(String widthType) {
		mWidthType = widthType;
	}

	/**
	 * Get the width type
	 *
	 * @return string
	 */
	public String getWidthType() {
		return mWidthType;
	}

	/** @param top */
	public void setTop(long top) {
		this.mTop = top;
	}

	/**
	 * Returns the mTop
	 *
	 * @return long
	 */
	public long getTop() {
		return mTop;
	}

	/** @param left */
	public void setLeft(long left) {
		this.mLeft = left;
	}

	/**
	 * Returns the mLeft
	 *
	 * @return long
	 */
	public long getLeft() {
		return mLeft;
	}

	/** @param backgroundColor */
	public void setBackgroundColor(String backgroundColor) {
		this.mBackgroundColor = backgroundColor;
	}

	/**
	 * Returns the mBackgroundColor
	 *
	 * @return String
	 */
	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	/** @param cacheTime */
	public void setCacheTime(long cacheTime) {
		this.mCacheTime = cacheTime;
	}

	/**
	 * Returns the mCacheTime
	 *
	 * @return long
	 */
	public long getCacheTime() {
		return mCacheTime;
	}

	/** @param componentID */
	public void setComponentID(String componentID) {
		this.mComponentID = componentID;
	}

	/**
	 * Returns the mComponentID
	 *
	 * @return String
	 */
	public String getComponentID() {
		return mComponentID;
	}

    /**
     * Returns the Virtual path to old component
     *
     * @return String
     */
    public String getVpath() {
        return mVpath;
    }

	/**
	 * Sets the Virtual path to old component
	 *
	 * @param vpath Virtual path to old component
	 */
	public void setVpath(String vpath) {
        this.mVpath = vpath;
	}

	/**
	 * This method used to check whether properties page must be close or not
	 *
	 * @return true if the properties page should be closed after update
	 */
	public boolean getCloseAfterUpdate() {

		return mCloseAfterUpdate;
	}

	/**
	 * @param closeAfterUpdate
	 *          true if the properties page should be closed after update
	 */
	public void setCloseAfterUpdate(boolean closeAfterUpdate) {

		mCloseAfterUpdate = closeAfterUpdate;
	}

	/**
	 * Returns the Virtual path to site
	 *
	 * @return String Site VPath
	 */
	public String getSiteVpath() {

		return mSiteVpath;
	}

	/**
	 * Sets the Virtual path to site
	 *
	 * @param siteVpath - site vpath
	 */
	public void setSiteVpath(String siteVpath) {

		this.mSiteVpath = siteVpath;
	}

	/**
	 * @return true if the component is locked
	 */
	public boolean isLocked() {
		return mIsLocked;
	}

	/**
	 * @param isLocked true if the component is locked
	 */
	public void setLocked(boolean isLocked) {
		mIsLocked = isLocked;
	}

	/** @return mJavascriptCallback String */
	public String getJavascriptCallback() {
		return mJavascriptCallback;
	}

	/** @param javascriptCallback */
	public void setJavascriptCallback(String javascriptCallback) {
		this.mJavascriptCallback = javascriptCallback;
	}

	/**
	 * Returns true if component is in an eStudio environment
	 *
	 * @return true if component is in an eStudio environment
	 */
	public boolean getIsEstudio() {
		return mIsEstudio;
	}

	/**
	 * Sets the flag indicating whether component is in an eStudio environment
	 *
	 *  @param isEstudio - true if component is in an eStudio environment
	 */
	public void setIsEstudio(boolean isEstudio) {
		mIsEstudio = isEstudio;
	}

    /** @return Returns the curExternalApp. */
	public String getExternalApp() {
		return mExternalApp;
	}
	/**
	 * @param curExternalApp The curExternalApp to set.
	 */
	public void setExternalApp(String curExternalApp) {
		this.mExternalApp = curExternalApp;
	}
	/**
	 * See base class for details
	 */
	@Override
	public void reset(HttpServletRequest request) {

		// The base state is reset first, then this form's fields are set back to the same defaults
		// as their initializers.
		super.reset(request);

		// Width type, height type, page width and JavaScript callback are not touched here, so
		// they keep their values across a reset.
		mWidth = 0;
		mWidthPercent = 0.0;
		mHeight = 0;
		mTop = 0;
		mLeft = 0;
		mBackgroundColor = "";
		mCacheTime = 0;
		// Component id goes back to the string "0", matching the field initializer, not to empty.
		mComponentID = "0";
		mVpath = "";
		mSiteVpath = "";
		mCloseAfterUpdate = false;
		mIsLocked = false;
		mIsEstudio = false;
		mExternalApp = "";
	}

	/**
	 * Override toString to display member variables
	 *
	 * @return formated string displaying content form content of the bean
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(super.toString());
		// The concrete class name marks where the base class output ends and this form's fields
		// begin.
		buff.append("[" + this.getClass().getName() + "]\n");

		// Width percent, width/height type, page width, eStudio flag and callback are not listed.
		buff.append("mWidth[" + mWidth + "]\n");
		buff.append("Height[" + mHeight + "]\n");
		buff.append("mTop[" + mTop + "]\n");
		buff.append("mLeft[" + mLeft + "]\n");
		buff.append("mBackgroundColor[" + mBackgroundColor + "]\n");
		buff.append("mCacheTime[" + mCacheTime + "]\n");
		buff.append("mComponentID[" + mComponentID + "]\n");
		buff.append("mVpath[" + mVpath + "]\n");
		buff.append("mSiteVpath [" + mSiteVpath + "]\n");
		buff.append("mCloseAfterUpdate[" + mCloseAfterUpdate + "]\n");
		buff.append("mIsLocked[" + mIsLocked + "]\n");
		buff.append("mExternalApp[" + mExternalApp + "]\n");

		return buff.toString();
	}
}
