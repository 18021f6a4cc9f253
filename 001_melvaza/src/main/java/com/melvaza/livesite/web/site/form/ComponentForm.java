/*
 * Holds what a component edit form submits: layout numbers (size, position, background, cache
 * time), content strings (name, description, HTML, properties, data), lock flags, version,
 * selected skin, id and vpaths, each kept in a plain field behind bean accessors. Values for each
 * rendering engine are not stored in fields; they are read on demand from the base dynamic form's
 * values, under keys built from a prefix, a colon and an XSL id taken from getXSLIDs. reset clears
 * a chosen subset of the fields after the base form's own reset, and toString dumps the fields and
 * the deleted XSL ids as text.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseDynamicForm;
import com.melvaza.livesite.system.Constants;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * Form class for components
 *
 */
public class ComponentForm extends BaseDynamicForm {
  
	private static final long serialVersionUID = 1L;
	/**
	 * Not cleared by reset, so a reused instance keeps the last dispatch method until it is set
	 * again.
	 */
	private String mDispatchMethod = "";
  private long mWidth = 0;
  private double mWidthPercent = 0;
  private long mHeight = 0;
  private long mTop = 0;
  private long mLeft = 0;
  private String mBackgroundColor = "";
  private long mCacheTime = 0;
  /**
   * The only flag here that starts true, and reset sets it back to true rather than false.
   */
  private boolean mRenderInRuntime = true;
  private boolean mIsContainerPropertiesLocked = false;

  private String mName = "";
  private String mDescription = "";
  private String mHTML = "";
  private String mProperties = "";
  private boolean mIsPropertiesLocked = false;
  private String mData = "";
  private boolean mIsDataLocked = false;
  private boolean mCloseAfterUpdate = false;
  private boolean mSubmitWorkflow = false;
  private boolean mLoadTopLeft = false;
 
  /**
   * Starts at -1 and reset restores -1, while the other numeric fields start and reset at 0.
   */
  private long mVersion = -1;

  private String mSelectedSkin = "";
  
  /** Internal properties **/
  private String mInternalProperties;
  
  /** Component URL **/
  private String mComponentUrl;
  
  /**
   * The constants are lowercase on purpose to match the submitted text, because valueOf in
   * setWidthType needs the exact names "percentage" or "absolute", and getWidthType hands the same
   * names back through toString; renaming a constant changes which strings the form accepts.
   */
  private enum mWidthTypes { percentage, absolute };
  /**
   * Starts as absolute and is not touched by reset, like mHeightType below.
   */
  private mWidthTypes mWidthType = mWidthTypes.absolute;
  private enum mHeightTypes { auto, absolute };
  private mHeightTypes mHeightType = mHeightTypes.absolute;
  /**
   * Overrides the base form's id accessors, so the id lives in this field as text, "-1" until set;
   * reset leaves it unchanged.
   */
  private String mID = "-1";
  
  /** Vpath of DCA component */
  private String mVpath = "";
  
  /** Vpath of site root */
  private String mSiteVpath = "";
  
  /** Vpath of CWD */
  private String mCWDVpath = "";
  

  public ComponentForm(){/*no action required*/}
  
  @Override
  public String getID() {
    return mID;
  }
  
  @Override
  public void setID(String id) {
    mID = id;
  }

  /**
   * @return Returns the dispatchMethod.
   */
  public String getDispatchMethod() {
    return mDispatchMethod;
  }
  /**
   * @param dispatchMethod The dispatchMethod to set.
   */
  public void setDispatchMethod(String dispatchMethod) {
    mDispatchMethod = dispatchMethod;
  }

  public void setWidth(long width) {
    mWidth = width;
  }
  
  public long getWidth() {
    return mWidth;
  }
  
  public void setWidthPercent(double widthPercent) {
    mWidthPercent = widthPercent;
  }
  
  public double getWidthPercent() {
    return mWidthPercent;
  }
  
  public void setHeight(long height) {
    mHeight = height;
  }
  
  public long getHeight() {
    return mHeight;
  }
  
  public void setWidthType(String widthType) {
    // valueOf is case-sensitive: "Percentage" throws IllegalArgumentException and null throws
    // NullPointerException, and in both cases mWidthType keeps its old value because the
    // assignment never runs.
    mWidthType = mWidthTypes.valueOf(widthType);  
  }

  public String getWidthType() {
    return mWidthType.toString();
  }
  
    public void setHeightType(String heightType) {
        // Follows the same rule as setWidthType, accepting only "auto" or "absolute" exactly.
        mHeightType = mHeightTypes.valueOf(heightType);  
    }
  
    public String getHeightType() {
        return mHeightType.toString();
    }
    
  public void setTop(long top) {
    mTop = top;
  }
  
  public long getTop() {
    return mTop;
  }
  
  public void setLeft(long left) {
    mLeft = left;
  }
  
  public long getLeft() {
    return mLeft;
  }
  
  public void setBackgroundColor(String backgroundColor) {
    mBackgroundColor = backgroundColor;
  }
  
  public String getBackgroundColor() {
    return mBackgroundColor;
  }
  
  public void setCacheTime(long cacheTime) {
    mCacheTime = cacheTime;
  }
  
  public long getCacheTime() {
    return mCacheTime;
  }
  
  public void setRenderInRuntime(boolean render) {
    mRenderInRuntime = render;
  }
  
  public boolean getRenderInRuntime() {
    return mRenderInRuntime;
  }
  
  public void setLoadTopLeft(boolean loadTopLeft) {
      mLoadTopLeft = loadTopLeft;
  }
  
  public boolean getLoadTopLeft() {
      return mLoadTopLeft;
  }
  
  public void setName(String name) {
    mName = name;
  }
  
  public String getName() {
    return mName;
  }
  
  public String getDescription() {
    return mDescription;
  }
  
  public void setDescription(String description) {
    mDescription = description;
  }

  public void setHTML(String html) {
    mHTML = html;
  }
  
  public String getHTML() {
    return mHTML;
  }

  public void setProperties(String properties) {
    mProperties = properties;
  }
  
  public String getProperties() {
    return mProperties;
  }

  public void setData(String data) {
    mData = data;
  }
  
  public String getData() {
    return mData;
  }

  /**
   * @return deleted xsl ids as a string array
   */
  public String[] getDeletedXSLIDs() {
    // The ids come as one comma-separated value, e.g. "4,7" gives ["4", "7"]; String.split drops
    // trailing empty parts, so "4,7," also gives two ids, while "4,,7" keeps an empty id in the
    // middle.
    String ids = getFirstFormValue("deletedXSLIDs");
    // An empty value gives an empty array rather than split's one-element array holding an empty
    // string.
    if(ids.length() > 0) {
      return ids.split(",");
    } else {
      return new String[0];
    }
  }

  /**
   * @return Returns the selectedXSLID.
   */
  public String getSelectedXSLID() {
    // The id chosen in the "xslSelect" field, read from the raw form values rather than a field.
    return getFirstFormValue("xslSelect");
  }

  /**
   * If no xslSelect drop down this will be a fixed static value from template
   * 
   * @return all rendering engines associated with component type
   */
  public String[] getXSLIDs() {
    // Every posted "xslid" value; each id is the suffix the per-engine getters below append to
    // their key prefixes.
    return getFormValueArray("xslid");
  }

    public String getXSLSkinName(String xslid) {
        // For xslid "12" this reads the form value "skinName:12"; every getter down to
        // getXSLSkinRequiredPageLayout uses the same prefix, colon, id scheme, so the page must
        // post one field per prefix for each id.
        return getFirstFormValue("skinName" + ":" + xslid);
  }

    public String getXSLData(String xslid) {
        return getFirstFormValue("xsl" + ":" + xslid);
  }
  
    public boolean getXSLIsDefault(String xslid) {
        // Only an exact match with Constants.TRUE counts as true, so any other text, including a
        // different case, gives false.
        return getFirstFormValue("isDefault" + ":" + xslid).equals(Constants.TRUE);
  }

    public long getXSLBrowserType(String xslid) {
        // There is no default: an empty or non-numeric value makes Long.parseLong throw
        // NumberFormatException to the caller.
        return Long.parseLong(getFirstFormValue("browserType" + ":" + xslid));
  }

    public String getXSLSkinContentType(String xslid) {
        return getFirstFormValue("skinContentType" + ":" + xslid);
  }

    public String getXSLSkinPageType(String xslid) {
        return getFirstFormValue("skinPageType" + ":" + xslid);
  }

    public String getRenderingEngine(String xslid) {
        return getFirstFormValue("skinRenderingEngine" + ":" + xslid);
  }

    public String getXSLSkinRequiredPageLayout(String xslid) {
        return getFirstFormValue("skinRequiredPageLayout" + ":" + xslid);
  }

  public boolean getCloseAfterUpdate() {
    return mCloseAfterUpdate;
  }  

  public void setCloseAfterUpdate(boolean closeAfterUpdate) {
    mCloseAfterUpdate = closeAfterUpdate;
  }  
  
  public boolean getSubmitWorkflow() {
    return mSubmitWorkflow;
  }  

  public void setSubmitWorkflow(boolean submitWorkflow) {
    mSubmitWorkflow = submitWorkflow;
  }  
  
  public long getVersion() {
    return mVersion;
  }
    
  public void setVersion(long version) {
    mVersion = version;
  }

    
  
  /**
   * @return the mIsContainerPropertiesLocked
   */
  public boolean isContainerPropertiesLocked() {
    return mIsContainerPropertiesLocked;
  }

  /**
   * @param isContainerPropertiesLocked the mIsContainerPropertiesLocked to set
   */
  public void setContainerPropertiesLocked(boolean isContainerPropertiesLocked) {
    mIsContainerPropertiesLocked = isContainerPropertiesLocked;
  }

  
  /**
   * @return Returns the isDataLocked.
   */
  public boolean isDataLocked() {
    return mIsDataLocked;
  }
  
  /**
   * @param isDataLocked The isDataLocked to set.
   */
  public void setDataLocked(boolean isDataLocked) {
    mIsDataLocked = isDataLocked;
  }
  
  /**
   * @return Returns the isPropertiesLocked.
   */
  public boolean isPropertiesLocked() {
    return mIsPropertiesLocked;
  }

  /**
   * @param isPropertiesLocked The isPropertiesLocked to set.
   */
  public void setPropertiesLocked(boolean isPropertiesLocked) {
    mIsPropertiesLocked = isPropertiesLocked;
  }

  /**
   * @return Returns the selectedSkin.
   */
  public String getSelectedSkin() {
    return mSelectedSkin;
  }
  
  /**
   * @param selectedSkin The selectedSkin to set.
   */
  public void setSelectedSkin(String selectedSkin) {
    mSelectedSkin = selectedSkin;
  }
  
  /* (non-Javadoc)
   * @see com.melvaza.livesite.common.web.form.BaseDynamicForm#reset(javax.servlet.http.HttpServletRequest)
   */
  @Override
  public void reset(HttpServletRequest request) {
    // The base form is reset first, then this class's fields are set back to their declared
    // starting values.
    super.reset(request);
    
    // Only the fields below are reset; dispatch method, cache time, load-top-left,
    // submit-workflow, width and height types, id, HTML, internal properties, component URL and
    // the vpaths keep their values.
    mName = "";
    mDescription = "";
    mSelectedSkin = "";
    mProperties = "";
    mData = "";
    mWidth = 0;
    mHeight = 0;
    mWidthPercent = 0;
    mTop = 0;
    mLeft = 0;
    mBackgroundColor = "";
    mCloseAfterUpdate = false;
    mVersion = -1;
    mIsContainerPropertiesLocked = false;
    mIsDataLocked = false;
    mIsPropertiesLocked = false;
    mRenderInRuntime = true;
  }

  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append(super.toString());
    
    buff.append("mName [" + mName + "]\n");
    buff.append("mDescription [" + mDescription + "]\n");
    buff.append("mSelectedSkin [" + mSelectedSkin + "]\n");
    buff.append("mData [" + mData + "]\n");
    buff.append("mProperties [" + mProperties + "]\n");
    // Has no declared starting value, so it prints as "null" until setInternalProperties is
    // called.
    buff.append("mInternalProperties [" + mInternalProperties + "]\n");
    buff.append("mWidth [" + mWidth + "]\n");
    buff.append("mWidthType [" + mWidthType + "]\n");
    buff.append("mHeight [" + mHeight + "]\n");
    buff.append("mHeightType [" + mHeightType + "]\n");
    buff.append("mWidthPercent [" + mWidthPercent + "]\n");
    buff.append("mTop [" + mTop + "]\n");
    buff.append("mLeft [" + mLeft + "]\n");
    buff.append("mBackgroundColor [" + mBackgroundColor + "]\n");
    buff.append("mCacheTime [" + mCacheTime + "]\n");
    buff.append("mRenderInRuntime [" + mRenderInRuntime + "]\n");
    buff.append("mCloseAfterUpdate [" + mCloseAfterUpdate + "]\n");
    buff.append("mDispatchMethod [" + mDispatchMethod + "]\n");
    // The deleted ids are listed only when a backing form is present, since getDeletedXSLIDs reads
    // from the form values and not from a field.
    if (getForm() != null) {
      buff.append("deletedXSLIDs {"+Arrays.asList(getDeletedXSLIDs())+"}\n");
    }
    buff.append("version {"+mVersion+"}\n");
    buff.append("mIsContainerPropertiesLocked {"+mIsContainerPropertiesLocked+"}\n");
    buff.append("mIsDataLocked {"+mIsDataLocked+"}\n");
    buff.append("mIsPropertiesLocked {"+mIsPropertiesLocked+"}\n");
    
    return buff.toString();
  }

    
  /**
   * Get internal properties
   * @return internal properties
   */
  public String getInternalProperties() {
	  return mInternalProperties;
  }
  
  /**
   * Set internal properties
   * @param props
   */
  public void setInternalProperties (String props) {
	  mInternalProperties = props;
  }



    /**
     * @return the componentUrl
     */
    public String getComponentUrl() {
        return mComponentUrl;
    }



    /**
     * @param componentUrl the componentUrl to set
     */
    public void setComponentUrl(String componentUrl) {
        // Stored as given with no checks; like mInternalProperties it is null until set and reset
        // does not clear it.
        mComponentUrl = componentUrl;
    }
  
    /**
     * 
     * @return vpath of DCA component.
     */
    @Override
    public String getVpath() {
        return mVpath;
    }
  
    /**
     * 
     * @param vpath set vpath.
     */
    @Override
    public void setVpath(String vpath) {
        // Overrides the base form's vpath accessor, keeping the vpath in this field; it starts as
        // an empty string.
        mVpath = vpath;
    }
    
    /**
     * 
     * @return current working page vpath.
     */
    @Override
    public String getCWDVpath() {
    	return mCWDVpath;
    }
    
    /**
     * 
     * @param cwdVpath set current working page vpath.
     */
    public void setCWDVpath(String cwdVpath) {
    	// Unlike the getter above, this setter carries no @Override and writes only this class's
    	// field.
    	mCWDVpath = cwdVpath;
    }
    
}
