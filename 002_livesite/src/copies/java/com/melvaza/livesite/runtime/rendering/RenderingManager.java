package com.melvaza.livesite.runtime.rendering;

import com.melvaza.livesite.common.text.GenericMessageResources;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalAjaxOutputGenerator;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.FileSystemDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.rendering.PageType;
import com.melvaza.livesite.p13n.LoginUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.controller.RuntimeControllerExecutor;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.BaseUserClickStream;
import com.melvaza.livesite.runtime.impl.BaseUserSession;
import com.melvaza.livesite.runtime.impl.RuntimeMessageResources;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.runtime.servlet.LiveSiteRequest;
import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.system.config.SiteConfig;
import com.melvaza.livesite.system.config.SiteConfigImpl;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.web.context.WebApplicationContext;

/**
 * The central logic for rendering a page in runtime.
 */
public abstract class RenderingManager {

  /** Logger */
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Constructor for subclasses only
   *
   */
  protected RenderingManager() {

  }

  /**
   * Output performance information for debugging
   *
   * @param timer  EventTimer
   * @param messages Strings to be output
   */
  protected void profile(EventTimer timer, String... messages) {
    if (null != timer) {
      StringBuilder buf = new StringBuilder();
      for (String message : messages) {
        buf.append(message);
      }
      String message = buf.toString();
      if (mLogger.isDebugEnabled()) {
        mLogger.debug(message);
      }
      if (timer != null) {
        timer.set(message);
      }
    }
  }

     /**
   * Creates a new request context or retrieves an existing one.
   * The request context is stored as a request attribute so that
   * the same context is used for all passes of the request
   * (such as forwards and includes).
   *
   * @param request
   * @return RequestContext
   */
  public BaseRequestContext getRequestContext(HttpServletRequest request,HttpServletResponse response, RenderingConfig config) {
    EventTimer timer = null;

    mLogger.debug("getRequestContext:  Getting RequestContext");
    if (mLogger.isInfoEnabled()) {
      timer = new EventTimer("RenderingManager.getRequestContext");
    }
    BaseRequestContext context = (BaseRequestContext) request.getAttribute("runtime.RequestContext");
    if (null == context) {
      profile(timer, "getRequestContext:  Creating RequestContext");
      WebApplicationContext appContext = WebApplicationContextUtils.getApplicationContext();
      context = (BaseRequestContext)appContext.getBean(config.getRequestContextBeanId());

      profile(timer, "getRequestContext:  Setting up RequestContext");
      context.setRenderingConfig(config);
      context.setRequest(request);
      context.setApplicationContext(appContext);
      context.setResponse(response);

      //setup resources
      Locale locale = context.getLocale();
      context.setMessageResources(createMessageResources(locale != null ? locale : Locale.getDefault()));

      // placeholder site config built from the global config
      SiteConfig dummyConfig = new SiteConfigImpl(ApplicationConfig.getInstance(appContext).getGlobalConfig());
      context.setSiteConfig(dummyConfig);

      profile(timer, "getRequestContext:  Setting up OpenSessionsInViewHelper");
      OpenSessionsInViewHelper openSessionsInViewHelper =
                (OpenSessionsInViewHelper)appContext.getBean("runtime.rendering.OpenSessionsInView");
      context.setOpenSessionsInViewHelper(openSessionsInViewHelper);

      request.setAttribute("runtime.RequestContext", context);
    }
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("getRequestContext:  Got RequestContext");
    }
    if (mLogger.isInfoEnabled()) {
      timer.reset();
      mLogger.info(timer);
    }

    return context;

  }


  protected GenericMessageResources createMessageResources(Locale locale) {
    return new RuntimeMessageResources(locale);
  }

  /**
   * Render the request according to its rendering goal.
   *
   * @param context RequestContext
   * @throws Exception
   */
  public void render(BaseRequestContext context) throws Exception {
    EventTimer timer = null;
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("render:  preRender: " + context.getRequest().getRequestURI());
    }
    if (mLogger.isInfoEnabled()) {
      timer = new EventTimer("RenderingManager.render: " + context.getRequest().getRequestURI());
      timer.set("preRender");
    }
    preRender(context);
    try {
      profile(timer, "render:  Determine Goal");
      doSetupGoals(context);
      // do not do normal rendering and skip execution of controllers if this request is excluded:
      if (context.getRenderingState().getRenderingGoal().equals(RenderingGoal.EXCLUDE)) {
        profile(timer, "render:  doExclude");
        doExclude(context);
      }
      else {
        doSetUp(context);
        // A controller returning a ForwardAction stops the normal output.
        ForwardAction forwardAction = executePreControllers(context, timer);
        if (forwardAction != null) {
          doForwardAction(context, forwardAction);
        }
        else {

          if (isAjaxGoal(context)) {
            profile(timer, "render:  renderAjaxGoal");
            renderAjaxGoal(context);
          }

          else if (isPageGoal(context)){
            profile(timer, "render:  renderPageGoal");
            renderPageGoal(context);
          }
          else {
            mLogger.error("render:  ERROR_INVALID_REQUEST");
            throw new RenderingException(491, "Unknown Goal");
          }
          doFinalizeRendering(context);
        }
      }
    }
    catch (RenderingException e) {
      handleException(context, e);
    }
    catch (RuntimeException e) {
      handleException(context, e);
    }
    finally {
      profile(timer, "render:  postRender");
      postRender(context);
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("Done rendering: " + context.getRequest().getRequestURI());
      }
      if (mLogger.isInfoEnabled()) {
        timer.reset();
        mLogger.info(timer);
      }
    }
  }


  /**
   * Hook for pluggable implementations to do stuff before rendering
   * @param context   RequestContext
   * @throws Exception
   */
  public void preRender(BaseRequestContext context) throws Exception {

  }

  /**
   * Hook for pluggable implementations to do stuff after rendering has completed
   * or thrown an exception.
   * @param context   RequestContext
   * @throws Exception
   */
  public void postRender(BaseRequestContext context)  throws Exception {
    EventTimer timer = null;
    if (mLogger.isInfoEnabled()) {
      timer = new EventTimer("RenderingManager.setUp: " + context.getRequest().getRequestURI());
    }
    profile(timer, "cleanup:  doCleanupSessionsInView");
    // excluded requests never set up the session factories
    if (!context.getRenderingState().getRenderingGoal().equals(RenderingGoal.EXCLUDE)) {
      context.getOpenSessionsInViewHelper().cleanupSessionFactories();
    }

    if (mLogger.isInfoEnabled()) {
      timer.reset();
      mLogger.info(timer);
    }
  }


  /**
   * If the page is to be rendered, then set the content type and output the page.
   *
   * @param context RequestContext
   */
  protected void renderPageGoal(BaseRequestContext context) {
    PageType pageType = context.getPageLayoutConfig().getPageType();
    if (null != pageType) {
      doSetContentType(context, pageType.getOutput().getContentType());
    }
    else {
      doSetContentType(context, "text/html");
    }
    doSetupResponseHeader(context);
    //Output the body
    doOutputPage(context);
  }


  /**
   * Output the AJAX results as XML.
   *
   * @param context RequestContext
   */
  protected void renderAjaxGoal(BaseRequestContext context) {
    doSetContentType(context, "text/xml");
    doSetupResponseHeader(context);
    //Output the ajax results
    doOutputAjax(context);
  }


  /**
   * Whether this request is to be excluded from rendering.
   *
   * @param context RequestContext
   * @return boolean
   */
  protected abstract boolean isExcludeGoal(BaseRequestContext context);

  /**
   * Whether this request is an AJAX request.
   *
   * @param context RequestContext
   * @return boolean
   */
  protected abstract boolean isAjaxGoal(BaseRequestContext context);

  /**
   * Whether this request is a page request.
   *
   * @param context RequestContext
   * @return boolean
   */
  protected abstract boolean isPageGoal(BaseRequestContext context);

    /**
   *  Determine the rendering goal for this request.
   * @param context BaseRequestContext
   */
  public void doSetupGoals(BaseRequestContext context) {
    if ( isExcludeGoal(context) ) {
      context.getRenderingState().setRenderingGoal( RenderingGoal.EXCLUDE );
    }
    else if ( isAjaxGoal(context) ) {
      context.getRenderingState().setRenderingGoal( RenderingGoal.AJAX );
    }
    else if ( isPageGoal(context) ) {
      context.getRenderingState().setRenderingGoal( RenderingGoal.PAGE );
    }
  }


  /**
   * Do things necessary for our established environment to execute controllers.
   *
   * @param context RequestContext
   *
   */
  public void doSetUp(BaseRequestContext context) {
    EventTimer timer = null;
    try {
      mLogger.debug("setUp:  doSetupSessionsInView");
      if (mLogger.isInfoEnabled()) {
        timer = new EventTimer("RenderingManager.setUp: " + context.getRequest().getRequestURI());
        timer.set("doSetupSessionsInView");
      }
      context.getOpenSessionsInViewHelper().setupSessionFactories();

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

      // this must be called after doSetupUserSession to work
      profile(timer, "setUp:  doSetupUserProfile");
      doSetupUserProfile(context);

      profile(timer, "setUp:  doSetupRequestLocale");
      doSetupRequestLocale(context);

      profile(timer, "setUp:  doSetupDispatchToLocaleSite");
      doDispatchToLocaleSite(context);

      // this must be called after site setup to work
      profile(timer, "setUp:  doSetupPageName");
      doSetupPageName(context);

      profile(timer, "setUp:  doSetupPage");
      doSetupPage(context);
    } finally {
      profile(timer, "setUp:  complete");
      if (mLogger.isInfoEnabled()) {
        timer.reset();
        mLogger.info(timer);
      }
    }

  }

   /**
   * Programmatically execute all of the pre event Controllers.  The first
   * Controller that returns a ForwardAction stops the execution.
   *
   * @param context RequestContext
   * @param timer EventTimer
   * @return ForwardAction
   */
  protected ForwardAction executePreControllers(BaseRequestContext context, EventTimer timer) {
    ForwardAction forwardAction = null;

    //Do login first
    profile(timer, "executePreControllers:  doLoginCookie");
    forwardAction = doLoginCookie(context);
    if (forwardAction != null) {
      return forwardAction;
    }

    //Do site pre init
    profile(timer, "executePreControllers:  executeSitePreControllers");
    forwardAction = RuntimeControllerExecutor.executeSitePreControllers(context);
    if (forwardAction != null) {
      return forwardAction;
    }

    //Do page init
    profile(timer, "executePreControllers:  executePagePreControllers");
    forwardAction = RuntimeControllerExecutor.executePagePreControllers(context);
    if (forwardAction != null) {
      return forwardAction;
    }

    //Do component init
    profile(timer, "executePreControllers:  executeComponentControllers");
    forwardAction = RuntimeControllerExecutor.executeComponentControllers(context);
    if (forwardAction != null) {
      return forwardAction;
    }

    return null;

  }


  /**
   * Do anything that must only be done if there is full rendering
   *
   * @param context RequestContext
   */
  public void doFinalizeRendering(BaseRequestContext context) {

    EventTimer timer = null;
    mLogger.debug("setUp:  doSetupSessionsInView");
    if (mLogger.isInfoEnabled()) {
      timer = new EventTimer("RenderingManager.setUp: " + context.getRequest().getRequestURI());
      timer.set("executePagePostControllers");
    }
    profile(timer, "cleanup:  executePagePostControllers");
    RuntimeControllerExecutor.executePagePostControllers(context);

    profile(timer, "cleanup:  executeSitePostControllers");
    RuntimeControllerExecutor.executeSitePostControllers(context);

    if (null != context.getRequest().getSession(false)) {
      profile(timer, "cleanup:  doFinishUserSession");
      doFinishUserSession(context);

      profile(timer, "cleanup:  doSetClickStream");
      doSetClickStream(context);
    }

  }


  /**
   * Modify click-stream using incoming request URL.
   *
   * @param context RequestContext
   */
  protected void doSetClickStream(BaseRequestContext context) {
    BaseUserSession userSession = (BaseUserSession)context.getSession();
    BaseUserClickStream clickStream = (BaseUserClickStream)userSession.getClickStream();
    if (null != clickStream) {
      String url = getRequestURL(context);
      if (url != null) {
        clickStream.addInternalUrl(url);
      }
    }
  }
  /**
   * Get the request URL including query string parameters
   * @param context
   * @return the request URL
   */
  protected String getRequestURL(BaseRequestContext context) {
    HttpServletRequest request = context.getRequest();
    StringBuffer url = request.getRequestURL();

    String queryString = request.getQueryString();
    //add in parameters in query string
    if(StringUtils.isNotBlank(queryString)) {
        url.append("?");
        url.append(queryString);
    }

    return url.toString();
  }

   /**
   * Set the current site.
   *
   * @param context RequestContext
   */
  protected abstract void doSetupSite(BaseRequestContext context);

  protected FileDal getFileDal(BaseRequestContext context) {
    return new FileSystemDal(context.getRenderingConfig().getContentRoot());
  }

  /**
   * Set the master site from the data access layer.
   *
   *
   * @param context ThreadedRequestContext
   */
  protected void doSetupMasterSite(BaseRequestContext context) {
    EndUserSite site = context.getSite();
    if (site.isMasterSite()) {
        context.setMasterSite(site);
    } else {
        String masterId = site.getMasterSiteId();
        if (masterId == null) {
            throw new RenderingException(500,
                 "Possible migration failure; no MasterSiteId found for site: " + site.getName());
        }
        EndUserSite masterSite = context.getRenderingConfig().getDataMapping().getSiteById(masterId, context);
        context.setMasterSite(masterSite);
    }
  }

  /**
   * Creates or resolves the UserSession from the request
   * through the session manager.
   *
   * @param context RequestContext
   */
  protected void doSetupUserSession(BaseRequestContext context) {
    EndUserSite site = context.getSite();
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("resolveSession: resolving UserSession for site: " + site.getName());
    }
    UserSession userSession = context.getRenderingConfig().getSessionManager().getSession(context.getRequest(), site);
    if (userSession == null) {
      userSession = context.getRenderingConfig().getSessionManager().createSession(context.getRequest(), site);
    }
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("resolveSession: " + (userSession.isNew() ? "created new " : "using existing ")
                        + "UserSession for site: " + site.getName() + ", httsession.id: " + userSession.getHttpSession().getId());
    }
    context.setSession(userSession);
  }
  
  protected void doSetupRequestLocale(BaseRequestContext context) {
    Locale locale = context.getLocale();
    if (context.getRequest() instanceof LiveSiteRequest) {
      ((LiveSiteRequest)context.getRequest()).setLocale(locale);
    }
    if (locale != null && !locale.equals(context.getMessageResources().getLocale())) {
      context.setMessageResources(createMessageResources(locale));
    }
  }
  

  /**
   * Switch to the locale specific site if the session asks for it.
   *
   * @param context RequestContext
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
   * Mark the user session as no longer new.
   *
   * @param context RequestContext
   */
  protected void doFinishUserSession(BaseRequestContext context) {
    ((BaseUserSession)context.getSession()).setIsNew(false);
  }

  /**
   * Add the referer to the history list.
   *
   * @param context RequestContext
   */
  protected void doSetRefererHistory(BaseRequestContext context) {
    BaseUserClickStream clickStream = doSetupClickStream(context);

    String url = getRefererUrl(context);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Referer URL: " + url);
    }
    if (url != null) {
      clickStream.addReferer(url);
    }
  }

  protected String getRefererUrl(BaseRequestContext context) {
    return context.getRequest().getHeader("referer");
  }

  /**
   * Setup the ClickStream for the UserSession.
   *
   * @param context RequestContext
   * @return BaseUserClickStream
   */
  protected BaseUserClickStream doSetupClickStream(BaseRequestContext context) {
    BaseUserSession userSession = (BaseUserSession)context.getSession();
    BaseUserClickStream clickStream = (BaseUserClickStream)userSession.getClickStream();
    if (clickStream == null) {
      clickStream = new BaseUserClickStream();
      clickStream.setClickStreamMaxSize(context.getRenderingConfig().getClickStreamMaxSize());
      userSession.setClickStream(clickStream);
    }
    return clickStream;
  }

  /**
   * Collect all of the User-Agent data.  If none found,
   * then create the data structure.  The data is stored in the
   * RequestContext and the UserSession.
   *
   * @param context RequestContext
   */
  protected void doSetUserAgent(BaseRequestContext context) {
    BaseUserSession userSession = (BaseUserSession)context.getSession();
    UserAgent userAgent = userSession.getUserAgent();
    if (userAgent == null) {
      userAgent = new UserAgent(context.getRequest().getHeader("User-Agent"));
      context.getRenderingConfig().getUserAgentManager().parse(userAgent);
    }

    if ( null != userAgent.getUserAgentHeader() && ! userAgent.getUserAgentHeader().isEmpty() &&
            ( null ==  userAgent.getBrowser() || null ==  userAgent.getOs() )) {
        //We have not been able to determine some important data, but we got data, so try again.
        context.getRenderingConfig().getUserAgentManager().parse(userAgent);
    }

    userSession.setUserAgent(userAgent);
    context.setUserAgent(userAgent);
  }

  /**
   * Ensure that the user session has a user profile.
   *
   * @param context RequestContext
   */
  protected void doSetupUserProfile(BaseRequestContext context) {
    BaseUserSession userSession = (BaseUserSession)context.getSession();

    UserProfile profile = userSession.getUserProfile();
    // If no profile, create one
    if (null == profile) {
      profile = context.getRenderingConfig().getUserProfileService().create(context.getRequest());
      userSession.setUserProfile(profile);
      setReferer(context);
    }
  }

  /**
   * Set the current referer as the external referer on the click stream.
   *
   * @param context RequestContext
   */
  protected void setReferer(BaseRequestContext context) {
    BaseUserSession userSession = (BaseUserSession)context.getSession();
    if (userSession != null) {
      BaseUserClickStream userClickStream = (BaseUserClickStream)userSession.getClickStream();
      String referer = getRefererUrl(context);
      if (referer != null) {
        mLogger.debug("External Referer: " + referer);
        userClickStream.setExternalReferer(referer);
      }
    }

  }

  /**
   * Refresh the authentication cookie of a logged in user on a site using cookies.
   *
   * @param context RequestContext
   * @return ForwardAction
   */
  protected ForwardAction doLoginCookie(BaseRequestContext context) {
    if (LoginUtils.isSiteUsingCookies(context) && context.getSession().isLoggedIn()) {
      return LoginUtils.refreshAuthCookie(context);
    }
    return null;
  }


  /**
   * Check whether the page is actually a URL alias and needs special handling
   *
   * @param context
   * @return whether the page is a URL alias
   */
  protected boolean doUrlAliasCheck(BaseRequestContext context) {
     return false;
  }

    /**
     * @param context
     */
  protected  void doUrlAliasSetup(BaseRequestContext context) {
    //nothing to do here
  }



  /**
   * Set the current page.
   *
   * @param context RequestContext
   */
  protected abstract void doSetupPage(BaseRequestContext context);

  /**
   * Sets up the proper page to be shown.  If the page does not exist,
   * the site's error page is used.  If the current page is private and
   * the user is not logged in, then the page is switched to being the
   * login page.
   *
   * @param context RequestContext
   */
  protected void doSetupPageName(BaseRequestContext context) {
    EndUserSite site = context.getSite();

    //Update to the real page name based on the current url.
    if (doUrlAliasCheck(context)) {
      doUrlAliasSetup(context);
    }
    else {
      URLParser parser = ((RuntimeRequestContext)context).getUrlParser();
      context.setPageName(parser.getPageName());
    }

    if (!context.getRenderingConfig().getDataMapping().pageExists(context)) {

      if (StringUtils.isEmpty(site.getErrorPage())) {
        throw new RenderingException(404,
                                     "missing " + context.getPageName());
      }

      context.setPageName(site.getErrorPage());

    } else {
      //authenticate the user
      if (doCheckLoginPage(context)) {
        if (mLogger.isDebugEnabled()) {
          mLogger.debug("Detected a need for login.");
        }
        context.getParameters().remove("submit");
        // remember where to return to after a successful login
        String queryString = context.getRequest().getQueryString();
        context.setRedirectUrl(StringUtils.isNotBlank(queryString)
            ? context.getRequest().getRequestURI() + "?" + queryString
            : context.getRequest().getRequestURI());
        context.setPageName(site.getLoginPage());
      }
    }
  }

  /**
   * Returns true iff user is not logged in but the page is private thus requiring login.
   * @param context
   * @return whether a login is required
   */
  protected boolean doCheckLoginPage(BaseRequestContext context) {
         synchronized(context.getSession()) {
            try {
              UserSession userSession = context.getSession();
              return !userSession.isLoggedIn() &&
                      context.getRenderingConfig().getDataMapping().isPagePrivate(context);
            }
            catch (FileNotFoundException e) {
              throw new RenderingException(404,
                           "missing " + context.getPageName(), e);
            }
          }
  }

  /**
   * Set the content type with the character encoding.
   * We use UTF-8.
   *
   * @param context RequestContext
   * @param contentType
   */
  protected void doSetContentType(BaseRequestContext context, String contentType) {
    context.getResponse().setContentType(contentType + "; charset=" + "UTF-8");
  }


  /**
   * Wrap a generic exception as an unhandled rendering exception.
   *
   * @param context RequestContext
   * @param e Exception
   */
  protected void handleException(BaseRequestContext context, Exception e) {
    //wrap it
    handleException(context, new RenderingException(500,
                                                    "Unhandled Exception", e));
  }
  /**
   * Handle an exception thrown during rendering.
   *
   * @param context RequestContext
   * @param e RenderingException
   */
  protected void handleException(BaseRequestContext context, RenderingException e) {
    context.getRequest().setAttribute("error", Boolean.TRUE);
    context.getRequest().setAttribute("exception", e);

    switch (e.getType()) {
      case 490:
        mLogger.debug("Site is invalid, displaying site selector", e);
        handleInvalidSite(context, e);
        break;
      case 404:
        mLogger.error("Page not found", e);
        handlePageNotFound(context, e);
        break;
      case 591:
        mLogger.error("Invalid login page", e);
        handleInvalidLoginPage(context, e);
        break;
      case 500:
        mLogger.error("Unhandled exception thrown during rendering", e);
        handleUnhandledException(context, e);
        break;
      case 491:
        mLogger.error("Invalid request", e);
        handleInvalidRequest(context, e);
        break;
      default:
        mLogger.error("Unexpected exception thrown during rendering", e);
        handleUnhandledException(context, e);
    }
  }

  /**
   * Display the site selector.
   *
   * @param context RequestContext
   * @param e RenderingException
   */
  protected void handleInvalidSite(BaseRequestContext context, RenderingException e) {
    context.setForwardPath((String)WebApplicationContextUtils.getApplicationContext().getBean("runtime.invalid.site.page"));
    context.getResponse().setStatus((Integer)WebApplicationContextUtils.getApplicationContext().getBean("runtime.invalid.site.code"));
    doForward(context);
  }

  /**
   * Display the Page not Found Message.
   *
   * @param context RequestContext
   * @param e RenderingException
   */
  protected void handlePageNotFound(BaseRequestContext context, RenderingException e) {
    forwardToErrorPage(context, e);
  }

  /**
   * Display the problem message for an invalid login page
   * @param context
   * @param e
   */
  protected void handleInvalidLoginPage(BaseRequestContext context, RenderingException e) {
    forwardToErrorPage(context, e);
  }

  /**
   * Display the Unhandled Exception Message.
   *
   * @param context RequestContext
   * @param e RenderingException
   */
  protected void handleUnhandledException(BaseRequestContext context, RenderingException e) {
    context.setForwardPath((String)WebApplicationContextUtils.getApplicationContext().getBean("runtime.error.page"));
    context.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    doForward(context);
  }


  /**
   * Handle the Invalid Request.
   *
   * @param context RequestContext
   * @param e RenderingException
   */
  protected void handleInvalidRequest(BaseRequestContext context, RenderingException e) {
      forwardToErrorPage(context, e);
  }
    /**
   * Fall back for handling an issue with a page.
   *
   * @param context
   * @param e
   */
  protected void forwardToErrorPage(BaseRequestContext context, RenderingException e) {
    context.setForwardPath((String)WebApplicationContextUtils.getApplicationContext().getBean("runtime.error.page"));
    context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
    doForward(context);
  }

  /**
   * Handles excluded requests.
   *
   * @param context RequestContext
   */
  protected abstract void doExclude(BaseRequestContext context);

  /**
   * Perform a forward to the path that is set into the context.
   *
   * @param context RequestContext
   */
  protected abstract void doForward(BaseRequestContext context);

  /**
   * Execute the ForwardAction returned by a controller if navigation is allowed.
   *
   * @param context RequestContext
   * @param forwardAction ForwardAction
   */
  protected void doForwardAction(BaseRequestContext context,  ForwardAction forwardAction) {
    if (context.isNavigationAllowed()) {
      forwardAction.execute(context.getRequest(), context.getResponse());
    }
    else {
      mLogger.error("Navigation is not allowed in this mode: " + forwardAction);
    }
  }

  /**
   * Retrieve any data put in the response header and add to the actual response.
   *
   * @param context RequestContext
   */
  protected void doSetupResponseHeader(BaseRequestContext context) {
    Cookie cookie = (Cookie)context.getRequest().getAttribute("cau_holder");
    if (null != cookie) {
      context.getResponse().addCookie(cookie);
      mLogger.debug("Adding response authentication cookie: " + cookie);
    }
  }


  /**
   * Handle the AJAX data output.  Default is to output the external
   * component model.  This may be over ridden to provide custom output.
   * @param context RequestContext
   */
  protected void doOutputAjax(BaseRequestContext context) {
    try {
      PrintWriter out = context.getResponse().getWriter();

      //Get the RuntimeComponent data
      RuntimePage page = context.getPage();
      RuntimeComponent component = page.buildComponentRenderingModel(context);
      if (null == component) {
        throw new RenderingException(500,
                                              "Unable to find component request by AJAX call");
      }
      // Parameters must be filled in from the model before the component model is read.
      //If AjaxOutputGenerator is set, then perform it.
      component.buildParametersFromModel(context);
      ExternalAjaxOutputGenerator ajaxOutputGenerator = component.getAjaxOutputGenerator();
      if (null != ajaxOutputGenerator) {
        ajaxOutputGenerator.execute(context);
      }
      else {
        //If no AjaxOutputGenerator, then deliver the external DOM or any subset
        //of that DOM based on an Xpath expression.
        Element externalDOM = context.getThisComponentModel();
        if (null != externalDOM) {

          String xpath = context.getParameterString("selectXpath");
          if (null != xpath) {
            Node node = externalDOM.selectSingleNode(xpath);
            if (null != node) {
              out.print(Dom4jUtils.toString(node, false));
            }
            else {
              out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Data/>");
            }
          }
          else {
            out.print(Dom4jUtils.toString(externalDOM, false));
          }
        }
        else {
          out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Data/>");
        }
      }
    }
    catch (Exception e) {
      throw new RenderingException( 500,
                                    "Unable to write Ajax output", e);
    }

  }


  /**
   * Transform and output the page.
   *
   * @param context RequestContext
   */
  protected void doOutputPage(BaseRequestContext context) {
    context.getPage().transformAndOutput(context);
  }

  /**
   * Format for:
   * <meta name="description" content="The Content of the description">
   * <meta name="keywords" content="keyword 1, keyword 2, keyword 3">
   *
   * @param context RequestContext
   */
  protected void doSetupMetadata(BaseRequestContext context) {
    context.getPageScopeData().put("description", context.getPage().getBaseDescription());
    context.getPageScopeData().put("keywords", context.getPage().getBaseKeywords());
  }





}
