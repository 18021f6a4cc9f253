/*
 * Holds the collaborators and settings that rendering needs, filled in through setters, likely by
 * a bean container since getInstance fetches it by bean name. getRequestContext hands this whole
 * object to the RenderingManager, so that manager can read every setting here while building a
 * request context. Several fields start with working defaults: a LocaleFlyweights, a
 * LocaleFromRequest determiner, an AspHelper and the invalid-site error code. The data mapping,
 * session manager, rendering manager and user-agent manager stay null until they are set.
 */
package com.melvaza.livesite.runtime.rendering;

import com.melvaza.livesite.common.util.LocaleFlyweights;
import com.melvaza.livesite.common.web.useragent.UserAgentManager;
import com.melvaza.livesite.p13n.UserProfileService;
import com.melvaza.livesite.runtime.DataMapping;
import com.melvaza.livesite.runtime.LocaleDeterminer;
import com.melvaza.livesite.runtime.SessionManager;
import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.locale.LocaleFromRequest;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenderingConfig {
    protected DataMapping mDataMapping;
    protected SessionManager mSessionManager;
    protected UserProfileService mUserProfileService = null;
    /**
     * Defaults to 490, the invalid-site code defined on RenderingException, and can be overridden
     * with its setter.
     */
    protected int mInvalidSiteErrorCode = RenderingException.ERROR_INVALID_SITE;
    /**
     * Starts at -1 and stays there unless setClickStreamMaxSize is called.
     */
    protected int mClickStreamMaxSize = -1;
    /**
     * Bean name for the request context; it has no reader in this class, only the getter and
     * setter.
     */
    protected String mRequestContextBeanId = "runtime.RequestContext";
    protected RenderingManager mRenderingManager;
    protected LocaleFlyweights mLocaleFlyweights = new LocaleFlyweights();
	/**
	 * Locales are taken from the request unless another LocaleDeterminer is set.
	 */
	protected LocaleDeterminer mLocaleDeterminer = new LocaleFromRequest();
    protected String mContentRoot = null;
	protected UserAgentManager mUserAgentManager;
	protected AspHelper mAspHelper = new AspHelper();


	/**
	 * Looks up the bean under the given name and casts it. A bean of another type makes the cast
	 * throw ClassCastException.
	 */
	public static RenderingConfig getInstance(String pContext) {

        return (RenderingConfig)WebApplicationContextUtils.getBean(pContext);
    }


    /**
     * Delegates to the RenderingManager and passes this config along. It throws
     * NullPointerException if setRenderingManager was never called.
     */
    public BaseRequestContext getRequestContext(HttpServletRequest request, HttpServletResponse response) {
        return mRenderingManager.getRequestContext(request, response, this);
    }


    public void setDataMapping(DataMapping pDataMapping) {
        mDataMapping = pDataMapping;
    }


    public void setSessionManager(SessionManager pSessionManager) {
        mSessionManager = pSessionManager;
    }


    public DataMapping getDataMapping() {
        return mDataMapping;
    }


    public SessionManager getSessionManager() {
        return mSessionManager;
    }


    public int getInvalidSiteErrorCode() {
        return mInvalidSiteErrorCode;
    }


    public void setInvalidSiteErrorCode(int pInvalidSiteErrorCode) {
        mInvalidSiteErrorCode = pInvalidSiteErrorCode;
    }


    public UserProfileService getUserProfileService() {
        return mUserProfileService;
    }


    public void setUserProfileService(UserProfileService pUserProfileService) {
        mUserProfileService = pUserProfileService;
    }


    public String getRequestContextBeanId() {
        return mRequestContextBeanId;
    }


    public void setRequestContextBeanId(String pRequestContextBeanId) {
        mRequestContextBeanId = pRequestContextBeanId;
    }


    public RenderingManager getRenderingManager() {
        return mRenderingManager;
    }


    public void setRenderingManager(RenderingManager pRenderingManager) {
        mRenderingManager = pRenderingManager;
    }


    public int getClickStreamMaxSize() {
        return mClickStreamMaxSize;
    }


    public void setClickStreamMaxSize(int pClickStreamMaxSize) {
        mClickStreamMaxSize = pClickStreamMaxSize;
    }

    public LocaleFlyweights getLocaleFlyweights() {
        return mLocaleFlyweights;
    }


    public void setLocaleFlyweights(LocaleFlyweights pLocaleCache) {
        mLocaleFlyweights = pLocaleCache;
    }


    public LocaleDeterminer getLocaleDeterminer() {
        return mLocaleDeterminer;
    }

    public void setLocaleDeterminer(LocaleDeterminer pLocaleDeterminer)
    {
    	mLocaleDeterminer = pLocaleDeterminer;
    }


    public void setContentRoot(String pContentRoot) {
        mContentRoot = pContentRoot;
    }


    public String getContentRoot() {
        return mContentRoot;
    }

    public void setUserAgentManager(UserAgentManager userAgentManager){
       mUserAgentManager = userAgentManager;
    }

    public UserAgentManager getUserAgentManager(){
       return mUserAgentManager;
    }

	public AspHelper getAspHelper() {
		return mAspHelper;
	}

	/**
	 * This is the setter for the helper returned by getAspHelper, despite its different name. It
	 * replaces the default AspHelper.
	 */
	public void setAspFormBuilder(AspHelper aspFormBuilder) {
		mAspHelper = aspFormBuilder;
	}




}
