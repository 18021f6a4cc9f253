package com.melvaza.livesite.runtime.rendering;

import com.melvaza.livesite.common.text.GenericMessageResources;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalAjaxOutputGenerator;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.FileSystemDal;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.page.json.ComponentModelConverter;
import com.melvaza.livesite.model.rendering.PageType;
import com.melvaza.livesite.p13n.LoginUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.controller.EUFormSubmissionController;
import com.melvaza.livesite.runtime.controller.RuntimeControllerExecutor;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.BaseUserClickStream;
import com.melvaza.livesite.runtime.impl.BaseUserSession;
import com.melvaza.livesite.runtime.impl.RuntimeMessageResources;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.runtime.page.PageTokenContainer;
import com.melvaza.livesite.runtime.page.PageTokenFactory;
import com.melvaza.livesite.runtime.servlet.LiveSiteRequest;
import com.melvaza.livesite.runtime.servlet.LiveSiteResponseWrapper;
import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.system.config.SiteConfig;
import com.melvaza.livesite.system.config.SiteConfigImpl;
import com.opentext.ocde.transform.engine.processor.ContentOptimizationProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.WebApplicationContext;

/**
 * This class handles all user requests that will result in output being given
 * back to the HttpServletResponse.
 * <p>
 */
public abstract class RenderingManager {
	protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * The content type header value used to identify multipart requests
	 */
	final static String MULTIPART_FORM_DATA = "multipart/form-data";

	/**
	 * XPath to the parameters that were set during AJAX controller execution (in the whole model or the part
	 * that selectXpath selects)
	 */
	final static String XPATH_AJAX_REQUEST_HEADERS = "(//External/Parameters/Datum[@Name='RequestHeaders'])";

        // Following maps contain the information about if CTL flag of page is enabled ,
        // Map<<pageId , isCTLFlagEnabled>
        private static Map<String, Boolean> pagesCTLStatusMap = new ConcurrentHashMap<>();

        // Map<<pageId , livemodifiedTime, for clearing the cache when livemodified time is more than cache clear time>>
        private static Map<String, Long> ctlPagesCacheClearData = new ConcurrentHashMap<>();

	protected RenderingManager() {
	}

	/**
	 * Profiling Utility Reset the profiling timer to the input message
	 *
	 * @parameter timer EventTimer
	 * @parameter message String[]
	 */
	protected void profile(EventTimer timer, String... messages) {
		if (null != timer) {
			StringBuilder buf = new StringBuilder();
			for (String message : messages) {
				buf.append(message);
			} // end for
			String message = buf.toString();
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(message);
			} // end if
			if (timer != null) {
				timer.set(message);
			} // end if
		} // end if
	}

	/**
	 * Gets the RequestContext for this request, creating and storing it in the
	 * request if it does not exist yet
	 *
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @param config
	 *            RenderingConfig
	 */
	public BaseRequestContext getRequestContext(HttpServletRequest request, HttpServletResponse response,
			RenderingConfig config) {
		EventTimer timer = null;

		mLogger.debug("getRequestContext:  Getting RequestContext");

		if (mLogger.isInfoEnabled()) {
			timer = new EventTimer("RenderingManager.getRequestContext");
		} // end if

		// Core objects - RequestContext is available throughout the request
		BaseRequestContext context = (BaseRequestContext) request.getAttribute("runtime.RequestContext");
		if (null == context) {
			profile(timer, "getRequestContext:  Creating RequestContext");
			WebApplicationContext appContext = WebApplicationContextUtils
					.getApplicationContext();
			context = (BaseRequestContext) appContext.getBean(config.getRequestContextBeanId());

			profile(timer, "getRequestContext:  Setting up RequestContext");
			context.setRenderingConfig(config);
			context.setRequest(request);
			context.setApplicationContext(appContext);
			context.setResponse(response);
			Locale locale = context.getLocale();
			context.setMessageResources(createMessageResources(locale != null ? locale : Locale.getDefault()));
			SiteConfig dummyConfig = new SiteConfigImpl(ApplicationConfig.getInstance(appContext).getGlobalConfig());
			context.setSiteConfig(dummyConfig);

			profile(timer, "getRequestContext:  Setting up OpenSessionsInViewHelper");
			OpenSessionsInViewHelper openSessionsInViewHelper = (OpenSessionsInViewHelper) appContext
					.getBean("runtime.rendering.OpenSessionsInView");
			context.setOpenSessionsInViewHelper(openSessionsInViewHelper);

			request.setAttribute("runtime.RequestContext", context);
		} // end if

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("getRequestContext:  Got RequestContext");
		} // end if
		if (mLogger.isInfoEnabled()) {
			timer.reset();
			mLogger.info(timer);
		} // end if
		return context;
	}

	protected GenericMessageResources createMessageResources(Locale locale) {
		return new RuntimeMessageResources(locale);
	}

	/**
	 * This is the main method to handle all user requests
	 *
	 * @param context
	 *            BaseRequestContext
	 */
	public void render(BaseRequestContext context) throws Exception {

		EventTimer timer = null;

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("render:  preRender: " + context.getRequest().getRequestURI());
		} // end if
		if (mLogger.isInfoEnabled()) {
			timer = new EventTimer("RenderingManager.render: " + context.getRequest().getRequestURI());
			timer.set("preRender");
		} // end if
		preRender(context);
		try {
			profile(timer, "render:  Determine Goal");
			doSetupGoals(context);
			ForwardAction fa;
			if (context.getRenderingState().getRenderingGoal().equals(RenderingGoal.EXCLUDE)) {
				profile(timer, "render:  doExclude");
				doExclude(context);
			} else {
				profile(timer, "render:  doSetUp");
				doSetUp(context);
				fa = executePreControllers(context, timer);
				if (fa != null) {
					profile(timer, "render:  doForwardAction");
					doForwardAction(context, fa);
				} else {
					if (isMobilePageGoal(context)) {
						// doProcessMobileContentInPage reads the page from the wrapper; an embedded page's
						// wrapper writes nothing to the response of the page that embeds it
						context.setResponse(new LiveSiteResponseWrapper(context.getResponse(),
								context.getMode() != RequestContext.ContextMode.EMBEDDED));
					}
					if (isErrorPageGoal(context)) {
						profile(timer, "render:  renderErrorPageGoal");
						renderErrorPageGoal(context);
					} else if (isAjaxGoal(context)) {
						profile(timer, "render:  renderAjaxGoal");
						renderAjaxGoal(context);
					} else if (isAsyncGoal(context)) {
						profile(timer, "render:  renderAsyncGoal");
						renderAsyncGoal(context);
					} else if (isPageGoal(context)) {
						profile(timer, "render:  renderPageGoal");
						renderPageGoal(context);
					} else {
						mLogger.error("render:  ERROR_INVALID_REQUEST");
						throw new RenderingException(RenderingException.ERROR_INVALID_REQUEST, "Unknown Goal");
					} // end if/else if/...

					profile(timer, "render:  doFinalizeRendering");
					doFinalizeRendering(context);

					if (isMobilePageGoal(context)) {
						// Mobile Content Optimization
						profile(timer, "render:  doProcessMobileContentInPage");
						doProcessMobileContentInPage(context);
					}
				} // end if
			} // end if
		} // end try
		catch (RenderingException e) {
			handleException(context, e);
		} // end catch RenderingException
		catch (RuntimeException e) {
			handleException(context, e);
		} // end catch Exception
		finally {
			profile(timer, "render:  postRender");
			postRender(context);
			profile(timer, "render:  doFlushResponse");
			doFlushResponse(context);
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Done rendering: " + context.getRequest().getRequestURI());
			} // end if
			if (mLogger.isInfoEnabled()) {
				timer.reset();
				mLogger.info(timer);
			} // end if
		} // end try/catch/finally
	}

	/**
	 * Hook called before a request is rendered
	 *
	 * @param context
	 *            BaseRequestContext
	 */
	public void preRender(BaseRequestContext context) throws Exception {
	}

	/**
	 * This method closes out handling all user requests
	 *
	 * @param context
	 *            BaseRequestContext
	 */
	public void postRender(BaseRequestContext context) throws Exception {

		EventTimer timer = null;

		if (mLogger.isInfoEnabled()) {
			timer = new EventTimer("RenderingManager.postRender: " + context.getRequest().getRequestURI());
		} // end if
		profile(timer, "cleanup:  doCleanupSessionsInView");
		if (!isExcludeGoal(context) && !isForwardGoal(context)) {
			context.getOpenSessionsInViewHelper().cleanupSessionFactories();
		}

		if (mLogger.isInfoEnabled()) {
			timer.reset();
			mLogger.info(timer);
		} // end if
	}

	/**
	 * This method is used to render an error page
	 *
	 * @param context
	 *            BaseRequestContext
	 */
	protected void renderErrorPageGoal(BaseRequestContext context) {

		// set error status
		context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
		renderPageGoal(context);
	}

	/**
	 * This method flushes the output.
	 *
	 */
	public void doFlushResponse(BaseRequestContext context) throws Exception {
		if (context.getResponse() instanceof LiveSiteResponseWrapper) {
			mLogger.debug("RenderingManager doFlushOutput: flushing output");
			context.getResponse().flushBuffer();
		} // end if
	}

	/**
	 * This method is used to render the page
	 *
	 * @param context
	 *            BaseRequestContext
	 */
	protected void renderPageGoal(BaseRequestContext context) {
		EventTimer timer = null;
		if (mLogger.isInfoEnabled()) {
			timer = new EventTimer("RenderingManager.renderPageGoal");
		} // end if
		PageType pageType = context.getPageLayoutConfig().getPageType();
		if (null != pageType) {
			if (mLogger.isInfoEnabled()) {
				timer.set("doSetContentType pageType");
			} // end if
			doSetContentType(context, pageType.getOutput().getContentType());
		} else {
			if (mLogger.isInfoEnabled()) {
				timer.set("doSetContentType text/html");
			} // end if
			doSetContentType(context, "text/html");
		} // end if
		if (mLogger.isInfoEnabled()) {
			timer.set("doSetupResponseHeader");
		} // end if
		doSetupResponseHeader(context);

		if (mLogger.isInfoEnabled()) {
			timer.set("doOutputPage");
		} // end if
		doOutputPage(context);
		if (mLogger.isInfoEnabled()) {
			timer.reset();
			mLogger.info(timer);
		} // end if
	}

	/**
	 * Executes Ajax requests from components
	 * 
	 * @param context
	 *            BaseRequestContext
	 */
	protected void renderAjaxGoal(BaseRequestContext context) {
		doSetContentType(context, "text/xml");
		doSetupResponseHeader(context);
		doOutputComponentModel(context);
	}

	/**
	 * Executes Async requests from components, either model or rendered content
	 * 
	 * @param context
	 *            BaseRequestContext
	 */
	protected void renderAsyncGoal(BaseRequestContext context) {
		doSetupResponseHeader(context);
		switch (context.getAsyncAction()) {
		case MODEL:
			doSetContentType(context, "text/xml");
			doOutputComponentModel(context);
			break;
		case RENDER:
			doSetContentType(context, "text/html");
			doOutputComponent(context);
			break;
		default:
			throw new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Async action not supported: " + context.getAsyncAction().toString());
		}
	}

	/**
	 * This method checks if the Exclude Goal is requested
	 *
	 * @param context
	 *            BaseRequestContext
	 * @return boolean
	 */
	protected abstract boolean isExcludeGoal(BaseRequestContext context);

	/**
	 * This method checks if the PageError Goal is requested
	 *
	 * @param context
	 *            BaseRequestContext
	 * @return boolean
	 */
	protected boolean isErrorPageGoal(BaseRequestContext context) {

		// Rendering the Error page
		if (context.getRenderingState().getRenderingGoal().equals(RenderingGoal.ERROR)) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Rendering Site Error Page");
			} // end if
			return true;
		} // end if

		return false;
	}

	/**
	 * This method checks if the Forward Goal is requested
	 *
	 * @param context
	 *            BaseRequestContext
	 * @return boolean
	 */
	protected abstract boolean isForwardGoal(BaseRequestContext context);

	/**
	 * This method checks if the ajax Goal is requested
	 *
	 * @param context
	 *            BaseRequestContext
	 *
	 * @return boolean
	 */
	protected abstract boolean isAjaxGoal(BaseRequestContext context);

	/**
	 * This method checks if Async action is needed
	 *
	 * @param context
	 *            BaseRequestContext
	 *
	 * @return boolean
	 */
	protected abstract boolean isAsyncGoal(BaseRequestContext context);

	/**
	 * This method checks if the Page Goal is requested
	 *
	 * @param context
	 *            BaseRequestContext
	 *
	 * @return boolean
	 */
	protected abstract boolean isPageGoal(BaseRequestContext context);

	/**
	 * This method checks if the Mobile Page Goal is requested
	 *
	 * @param context
	 *            BaseRequestContext
	 *
	 * @return boolean
	 */
	protected abstract boolean isMobilePageGoal(BaseRequestContext context);

	/**
	 * This method determines what the rendering goal for the request is
	 *
	 * @param context
	 *            BaseRequestContext
	 */
	public void doSetupGoals(BaseRequestContext context) {

		RenderingState renderingState = context.getRenderingState();

		if (isExcludeGoal(context)) {
			renderingState.setRenderingGoal(RenderingGoal.EXCLUDE);
		} else if (isForwardGoal(context)) {
			renderingState.setRenderingGoal(RenderingGoal.FORWARD);
		} else if (isAjaxGoal(context)) {
			renderingState.setRenderingGoal(RenderingGoal.AJAX);
		} else if (isPageGoal(context)) {
			renderingState.setRenderingGoal(RenderingGoal.PAGE);
		}
	}

	/**
	 * This method sets up the RenderingState determining the Site the Page Layout
	 * and Page
	 *
	 * @param context
	 *            RuntimeRequestContext
	 */
	public void doSetUp(BaseRequestContext context) {

		EventTimer timer = null;

		try {
			mLogger.debug("setUp:  doSetupSessionsInView");
			if (mLogger.isInfoEnabled()) {
				timer = new EventTimer("RenderingManager.setUp: " + context.getRequest().getRequestURI());
				timer.set("doSetupSessionsInView");
			} // end if

			profile(timer, "setUp:  doSetupSite");
			doSetupSite(context);

			profile(timer, "setUp:  doSetupMasterSite");
			doSetupMasterSite(context);

			profile(timer, "setUp:  doSetupUserSession");
			doSetupUserSession(context);

			profile(timer, "setUp:  doSetRefererHistory");
			doSetRefererHistory(context);

			profile(timer, "setUp:  doSetUserAgent");
			doSetUserAgent(context);

			profile(timer, "setUp:  doSetupUserProfile");
			doSetupUserProfile(context);

			profile(timer, "setUp:  doSetupRequestLocale");
			doSetupRequestLocale(context);

			profile(timer, "setUp:  doSetupDispatchToLocaleSite");
			doDispatchToLocaleSite(context);

			profile(timer, "setUp:  doSetupPageName");
			doSetupPageName(context);

			profile(timer, "setUp:  doSetupPage");
			doSetupPage(context);
			profile(timer, "setUp:  doSetupPage completed");

		} finally {
			profile(timer, "setUp:  complete");
			if (mLogger.isInfoEnabled()) {
				timer.reset();
				mLogger.info(timer);
			} // end if
		}

	}

       /**
	 * This method check the CTL(Context Target Content) winner data(metafile) to
	 * find the page association from the metadata and if found then turn on the CTL Flag for that page
	 * since we do not need to see any final page but only the content or component of the page therefore 
         * we are going for page id but targeting the child components of that page
	 * @param context
	 *            RuntimeRequestContext
	 */
    protected void doSetupOptimostWinnerContext(BaseRequestContext context) {
        String pageId = null;

        context.setCTLFlag(false);
        if (context.getMode().equals(RequestContext.ContextMode.RUNTIME)) {
            RuntimeRequestContext runtimeRequestContext = (RuntimeRequestContext) context;
            if (runtimeRequestContext.getPage() != null) {
                pageId = runtimeRequestContext.getPage().getId();
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("RuntimeRequestContext pageId is:" + pageId);
                }
            }
            // Without a pageId the request is outside the ICM flow
            if (pageId != null) {
                String server = null;
                String siteDirPath = context.getSite().getPath();
                File winnerMetaFile = new File(siteDirPath, File.separator + "optimost-winner.metadata");

                if (mLogger.isDebugEnabled()) {
                     mLogger.debug("doSetupOptimistWinnerContext() siteDirPath: " + siteDirPath);
                     mLogger.debug("doSetupOptimostWinnerContext file exists " + winnerMetaFile.exists());
                }
                if (winnerMetaFile.exists()) {
                    try {

                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("meta file last modified time " + winnerMetaFile.lastModified() + " and page last cache clear time "
                                    + ctlPagesCacheClearData.get(pageId));
                        }
                        String data = FileUtils.readFileToString(winnerMetaFile);
                        JSONObject associationObj = new JSONObject(data);

                        JSONArray allAssociations = associationObj.getJSONArray("associations");
                        boolean pageFound = false;

                        for (int i = 0; i < allAssociations.length(); i++) {
                            JSONObject currentPageAssociation = allAssociations.getJSONObject(i);

                            String pageIdfromMetaFile = currentPageAssociation.getString("pageId");
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("doSetupOptimostWinnerContext pageIdfromMetaFile " + pageIdfromMetaFile + " vs " + pageId);
                            }
                            // Only turn the flag on here when the page is listed in the meta file;
                            // it is reset to off at the start of every call.
                            if (pageIdfromMetaFile.equals(pageId)) {
                                pageFound = true;
                                context.setCTLFlag(true);
                                // add the entry in map
                                pagesCTLStatusMap.put(pageId, true);
                                if(ctlPagesCacheClearData.get(pageId) == null) {
                                    ctlPagesCacheClearData.put(pageId,0L);
                                }
                                mLogger.info("CTL Flag turned on for this page");
                                // check the metafile last changed time if the page was being cleared before then don't do this
                                if (winnerMetaFile.lastModified() > ctlPagesCacheClearData.get(pageId)) {
                                    // clear it once
                                    clearPageCache(context);
                                    ctlPagesCacheClearData.put(pageId,winnerMetaFile.lastModified());
                                    if (mLogger.isDebugEnabled()) {
                                        mLogger.debug("CTL flag turned on , cleared page cache");
                                    }
                                }
                                break;
                            }
                        }
                        // The page is already set on CTL flag but Now we need to shut it down
                        if (!pageFound && Boolean.TRUE.equals(pagesCTLStatusMap.get(pageId))) {
                            pagesCTLStatusMap.put(pageId, false);
                            clearPageCache(context);
                            ctlPagesCacheClearData.put(pageId,winnerMetaFile.lastModified());
                             if (mLogger.isDebugEnabled()) {
                                mLogger.debug("CTL flag again disabled , cleared page cache");
                             }
                         }
                    } catch (Exception ex) {
                        mLogger.error("doSetupOptimostWinnerContext error ", ex);
                    }
                }
            } else {
                mLogger.info("Unable to find page id , ICM Mode set to False");
            }
        }
    }
    //Clear the page cache for the current page
     private void clearPageCache(BaseRequestContext context)
	{
            EndUserSite site = context.getSite();

            LivesiteKey key = new LivesiteKey(site.getName(), context.getPageName());
	    if (mLogger.isDebugEnabled()) {
            	mLogger.debug("clearPageCache called for page wih key:"+key);
	    }
            context.getRenderingConfig().getDataMapping().invalidatePage(key);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("clearPageCache successfull "+key);
	    }

	}

	/**
	 * This method executes user-defined pre-execution controllers
	 *
	 * @param context
	 *            RequestContext
	 */
	protected ForwardAction executePreControllers(BaseRequestContext context, EventTimer timer) {

		// A Login cookie will be set if in cookie mode
		profile(timer, "executePreControllers:  doLoginCookie");
		ForwardAction fa = doLoginCookie(context);
		if (null != fa) {
			return fa;
		} // end if

		// Handle site pre-controllers
		profile(timer, "executePreControllers:  executeSitePreControllers");
		fa = RuntimeControllerExecutor.executeSitePreControllers(context);
		if (null != fa) {
			return fa;
		} // end if

		// Handle page pre-controllers
		profile(timer, "executePreControllers:  executePagePreControllers");
		fa = RuntimeControllerExecutor.executePagePreControllers(context);
		if (null != fa) {
			return fa;
		} // end if

		// Handle forms submission
		// format the contextParmaters based on the Content-Type header
		doSetContextParmsFromMultipartRequest(context);

		profile(timer, "executePreControllers:  executeComponentControllers");
		if (context.getParameterString("iwPreActions") != null
				&& context.getParameterString("iwPreActions").contains(EUFormSubmissionController.class.getSimpleName())) {
			fa = RuntimeControllerExecutor.executeFormController(context);
			// remove FormControllers after processing
			context.getParameters().remove("iwPreActions");
			context.getParameters().remove("submit");
		} else {
			fa = RuntimeControllerExecutor.executeComponentControllers(context);
		}
		if (null != fa) {
			return fa;
		} // end if

		return null;
	}

	/**
	 * This method executes user-defined post-execution controllers and finishes
	 * the user session
	 *
	 * @param context
	 *            RequestContext
	 */
	public void doFinalizeRendering(BaseRequestContext context) {
		EventTimer timer = null;
		mLogger.debug("setUp:  doSetupSessionsInView");
		if (mLogger.isInfoEnabled()) {
			timer = new EventTimer("RenderingManager.doFinalizeRendering: " + context.getRequest().getRequestURI());
			timer.set("executePagePostControllers");
		} // end if

		// Handle page post-controllers
		profile(timer, "cleanup:  executePagePostControllers");
		RuntimeControllerExecutor.executePagePostControllers(context);

		// Handle site post-controllers
		profile(timer, "cleanup:  executeSitePostControllers");
		RuntimeControllerExecutor.executeSitePostControllers(context);

		// If no session then don't create one and prevent clickstream from being
		// tracked
		if (null != context.getRequest().getSession(false)) {
			profile(timer, "cleanup:  doFinishUserSession");
			doFinishUserSession(context);
			profile(timer, "cleanup:  doSetClickStream");
			doSetClickStream(context);
		} // end if
	}

	/**
	 * Set the Clickstream entry to be the RequestURL
	 *
	 * @param context
	 */
	protected void doSetClickStream(BaseRequestContext context) {
		BaseUserSession userSession = (BaseUserSession) context.getSession();
		BaseUserClickStream clickStream = (BaseUserClickStream) userSession.getClickStream();
		if (null != clickStream) {
			String url = getRequestURL(context);
			if (url != null) {
				clickStream.addInternalUrl(url);
			}
		}
	}

	protected String getRequestURL(BaseRequestContext context) {
		StringBuffer url = context.getRequest().getRequestURL();
		String queryString = context.getRequest().getQueryString();
		if (StringUtils.isNotBlank(queryString)) {
			url.append("?");
			url.append(queryString);
		}
		return url.toString();
	}

	/**
	 * Set up the Site, SiteConfig, EndUserDal
	 * 
	 * @param context
	 *            RuntimeRequestContext
	 */
	protected abstract void doSetupSite(BaseRequestContext context);

	protected FileDal getFileDal(BaseRequestContext context) {
		return new FileSystemDal(context.getRenderingConfig().getContentRoot());
	}

	protected void doSetupMasterSite(BaseRequestContext context) {
		EndUserSite site = context.getSite();
		if (site.isMasterSite()) {
			context.setMasterSite(site);
		} else {
			String masterId = site.getMasterSiteId();
			if (masterId == null) {
				throw new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Possible migration failure; no MasterSiteId found for site: " + site.getName());
			}
			EndUserSite masterSite = context.getRenderingConfig().getDataMapping().getSiteById(masterId, context);
			context.setMasterSite(masterSite);
		}
	}

	/**
	 * Create a new session if one did not exist.
	 * 
	 * @param context
	 *            RuntimeRequestContext
	 */

	protected void doSetupUserSession(BaseRequestContext context) {
		EndUserSite site = context.getSite();
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("resolveSession: resolving UserSession for site: " + site.getName());
		} // end if
		UserSession userSession;
		userSession = context.getRenderingConfig().getSessionManager().getSession(context.getRequest(), site);

		if (userSession == null) {
			userSession = context.getRenderingConfig().getSessionManager().createSession(context.getRequest(), site);
		} // end if
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("resolveSession: " + (userSession.isNew() ? "created new " : "using existing ")
					+ "UserSession for site: " + site.getName() + ", httsession.id: "
					+ userSession.getHttpSession().getId());
		} // end if
		context.setSession(userSession);
	}

	/**
	 * Update the request with the context locale and refresh the message
	 * resources if the locale differs
	 *
	 * @param context
	 *            RuntimeRequestContext
	 */

	protected void doSetupRequestLocale(BaseRequestContext context) {
		Locale locale = context.getLocale();
		if (context.getRequest() instanceof LiveSiteRequest) {
			((LiveSiteRequest) context.getRequest()).setLocale(locale);
		}
		if (locale != null && !locale.equals(context.getMessageResources().getLocale())) {
			context.setMessageResources(createMessageResources(locale));
		}
	}

	/**
	 * Switch to the site for the session locale if the session asks for
	 * dispatching to the locale site
	 * 
	 * @param context
	 *            RuntimeRequestContext
	 */

	protected void doDispatchToLocaleSite(BaseRequestContext context) {
		UserSession session = context.getSession();
		if (session.isDispatchToLocale()) {
			EndUserSite site = context.getRenderingConfig().getDataMapping().getSiteForLocale(context);
			context.setSite(site);
			context.getRenderingConfig().getDataMapping().setLiveSiteDal(context);
		}
	}

	/**
	 * Mark the UserSession as no longer new.
	 * 
	 * @param context
	 *            RuntimeRequestContext
	 */

	protected void doFinishUserSession(BaseRequestContext context) {
		((BaseUserSession) context.getSession()).setIsNew(false);
	}

	protected void doSetRefererHistory(BaseRequestContext context) {
		BaseUserClickStream clickStream = doSetupClickStream(context);
		// Referer
		String url = getRefererUrl(context);
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Referer URL: " + url);
		} // end if
		if (null != url) {
			clickStream.addReferer(url);
		} // end if
	}

	protected String getRefererUrl(BaseRequestContext context) {
		return context.getRequest().getHeader("referer");
	}

	protected BaseUserClickStream doSetupClickStream(BaseRequestContext context) {
		BaseUserSession userSession = (BaseUserSession) context.getSession();
		BaseUserClickStream clickStream = (BaseUserClickStream) userSession.getClickStream();
		if (clickStream == null) {
			clickStream = new BaseUserClickStream();
			clickStream.setClickStreamMaxSize(context.getRenderingConfig().getClickStreamMaxSize());
			userSession.setClickStream(clickStream);
		}
		return clickStream;
	}

	protected void doSetUserAgent(BaseRequestContext context) {
		BaseUserSession userSession = (BaseUserSession) context.getSession();
		UserAgent userAgent = userSession.getUserAgent();
		if (userAgent == null) {
			userAgent = new UserAgent(context.getRequest().getHeader("User-Agent"));
			context.getRenderingConfig().getUserAgentManager().parse(userAgent);
		} // end if: get the useragent to initialize

		// Re-parse if the header is present but browser or OS is still unknown
		if (null != userAgent.getUserAgentHeader() && !userAgent.getUserAgentHeader().isEmpty()
				&& (null == userAgent.getBrowser() || null == userAgent.getOs())) {
			context.getRenderingConfig().getUserAgentManager().parse(userAgent);
		}

		userSession.setUserAgent(userAgent);
		context.setUserAgent(userAgent);
	}

	protected void doSetupUserProfile(BaseRequestContext context) {
		BaseUserSession userSession = (BaseUserSession) context.getSession();
		UserProfile profile = userSession.getUserProfile();
		if (null == profile) {
			profile = context.getRenderingConfig().getUserProfileService().create(context.getRequest());
			userSession.setUserProfile(profile);
			setReferer(context);
		}
	}

	protected void setReferer(BaseRequestContext context) {
		BaseUserSession userSession = (BaseUserSession) context.getSession();
		if (userSession != null) {
			BaseUserClickStream userClickStream = (BaseUserClickStream) userSession.getClickStream();
			String referer = getRefererUrl(context);
			if (referer != null) {
				mLogger.debug("External Referer: " + referer);
				userClickStream.setExternalReferer(referer);
			}
		}
	}

	/**
	 * Refresh the Login cookie (logging the user in from it) if the site uses cookies
	 * 
	 * @param context
	 *            RuntimeRequestContext
	 * @return ForwardAction
	 */

	protected ForwardAction doLoginCookie(BaseRequestContext context) {
		// Handle the Login Cookie
		if (LoginUtils.isSiteUsingCookies(context)) {
			return LoginUtils.refreshAuthCookie(context);
		} // end if
		return null;
	} // end doLoginCookie

	/**
	 * Attempt to find the page for an aliased URL
	 * 
	 * @return boolean if set the pageName
	 */

	protected boolean doUrlAliasCheck(BaseRequestContext context) {
		return false;
	}

	/**
	 * Set up the page for an aliased URL
	 * 
	 */

	protected void doUrlAliasSetup(BaseRequestContext context) {

	}

	/**
	 * Set up the current page in the context
	 * 
	 * @param context
	 */
	protected abstract void doSetupPage(BaseRequestContext context);

	/**
	 * Set the pageName if one is provided. Else default to the SiteConfig default
	 * page name.
	 * 
	 * @param context
	 */
	protected abstract void doSetupPageName(BaseRequestContext context);

	protected boolean doCheckLoginPage(BaseRequestContext context) {
		synchronized (context.getSession()) {
			try {
				UserSession userSession = context.getSession();
				if (!userSession.isLoggedIn()
						&& context.getRenderingConfig().getDataMapping().isPagePrivate(context)) {
					// ERROR: Private Page;
					return true;
				}
			} catch (FileNotFoundException e) {
				throw new RenderingException(HttpServletResponse.SC_NOT_FOUND, "missing " + context.getPageName(), e);
			}
		}
		return false;
	}

	/**
	 * Set Content-Type header for response
	 * 
	 * @param context
	 * @param contentType
	 */
	protected void doSetContentType(BaseRequestContext context, String contentType) {
		context.getResponse().setContentType(contentType + "; charset=" + "UTF-8");
	}

	/**
	 * This is the exception handling method for RuntimeExceptions
	 *
	 * @param context
	 *            BaseRequestContext
	 * @param e
	 *            Exception
	 */
	protected void handleException(BaseRequestContext context, Exception e) {
		handleException(context, new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				"Unhandled Exception", e));
	}

	/**
	 * This is the exception handling method
	 *
	 * @param context
	 *            BaseRequestContext
	 * @param e
	 *            RenderingException
	 */
	protected void handleException(BaseRequestContext context, RenderingException e) {

		if (isExcludeGoal(context)) {
			doExclude(context);
		} else if (isForwardGoal(context)) {
			doForward(context);
		} else {
			// Set the error page attributes for rendering in a user error page
			context.getRequest().setAttribute("error", Boolean.TRUE);
			context.getRequest().setAttribute("exception", e);
			switch (e.getType()) {
			case HttpServletResponse.SC_NOT_FOUND:
				mLogger.error("Page not found", e);
				handlePageNotFound(context, e);
				break;
			case RenderingException.ERROR_INVALID_REQUEST:
				mLogger.error("Invalid request", e);
				handleInvalidRequest(context, e);
				break;
			case RenderingException.ERROR_INVALID_LOGIN_PAGE:
				mLogger.error("Invalid login page", e);
				handleInvalidLoginPage(context, e);
				break;
			case RenderingException.ERROR_INVALID_SITE:
				mLogger.debug("Site is invalid, displaying site selector", e);
				handleInvalidSite(context, e);
				break;
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
				mLogger.error("Unhandled exception thrown during rendering", e);
				handleUnhandledException(context, e);
				break;
			default:
				mLogger.error("Unexpected exception thrown during rendering", e);
				handleUnhandledException(context, e);
			}
		}
	}

	protected void handleInvalidSite(BaseRequestContext context, RenderingException e) {
		context.setForwardPath(
				(String) WebApplicationContextUtils.getApplicationContext().getBean("runtime.invalid.site.page"));
		context.getResponse().setStatus(
				(Integer) WebApplicationContextUtils.getApplicationContext().getBean("runtime.invalid.site.code"));
		doForward(context);
	}

	protected void handlePageNotFound(BaseRequestContext context, RenderingException e) {
		forwardToErrorPage(context, e);
	}

	protected void handleInvalidLoginPage(BaseRequestContext context, RenderingException e) {
		forwardToErrorPage(context, e);
	}

	protected void handleUnhandledException(BaseRequestContext context, RenderingException e) {
		context.setForwardPath(
				(String) WebApplicationContextUtils.getApplicationContext().getBean("runtime.error.page"));
		context.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		doForward(context);
	}

	protected void handleInvalidRequest(BaseRequestContext context, RenderingException e) {
		forwardToErrorPage(context, e);
	}

	protected void forwardToErrorPage(BaseRequestContext context, RenderingException e) {
		// forward to error page
		// set error status
		context.setForwardPath(
				(String) WebApplicationContextUtils.getApplicationContext().getBean("runtime.error.page"));
		context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
		doForward(context);
	}

	protected abstract void doExclude(BaseRequestContext context);

	protected abstract void doForward(BaseRequestContext context);

	/**
	 * This method handles forward action from a controller
	 *
	 * @param context
	 *            The RuntimeRequestContext
	 * @param forwardAction
	 *            The forward action returned from the controller
	 */
	protected void doForwardAction(BaseRequestContext context, ForwardAction forwardAction) {
		if (context.isNavigationAllowed()) {
			doSetupResponseHeader(context);
			forwardAction.execute(context.getRequest(), context.getResponse());
		} else {
			mLogger.error("Navigation is not allowed in this mode: " + forwardAction);
		}
	}

	/**
	 * This method is used to set the response header before write response to
	 * response output stream
	 * 
	 * @param context
	 *            RequestContext
	 */
	protected void doSetupResponseHeader(BaseRequestContext context) {
		// Store the authentication cookie into the response if it exists in the request
		// attribute
		Cookie cookie = (Cookie) context.getRequest().getAttribute("cau_holder");
		if (null != cookie) {
			context.getResponse().addCookie(cookie);
			mLogger.debug("Adding response authentication cookie: " + cookie);
		}
	}

	/**
	 * This method is used to write the component model to the response in XML or
	 * JSON format
	 * 
	 * @param context
	 *            RequestContext
	 */
	protected void doOutputComponentModel(BaseRequestContext context) {
		try {
			PrintWriter out = context.getResponse().getWriter();
			RuntimePage page = context.getPage();
			// Start with an empty DOM model
			Document outputDom = DocumentHelper.createDocument();
			RuntimeComponent component = page.buildComponentRenderingModel(context);
			if (null != component) {
				component.buildParametersFromModel(context);
				ExternalAjaxOutputGenerator ajaxOutputGenerator = component.getAjaxOutputGenerator();
				if (null != ajaxOutputGenerator) {
					ajaxOutputGenerator.execute(context);
				} else {
					Element externalDOM = context.getThisComponentModel();
					if (null != externalDOM) {
						String xpath = context.getParameterString("selectXpath");
						if (null != xpath) {
							Node node = externalDOM.selectSingleNode(xpath);
							if (null != node) {
								outputDom = DocumentHelper.createDocument(((Element) node).createCopy());
							}
						} // end if
						else {
							outputDom = externalDOM.getDocument();
						}
					} // end if
				}
				if (!outputDom.hasContent()) {
					outputDom.addElement("Properties");
				}

				// do not include the request header datum in the XML/JSON
				Element requestHeaders = (Element) outputDom.selectSingleNode(XPATH_AJAX_REQUEST_HEADERS);
				if (null != requestHeaders) {
					requestHeaders.detach();
				} // end if

				//
				// See if we need to convert to JSON
				//
				String output;
				String format = context.getParameterString("format");
				if (format != null && "xml".equals(format.toLowerCase())) {
					output = Dom4jUtils.toString(outputDom, false);
					doSetContentType(context, "text/xml");
				} else {
					JSONObject compModelJson = ComponentModelConverter.convert(outputDom.getRootElement());
					output = compModelJson.toString();
					doSetContentType(context, "application/json");
				}
				String resolvedOutput = PageTokenFactory.renderUsingDefaultFactory(output, context);
				out.print(resolvedOutput);
			} // end if
			else {
				throw new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Unable to find component request by AJAX call");
			} // end if/else
		} // end try
		catch (JsonConversionException e) {
			throw new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to write JSON output",
					e);
		} catch (Exception e) {
			throw new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to write Ajax output",
					e);
		} // end try/catch
	}

	/**
	 * This method is used to output a rendered component to response.
	 * 
	 * @param context
	 */
	public void doOutputComponent(BaseRequestContext context) {
		try {
			PrintWriter out = context.getResponse().getWriter();
			RuntimePage page = context.getPage();
			RuntimeComponent component = page.getComponent(context);
			if (null != component) {
				context.setThisComponent(component);
				HashMap<String, Object> compData = new HashMap<>();
				ComponentTransformData xsltData = component.transform(context, compData);

				String html = xsltData.getData();
				PageTokenContainer tokens = new PageTokenContainer(context.getComponentId());
				tokens.parseNodes(html);
				tokens.init(context);
				tokens.preRender(context);
				StringWriter detokenizedOutput = new StringWriter();
				tokens.render(new PrintWriter(detokenizedOutput), context);
				out.print(detokenizedOutput.toString());
			} else {
				throw new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Unable to find component request by AJAX call");
			} // end if/else
		} // end try
		catch (Exception e) {
			throw new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to write Ajax output",
					e);
		} // end try/catch
	}

	/**
	 * This method is used to output page to response by transforming the page
	 * model.
	 * 
	 * @param context
	 *            RequestContext
	 */
	protected void doOutputPage(BaseRequestContext context) {
		// printout the finalized result tree as the html format
		context.getPage().transformAndOutput(context);
	} // end doOutputPage

	/**
	 * Transforms the page for mobile device optimization if required AND we are on
	 * a page request
	 *
	 * @param context
	 *            The RuntimeRequestContext
	 */
	protected void doProcessMobileContentInPage(BaseRequestContext context) throws IOException, ServletException {
		if(mLogger.isDebugEnabled()) {
			mLogger.debug("RenderingManager processing page for mobile content");
		}

		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();
		LiveSiteResponseWrapper resp = (LiveSiteResponseWrapper) context.getResponse();
		String originalHtml = resp.toString();

		if( mLogger.isDebugEnabled() ) {
			String userAgentStr = ContentOptimizationProcessor.getUserAgent(request);
			mLogger.debug("RenderingManager user agent: " + userAgentStr);
			mLogger.debug("RenderingManager original HTML: " + originalHtml);
		}

		String modifiedHtml = null;

		try {
			modifiedHtml = ContentOptimizationProcessor.processHtml(request, resp , originalHtml);
		} catch(IllegalArgumentException e) {
			mLogger.error("Detected an unexpected content type for the response.", e);
		} catch(IllegalStateException e) {
			mLogger.error("Failed to transform HTML. The transformation engine was not initialized.", e);
		}

		if( mLogger.isDebugEnabled() ) {
			mLogger.debug( "RenderingManager modified HTML: " + modifiedHtml );
		}

		if( modifiedHtml == null ) {
			modifiedHtml = originalHtml;
		}

		response.setContentLength( modifiedHtml.getBytes("UTF-8").length );
		response.getOutputStream().write( modifiedHtml.getBytes("UTF-8") );
	}

	/** apply meta data according to current context **/
	protected void doSetupMetadata(BaseRequestContext context) {
		context.getPageScopeData().put("description", context.getPage().getBaseDescription());
		context.getPageScopeData().put("keywords", context.getPage().getBaseKeywords());
	}

	/**
	 * Helper method to encapsulate parameters from multipart form data in the
	 * servlet request
	 *
	 * @param context
	 *            The RuntimeRequestContext
	 */
	protected void doSetContextParmsFromMultipartRequest(BaseRequestContext context) {
		// if we have gotten a Content-Type header in the request AND
		// the content type is "multipart/form-data"
		// then set the contextParms from the request stream ONLY.
		if ((context.getRequest().getHeader("Content-Type") != null)
				&& context.getRequest().getHeader("Content-Type").contains(MULTIPART_FORM_DATA)) {
			try {
				ServletFileUpload sfu = new ServletFileUpload(new DiskFileItemFactory());
				List<FileItem> fileItems = sfu.parseRequest(context.getRequest());
				if (fileItems.size() > 0) {
					for (FileItem fileItem : fileItems) {
						context.setParameterString(fileItem.getFieldName(), fileItem.getString());
						fileItem.delete();
					}
				} else {
					// remove FormControllers after processing
					context.getParameters().remove("iwPreActions");
					context.getParameters().remove("submit");
				}
			} catch (FileUploadException e) {
				throw new RenderingException(RenderingException.ERROR_INVALID_REQUEST,
						"Unable to parse multipart/formdata request for parameters");
			}
		}
	}

}
