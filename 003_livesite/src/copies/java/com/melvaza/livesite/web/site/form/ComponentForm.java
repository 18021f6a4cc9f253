package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseDynamicForm;
import com.melvaza.livesite.system.Constants;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form backing LiveSite component editing.
 *
 */
public class ComponentForm extends BaseDynamicForm
{
    /**
     * Custom Serialization Key.
     */
    private static final long serialVersionUID = 1L;
    
    private String mDispatchMethod = "";    
    
    
    
    /**
     * Positions and sizes default to 0 and are restored to 0 by reset.
     */
    private long mWidth = 0;
    private double mWidthPercent = 0;
    private long mHeight = 0;
    private long mTop = 0;
    private long mLeft = 0;
    private String mBackgroundColor = "";
    private long mCacheTime = 0;
    private boolean mRenderInRuntime = true;


    /**
     * The three lock flags start as true, but reset sets them to false. A form reset before
     * populate reads as unlocked unless the request sends the flags.
     */
    private boolean mIsContainerPropertiesLocked = true;
    private String mName = "";
    private String mDescription = "";
    private String mHTML = "";
    private String mProperties = "";
    private boolean mIsPropertiesLocked =  true;
    private String mData = "";
    private boolean mIsDataLocked = true;
    private boolean mCloseAfterUpdate = false;
    private boolean mSubmitWorkflow = false;

    private boolean mLoadTopLeft = false;

    /**
     * -1 is both the initial value and the value reset restores.
     */
    private long mVersion = -1;
    
    private String mSelectedSkin = "";
    private String mInternalProperties;
    private String mComponentUrl;

    /**
     * The enum constant names are the accepted strings for setWidthType and the values returned by
     * getWidthType.
     */
    private enum mWidthTypes {percentage, absolute};
    private mWidthTypes mWidthType = mWidthTypes.absolute;

    private enum mHeightTypes {auto, absolute};
    private mHeightTypes mHeightType = mHeightTypes.absolute;

    /**
     * The dispatch method that is used to dispatch to the appropriate method.
     *
     * @return dispatch method.
     */
    public String getDispatchMethod()
    {
        return mDispatchMethod;
    }

    /**
     * Set the dispatch method.
     *
     * @param dispatchMethod dispatch method.
     */
    public void setDispatchMethod(final String dispatchMethod)
    {
        mDispatchMethod = dispatchMethod;
    }

    /**
     * Set the component width in pixels.
     *
     * @param width of component
     */
    public void setWidth(final long width)
    {
        mWidth = width;
    }

    /**
     * Get the component width in pixels.
     *
     * @return width
     */
    public long getWidth()
    {
        return mWidth;
    }

    /**
     * Set the component width in percentage.
     *
     * @param widthPercent width of component
     */
    public void setWidthPercent(final double widthPercent)
    {
        mWidthPercent = widthPercent;
    }

    /**
     * Get the component width in percentage.
     *
     * @return widthPercent
     */
    public double getWidthPercent()
    {
        return mWidthPercent;
    }

    /**
     * Set the component height.
     *
     * @param height of component
     */
    public void setHeight(long height)
    {
        mHeight = height;
    }

    /**
     * Get the component height.
     *
     * @return height
     */
    public long getHeight()
    {
        return mHeight;
    }

    /**
     * Set the component width type
     *
     * @param widthType as a String
     */
    public void setWidthType(String widthType)
    {
        // valueOf is case-sensitive and accepts only "percentage" or "absolute"; any other string
        // throws IllegalArgumentException, and null throws NullPointerException.
        mWidthType = mWidthTypes.valueOf(widthType);
    }

    /**
     * Get the component width type
     *
     * @return String width type
     */
    public String getWidthType()
    {
        // Returns the constant name, so the result can be passed back to setWidthType unchanged.
        return mWidthType.toString();
    }

    /**
     * Set the component height type
     *
     * @param heightType as a String
     */
    public void setHeightType(String heightType)
    {
        // Accepts only "auto" or "absolute", case-sensitive; other strings throw
        // IllegalArgumentException, and null throws NullPointerException.
        mHeightType = mHeightTypes.valueOf(heightType);
    }

    /**
     * Get the component height type
     *
     * @return String height type
     */
    public String getHeightType()
    {
        return mHeightType.toString();
    }



    /**
     * Set the component top position attribute.
     *
     * @param top of component
     */
    public void setTop(final long top)
    {
        mTop = top;
    }

    /**
     * Get the component top position attribute.
     *
     * @return top of component
     */
    public long getTop()
    {
        return mTop;
    }

    /**
     * Set the component left position attribute.
     *
     * @param left of component
     */
    public void setLeft(final long left)
    {
        mLeft = left;
    }

    /**
     * Get the component left position attribute.
     *
     * @return left of component
     */
    public long getLeft()
    {
        return mLeft;
    }

    /**
     * Set the component background color attribute.
     *
     * @param backgroundColor for component
     */
    public void setBackgroundColor(final String backgroundColor)
    {
        mBackgroundColor = backgroundColor;
    }

    /**
     * Get the component background color attribute.
     *
     * @return String background color for component
     */
    public String getBackgroundColor()
    {
        return mBackgroundColor;
    }

    /**
     * Set the component cache time.
     *
     * @param cacheTime cache time of component
     */
    public void setCacheTime(final long cacheTime)
    {
        mCacheTime = cacheTime;
    }

    /**
     * Get the component cache time.
     *
     * @return long cache time
     */
    public long getCacheTime()
    {
        return mCacheTime;
    }

    /**
     * Set the componentent can be rendered in runtime attribute.
     *
     * @param render boolean true if can be rendered on live site
     */
    public void setRenderInRuntime(final boolean render)
    {
        mRenderInRuntime = render;
    }

    /**
     * Get the getComponent can be rendered in runtime boolean attribute.
     *
     * @return boolean true if can be rendered in live site
     */
    public boolean getRenderInRuntime()
    {
        return mRenderInRuntime;
    }

    /**
     * Set the load component at top left position boolean attribute.
     *
     * @param loadTopLeft boolean true if should be loaded at top left position
     */
    public void setLoadTopLeft(final boolean loadTopLeft)
    {
        mLoadTopLeft = loadTopLeft;
    }

    /**
     * Get the load component at top left position boolean attribute.
     *
     * @return boolean true if should be loaded at top left position
     */
    public boolean getLoadTopLeft()
    {
        return mLoadTopLeft;
    }

    /**
     * Set the component name attribute.
     *
     * @param name of component
     */
    public void setName(final String name)
    {
        mName = name;
    }

    /**
     * Get the component name attribute.
     *
     * @return String component name
     */
    public String getName()
    {
        return mName;
    }
    /**
     * @return the mDescription
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * @param description the mDescription to set
     */
    public void setDescription(String description)
    {
        mDescription = description;
    }

    /**
     * Set the component HTML attribute.
     *
     * @param html string for component
     */
    public void setHTML(final String html)
    {
        mHTML = html;
    }

    /**
     * Get the component HTML attribute.
     *
     * @return String HTML string for component
     */
    public String getHTML()
    {
        return mHTML;
    }

    /**
     * Set the component properties attribute.
     *
     * @param properties string for component
     */
    public void setProperties(String properties)
    {
        mProperties = properties;
    }

    /**
     * Get the component properties attribute.
     *
     * @return String properties string for component
     */
    public String getProperties()
    {
        return mProperties;
    }
    /**
     * Set the component data attribute.
     *
     * @param data string for component
     */

    public void setData(String data)
    {
        mData = data;
    }

    /**
     * Get the component data attribute.
     *
     * @return String data string for component
     */
    public String getData()
    {
        return mData;
    }

    /**
     * Get the list of IDs of XSLs to delete
     *
     * @return an array of IDs.
     */
    public String[] getDeletedXSLIDs()
    {
        String[] deletedXSLIds;
        // The IDs come as one comma-separated form value. "a,b" gives [a, b], "a,,b" keeps an
        // empty middle entry, and "a," drops the trailing empty entry.
        String ids = getFirstFormValue("deletedXSLIDs");
        // An empty value gives an empty array rather than a one-element array holding "".
        if (ids.length() > 0)
        {
            deletedXSLIds = ids.split(",");
        }
        else
        {
            deletedXSLIds = new String[0];
        }
        return deletedXSLIds;
    }

    /**
     * Get selected XSL ID.
     *
     * @return String xsl ID
     */
    public String getSelectedXSLID()
    {
        return getFirstFormValue("xslSelect");
    }


    /**
     * Get all xsl IDs.
     *
     * @return String array of all xsl ids
     */
    public String[] getXSLIDs()
    {
        return getFormValueArray("xslid");
    }

    /**
     * Get the skin name.
     * @param xslid XSL ID
     *
     * @return String skin name with this XSL ID
     */
    public String getXSLSkinName(String xslid)
    {
        String value;
        // Per-XSL values are keyed as a prefix plus the XSL ID, e.g. "skinName:" plus "7" gives
        // "skinName:7".
        value = getFirstFormValue("skinName:" + xslid);
        return value;
    }


    /**
     * Get the XSL data.
     * @param xslid XSL ID
     *
     * @return String XSL data with this XSL ID
     */
    public String getXSLData(String xslid)
    {
        return getFirstFormValue("xsl:" + xslid);
    }

    /**
     * Get the IsDefault boolean attribute.
     * @param xslid XSL ID
     *
     * @return xsl flag
     */
    public boolean getXSLIsDefault(String xslid)
    {

        // True only when the value equals Constants.TRUE exactly; a missing value gives false.
        return getFirstFormValue("isDefault:" + xslid).equals(Constants.TRUE);

    }

    /**
     * Get the browser type.
     * @param xslid XSL ID
     * @return XSL Browser Type
     */
    public long getXSLBrowserType(String xslid)
    {
        // Throws NumberFormatException when the browser type value is empty or not a whole number.
        return Long.parseLong(getFirstFormValue("browserType:" + xslid));
    }


    /**
     * Get the skin content type.
     * @param xslid XSL ID
     * @return Content Type
     */
    public String getXSLSkinContentType(String xslid)
    {
        return getFirstFormValue("skinContentType:" + xslid);
    }

    /**
     * Get the skin page type.
     * @param xslid XSL ID
     * @return Page Type
     */
    public String getXSLSkinPageType(String xslid)
    {
        return getFirstFormValue("skinPageType:" + xslid);
    }


    /**
     * Get Rendering Engine.
     * @param xslid XSL ID
     * @return Rendering engine
     */
    public String getRenderingEngine(String xslid)
    {
        return getFirstFormValue("skinRenderingEngine:" + xslid);
    }




    /**
     * Get the XSL required page layout.
     * @param xslid XSL ID
     * @return Page layout required
     */
    public String getXSLSkinRequiredPageLayout(String xslid)
    {
        return getFirstFormValue("skinRequiredPageLayout:" + xslid);
    }

    /**
     * Gets indication to close component window after update.
     * @return boolean true if componet should be closed after next update operation. 
     */
    public boolean getCloseAfterUpdate()
    {
        return mCloseAfterUpdate;
    }

    /**
     * Set flag if component should closed after next update operation.
     * @param closeAfterUpdate boolean true if componet should be closed after next update operation
     */
    public void setCloseAfterUpdate(boolean closeAfterUpdate)
    {
    	mCloseAfterUpdate = closeAfterUpdate;
    }

    public boolean getSubmitWorkflow()
    {
        return mSubmitWorkflow;
    }

    public void setSubmitWorkflow(boolean submitWorkflow)
    {
    	mSubmitWorkflow = submitWorkflow;
    }
    
    /**
     * get version.
     * @return version
     */
    public long getVersion()
    {
        return mVersion;
    }

    /**
     *  Set version.
     * @param version
     */
    public void setVersion(long version)
    {
        this.mVersion = version;
    }
    
    public boolean isContainerPropertiesLocked()
    {
        return mIsContainerPropertiesLocked;
    }

    public void setContainerPropertiesLocked(boolean isContainerPropertiesLocked)
    {
    	mIsContainerPropertiesLocked = isContainerPropertiesLocked;
    }

    public boolean isDataLocked()
    {
        return mIsDataLocked;
    }

    public void setDataLocked(boolean isDataLocked)
    {
    	mIsDataLocked = isDataLocked;
    }
    
    public boolean isPropertiesLocked()
    {
        return mIsPropertiesLocked;
    }

    public void setPropertiesLocked(boolean isPropertiesLocked)
    {
    	mIsPropertiesLocked = isPropertiesLocked;
    }

    public String getSelectedSkin()
    {
        return mSelectedSkin;
    }

    public void setSelectedSkin(String selectedSkin)
    {
        this.mSelectedSkin = selectedSkin;
    }

    /**
     * Reset all properties to their default values prior to the populate method
     * being called.
     *
     * @param mapping
     *            ActionMapping behavior.
     * @param request
     *            request object.
     */
    @Override
    public void reset(final ActionMapping mapping,
            final HttpServletRequest request)
    {
        // Runs before Struts populates the form. Cache time, HTML, dispatch method, width and
        // height types, load-top-left, submit-workflow, internal properties and component URL are
        // not touched here and keep their previous values.
        super.reset(mapping, request);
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
        
        // Runtime rendering goes back to enabled, matching its initial value, while the lock flags
        // go to false.
        mRenderInRuntime = true;

    }
    
    /**
     * to String method .
     *
     * @return String
     */
    @Override
    public String toString()
    {
    	StringBuffer buff = new StringBuffer();
    	buff.append(super.toString());
    	buff.append("mName [" + mName + "]\n");
    	buff.append("mDescription [" + mDescription + "]\n");
    	buff.append("mSelectedSkin [" + mSelectedSkin + "]\n");
    	buff.append("mData [" + mData + "]\n");
    	buff.append("mProperties [" + mProperties + "]\n");
    	buff.append("mInternalProperties [" + mInternalProperties + "]\n");
    	buff.append("mWidth [" + mWidth  + "]\n");
    	buff.append("mWidthType [" + mWidthType  + "]\n");
    	buff.append("mHeight [" + mHeight  + "]\n");
    	buff.append("mHeightType [" + mHeightType  + "]\n");
    	buff.append("mWidthPercent [" + mWidthPercent + "]\n");
    	buff.append("mTop [" + mTop + "]\n");
    	buff.append("mLeft [" + mLeft + "]\n");
    	buff.append("mBackgroundColor [" + mBackgroundColor + "]\n");
    	buff.append("mCacheTime [" + mCacheTime + "]\n");
    	buff.append("mRenderInRuntime [" + mRenderInRuntime + "]\n");
    	buff.append("mCloseAfterUpdate [" + mCloseAfterUpdate + "]\n");
    	buff.append("mDispatchMethod [" + mDispatchMethod + "]\n");
    	// getDeletedXSLIDs reads the underlying form, so it is only dumped when a form map is
    	// present.
    	if(getForm() != null)
    	{
	    	buff.append("deletedXSLIDs {" 
	    			+ Arrays.asList(getDeletedXSLIDs()) + "}\n");
    	}
    	buff.append("version {" + mVersion + "}\n");
    	buff.append("mIsContainerPropertiesLocked {" + mIsContainerPropertiesLocked  + "}\n");
    	buff.append("mIsDataLocked {" + mIsDataLocked  + "}\n");
    	buff.append("mIsPropertiesLocked {" + mIsPropertiesLocked  + "}\n");
    	
    	return buff.toString();
    }

    /**
     * getInternalProperties .
     *
     * @return String
     */	
	public String getInternalProperties()
	{
		return mInternalProperties;
	}

    /**
     * setInternalProperties .
     * @param props 
     */	
	public void setInternalProperties(String props)
	{
		mInternalProperties = props;
		
	}

    /**
     * getComponentUrl .
     *
     * @return String
     */	
	public String getComponentUrl()
	{
		return mComponentUrl;
		
	}

    /**
     * setComponentUrl .
     * @param componentUrl
    */	
	public void setComponentUrl(String componentUrl)
	{
		mComponentUrl = componentUrl;
		
	}
}
