package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.common.text.GenericMessageResources;
import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.common.xml.Resolver;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.external.CookieHash;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.ContainerViewProperties;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasLoader;
import com.melvaza.livesite.model.property.RuleProperty;
import com.melvaza.livesite.model.rendering.DocType;
import com.melvaza.livesite.model.rendering.Output;
import com.melvaza.livesite.model.rendering.PageLayoutConfig;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.rules.engine.RuleActionContext;
import com.melvaza.livesite.runtime.LiveSiteDal;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.RequestContextWrapper;
import com.melvaza.livesite.runtime.UrlHelper;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.model.component.Component;
import com.melvaza.livesite.runtime.model.component.ComponentRenderingData;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.runtime.rendering.RenderingConfig;
import com.melvaza.livesite.runtime.rendering.RenderingState;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.runtime.rendering.optimize.impl.ControlOptimostContext;
import com.melvaza.livesite.runtime.servlet.LiveSiteRequest;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.system.config.SiteConfig;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.context.ApplicationContext;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Base implementation of {@link com.melvaza.livesite.runtime.RequestContext}.
 * This common set of functions is intended to handle most of what a subclass
 * would like to implement. Subclasses override the methods in the interface
 * in order to provide a specialized behavior.
 */
public abstract class BaseRequestContext
    implements RequestContext, XmlEmittable
    {
    public static final String ELEMENT = "RequestContext";

    /**
    * Logger.
    */
   protected final transient Log mLogger = LogFactory.getLog(BaseRequestContext.class);

    /**
     * Java property used to indicate the ID of the component.
     */
    public static final String PARAM_COMPONENT_ID = "ComponentID";

    /**
     * The session scoped key which stores the post login redirection URL
     */
    public static final String SESSION_LOGIN_REDIRECT_URL = "LoginRedirectUrl";

    /**
     * Form attribute that whose value indicates that the FORM should be sent
     * out without any processing of the action URL.
     */
    public static final String ATTR_FORM_TYPE = "type";

    /**
     * One of the values that can be set on the form type.
     *
     * @see #ATTR_FORM_TYPE 
     */
    public static final String FORM_TYPE_EXTERNAL = "external";

    /**
     * Name of the ACTION attribute found on FORM elements.
     */
    public static final String FORM_ACTION = "action";

    /**
     * Name of the attribute that holds the type of submit method for a form.
     */
    public static final String ATTR_FORM_METHOD = "method";

    /**
     * The default value of {@link #ATTR_FORM_METHOD}.
     */
    public static final String DEFAULT_FORM_METHOD = "post";

    /**
     * Used to signal an error where a component is concerned, such as a
     * {@link RuntimeComponent} that could not be loaded.
     */
    public static final String COMPONENT_ERROR_ATTRIBUTE = RuntimeComponent.class.getName() + ".errors";

    /**
     * Pattern for matching %2F. Used to restore slashes in encoded page paths.
     */
    protected static final Pattern SLASH_REPLACE_PATTERN = Pattern.compile("\\%2F", Pattern.CASE_INSENSITIVE);


    /////////////////
    // Data
    /////////////////

    protected OpenSessionsInViewHelper mOpenSessionsInViewHelper;

    protected RenderingState mState = new RenderingState();

    /** the HTTP servlet request*/
   protected HttpServletRequest mRequest;

   /** the HTTP servlet response*/
   protected HttpServletResponse mResponse;

   /** the user session */
   protected UserSession mUserSession;

   /** the application context */
   protected ApplicationContext mApplicationContext;

   protected SiteConfig mSiteConfig;
   
    /**
    * The id of the component
    */
   protected String mComponentId = "0";

   /**
    * Data that can be used with other page scoped data, like PageTitle
    */
   protected Map<String, Object> mPageScopeData = new HashMap<String, Object>();

   /**
     * Name of the RuntimePage.
     */
    protected String mPageName;

    /**
     * Title of the page.
     */
    protected String mPageTitle;
    
    /**
     * The layout configuration for the current page.
     */
    protected PageLayoutConfig mPageLayoutConfig;

    /**
     * Runtime representation of the Page.
     */
    protected RuntimePage mRuntimePage;

    /**
     * The site managed by LiveSite.
     */
   protected EndUserSite mSite;

    /**
     * current masterSite, that may or may not match {@link #mSite}.
     */
   protected EndUserSite mMasterSite;

   /** the users cookies */
   protected CookieHash mCookies = null;

   /** the parameters from the request */
   protected ParameterHash mParameters = new ParameterHash();

   protected FileDal mFileDal;

   /** the user agent of the browser */
   protected UserAgent mUserAgent = null;

   /** what context this request is being run in */
   protected RequestContext.ContextMode mMode = RequestContext.ContextMode.RUNTIME;

   protected RuntimeComponent mThisComponent = null;

   protected String mForwardPath = null;

   /**
    * The rendering configuration of the request.
    */
   protected RenderingConfig mRenderingConfig;

   protected Map<String, ComponentRenderingData> mComponentRenderingData = new HashMap<String, ComponentRenderingData>();

   protected OptimostContext mOptimostContext = new ControlOptimostContext();

   protected GenericMessageResources mMessageResources = null;

   protected XMLReader mXMLReader;

   protected TransformerFactory mTransformerFactory;

   /**
     * Matches opening &lt;form&gt; tags.
     */
    private static final Pattern FORM_REGEX = Pattern.compile("(?i)<form[^>]*>");


	/**
     * A wrapper (facade) for the request context instance, created on first use.
     */
    protected RequestContextWrapper mWrapper = null;

	/**
	 * Used to produce links within LiveSite.
	 */
	protected UrlHelper mUrlHelper;
	
    /** the LiveSiteDal instance for this context */
	private LiveSiteDal mLiveSiteDal;
	

    protected BaseRequestContext()
        {
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#getApplicationContext()
     */
    public ApplicationContext getApplicationContext()
        {
        return mApplicationContext;
        }

    public ApplicationConfig getApplicationConfig()
        {
        return ApplicationConfig.getInstance(mApplicationContext);
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#getSiteConfig()
     */
    public SiteConfig getSiteConfig()
    	{
    	return mSiteConfig;
    	}

    public String getCSSessionId()
        {
        return "";
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#setSiteConfig(com.melvaza.livesite.system.config.SiteConfig)
     */
    public void setSiteConfig(SiteConfig siteConfig)
    	{
    	mSiteConfig = siteConfig;
    	}
    
    /**
     * Set the application context.
     *
     * @param pApplicationContext
     *            application context containing the site configuration and
     *            other Spring managed bean resources.
     */
    public void setApplicationContext(ApplicationContext pApplicationContext)
        {
        mApplicationContext = pApplicationContext;
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#getSession()
     */
    public UserSession getSession()
        {
        return mUserSession;
        }

    /**
     * set the UserSession. The UserSession must have been created previously.
     *
     * @param pUserSession
     *            user session of the request.
     */
    public void setSession(UserSession pUserSession)
        {
        mUserSession = pUserSession;
        }

    public HttpServletRequest getRequest()
        {
        return mRequest;
        }

    public void setRequest(HttpServletRequest pRequest)
        {
        mRequest = pRequest;
        }

    public HttpServletResponse getResponse()
        {
        return mResponse;
        }

    public void setResponse(HttpServletResponse pResponse)
        {
        mResponse = pResponse;
        }

   /**
     * Returns the site.
     *
     * @return EndUserSite
     */
    public EndUserSite getSite()
        {
        return mSite;
        }

   /**
     * Sets the site.
     *
     * @param pSite The site to set
     */
    public void setSite(EndUserSite pSite)
        {
        mSite = pSite;
        mParameters.setSiteName(pSite.getName());
        }

    /**
     * Get the PageName
     */
    public String getPageName()
        {
        return mPageName;
        }

    /**
     * Set the PageName
     */
    public void setPageName(String pageName)
        {
        mPageName = pageName;
        mParameters.setPageName(pageName);
        }

    /**
     * Returns the running page title or the one that is set via scripting.
     */
    public String getPageTitle()
        {
        Object userTitle = mPageScopeData.get("title");
        if (null != userTitle)
            {
            return userTitle.toString();
            } else
            {
            return mPageTitle;
            }

        }

    /**
     * Set the page title.
     */
    public void setPageTitle(String title)
        {
        mPageTitle = title;
        mPageScopeData.put("title", title);
        }

    public String getComponentId()
        {
        return mComponentId;
        }

    public void setComponentId(String id)
        {
        mComponentId = id;
        }


    /**
     * Returns the redirectUrl.
     *
     * @return String
     */
    public String getRedirectUrl()
        {
        return (String) mUserSession.getAttribute(SESSION_LOGIN_REDIRECT_URL);
        }

    /**
     * Sets the redirectUrl.
     *
     * @param pRedirectUrl The redirectUrl to set
     */
    public void setRedirectUrl(String pRedirectUrl)
        {
        mUserSession.setAttribute(SESSION_LOGIN_REDIRECT_URL, pRedirectUrl);
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#getCurrentWebContext()
     */
    public String getCurrentWebContext()
        {
        return mRequest.getContextPath() + '/';
        }

    public CookieHash getCookies()
        {
        if (null == mCookies)
            {
            mCookies = new CookieHash(mRequest.getCookies());
            }
        return mCookies;
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#getParameters()
     */
    public ParameterHash getParameters()
        {
        return mParameters;
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#setParameters(com.melvaza.livesite.external.ParameterHash)
     */
    public void setParameters(ParameterHash hash)
        {
        assert null != hash: "setParameters cannot be set with null";
        mLogger.warn("RequestContext.setParameters is deprecated, see RequestContext.setParameterString");
        mParameters = hash;
        mParameters.setPageName(mPageName);

        }


    /**
     * @inheritDoc
     */
    public void setParameterString(String name, String value)
        {
        mParameters.put(name, value);
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#replaceParameters(com.melvaza.livesite.external.ParameterHash)
     */
    public ParameterHash replaceParameters(ParameterHash hash)
        {
        // Save the old in a temp, swap out the existing pointer for the new 
        // and returns the old.
        ParameterHash old = mParameters;
        mParameters = hash;
        mParameters.setPageName(mPageName);
        return old;
        }

    public void setPageLayoutConfig(PageLayoutConfigInfo info)
        {
    	PageLayoutConfigInfo siteInfo = mSite.getPageLayoutConfigInfo();
    	PageLayoutConfigInfo.calcLayoutConfigInfo(siteInfo, info);
        mPageLayoutConfig = new PageLayoutConfig(info, getFixedLayoutCanvasLoader());
        }

	/**
	 * <p>Returns an implementation of {@link FixedLayoutCanvasLoader} for use in this request context.</p><p>This implementation returns
	 * a {@link BaseFixedLayoutCanvasLoader}, passing to it our file DAL instance.</p>
	 */
	protected FixedLayoutCanvasLoader getFixedLayoutCanvasLoader()
		{
		return new BaseFixedLayoutCanvasLoader(mFileDal);
		}

    public PageLayoutConfig getPageLayoutConfig()
        {
        return mPageLayoutConfig;
        }
    
    public StylesheetWrapper getPageStylesheet()
        {
        StylesheetWrapper stylesheet = mPageLayoutConfig.getLayout().getStylesheetInstance();
        Output output = mPageLayoutConfig.getPageType().getOutput();
        stylesheet.setOutputMethod(output.getMethod());
        stylesheet.setOmitDeclaration(output.getOmitXmlDeclaration());
        if (output.getDocType() != null)
           {
           DocType docType = output.getDocType();
          if (StringUtils.isNotEmpty(docType.getPublic()))
             stylesheet.setDocTypePublic(docType.getPublic());
          if (StringUtils.isNotEmpty(docType.getSystem()))
             stylesheet.setDocTypeSystem(docType.getSystem());
          if (StringUtils.isNotEmpty(docType.getDocumentRoot()))
             stylesheet.setDocTypeRoot(docType.getDocumentRoot());      
           }
        return stylesheet;
        }
    /**
     * The logic for determining the login URL is as follows, in order: <ol>
     * <li>Test for the LoginSuccessUrl parameter set by the login member and
     * use it if not null or empty.</li> <li>Set to getPageLink(mSite.getStartPage())</li>
     * </ol>
     * */
    public String getLoginUrl()
        {

        String redirectUrl = getParameterString("LoginSuccessUrl");

        if (null == redirectUrl || 0 == redirectUrl.length())
            {
            redirectUrl = getPageLink(mSite.getStartPage());
            }
        return redirectUrl;

        }

    /**
     * The logic for determining the logout URL is as follows, in order: <ol>
     * <li>Test for the LogoutUrl parameter and use it if not null or empty.</li>
     * <li>If the site is private, set to getPageLink(mSite.getLoginPage())</li>
     * <li>Otherwise set to getPageLink(mSite.getStartPage())</li>
     * </ol>
     * */
    public String getLogoutUrl()
        {

        String redirectUrl = getParameterString("LogoutUrl");

        if (null == redirectUrl || 0 == redirectUrl.length())
            {
            if (mSite.getIsPrivate())
                {// If the site is private logout takes us to the loginpage.
                    redirectUrl = getPageLink(mSite.getLoginPage());
                } else
                {
                redirectUrl = getPageLink(mSite.getStartPage());
                }
            }
        return redirectUrl;
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#getSubmitURL(String)
     */
    public String getSubmitURL(String componentID)
        {

        StringBuffer url = new StringBuffer(128);
        url.append(getCurrentWebContext());
        url.append(encodePagePath(getPageName()));
        url.append(".page");
        // Ins: ?
        url.append('?');
        // Ins: key
        url.append("submit").append("=true");
        // Ins: &
        url.append('&');

        url.append("componentID").append('=');
        url.append(componentID);

        return url.toString();
        }

	 /**
	  * @see RequestContext#getAjaxURL
	  */
	 public String getAjaxURL()
		 {
		 StringBuffer url = new StringBuffer(128);
		 url.append(getCurrentWebContext());
		 url.append(encodePagePath(mPageName)).append('/');
		 url.append(mComponentId).append(".ajax");
		 return url.toString();
		 }

	 /**
	  * @see RequestContext#getAjaxURL
	  */
	 public String getAjaxURL(String componentID)
		 {
		 StringBuffer url = new StringBuffer(128);
		 url.append(getCurrentWebContext());
		 url.append(encodePagePath(mPageName)).append('/');
		 url.append(componentID).append(".ajax");
		 return url.toString();
		 }

	 /**
     * @see com.melvaza.livesite.runtime.RequestContext#getPageLink(String)
     */
    public String getPageLink(String pageName)
        {

        // Deal with '/'
        if ("/".equals(pageName) || "".equals(pageName))
            { // get start page
            pageName = mSite.getStartPage();
            } else if (".".equals(pageName))
            { // point to current page
            pageName = mPageName;
            }

        StringBuffer buff = new StringBuffer();
        buff.append(getCurrentWebContext());
        buff.append(encodePagePath(pageName)).append(".page");
        return buff.toString();
        }

    /**
     * Encode the site name and page path, keeping the slashes of nested pages.
     * @param pageName page path to encode
     * @return encoded page path
     */
    private String encodePagePath(String pageName)
    {
        try
        {
            try
            {
                // If we receive data that's already encoded we need to decode
                // it first to prevent double encoding, but not all servlet
                // containers will decode for us, so we have to try to decode
                // before encoding.  If it cannot be decoded, you get an
                // exception, and the name is just encoded as is.
                pageName = URLDecoder.decode(pageName, "UTF-8");
            } catch (IllegalArgumentException e)
            {
                if (mLogger.isDebugEnabled())
                    mLogger.debug("Unencoded page name contains a % sign: " + pageName, e);
            }            
            // encode page name
            pageName = URLEncoder.encode(pageName, "UTF-8");
            // "%2F" gets replaced with "/" to retain nested pages
            pageName = SLASH_REPLACE_PATTERN.matcher(pageName).replaceAll("/");

            // encode site name
            String siteName = URLEncoder.encode(mSite.getName(), "UTF-8");
            return siteName + '/' + pageName;
        } catch (UnsupportedEncodingException e)
        {
            throw new Error("JVM must support UTF-8");
        }
    }

    /**
     * Get the URL to edit the given pages on a specific server
     */
    public String getEditLink(String pageName)
    {
        String url = "http://" + mSite.getAdminServer();
        // checks the user's protocol based on the cluster/runtime environment server settings
        Node protocolNode = this.getThisComponentRenderingData().getModel()
                                .selectSingleNode("/Properties/Data/Datum[@ID='PROTOCOL']/Option[@Selected='true']/Value");
        if (protocolNode != null)
        {
           // protocol variable will hold the value e.g. http/https
            String protocol = protocolNode.getText();
            if ("https".equalsIgnoreCase(protocol)) {
            // prepares the endUser server url based on hostname
            int portIndex = mSite.getAdminServer().indexOf(":");
            url = "https://" + (portIndex >= 0 ? mSite.getAdminServer().substring(0 , portIndex) : mSite.getAdminServer());
            }
        }
        url += "/iw-cc/Site/LivePage.do?method=editLivePage&vpath=";
        try
        {
            url += URLEncoder.encode(pageName, "UTF-8") + "&siteName=" + URLEncoder.encode(mSite.getName(), "UTF-8")
                    + "&siteBranch=" + URLEncoder.encode(String.valueOf(mSite.getBranch()), "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            throw new Error("JVM must support UTF-8");
        }

        return url;
    }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#replaceForm(String)
     */
    public String replaceForm(String html)
        {
        final StringBuilder buff = new StringBuilder();
        int matchPoint = 0;
        String form = "";

        final Matcher m = FORM_REGEX.matcher(html);
        try
            {

            while (m.find(matchPoint))
                {
                buff.append(html.substring(matchPoint, m.start()));
                form = m.group();
                matchPoint = m.end();

                final Element eForm = DocumentHelper.parseText("<form" + form.substring(5) + "</form>").getRootElement();
                if (!FORM_TYPE_EXTERNAL.equalsIgnoreCase(eForm.attributeValue(ATTR_FORM_TYPE, "")))
                    {
                    //always write action when it is a transparent proxy.                                        
            		AspHelper aspHelper = mRenderingConfig.getAspHelper();                	
            		if (!aspHelper.getServerFormValue().equalsIgnoreCase(
            			eForm.attributeValue(aspHelper.getServerFormAttribute())))
    				{
                	eForm.addAttribute(FORM_ACTION, "$SUBMIT_URL[]");
    				}
                        

                    }
                eForm.addAttribute(ATTR_FORM_TYPE, null); // Blow away any source defined attribute so we don't pollute the target
                if (null == eForm.attributeValue(ATTR_FORM_METHOD))
                    {
                    eForm.addAttribute(ATTR_FORM_METHOD, DEFAULT_FORM_METHOD);
                    }

                buff.append(eForm.asXML());
                buff.deleteCharAt(buff.lastIndexOf("/"));
                }
            }
        catch (Exception ex)
            {
            mLogger.error("BaseRequestContext.replaceForm", ex);
            throw new RuntimeException("Failed parsing FORM element: " + form, ex);
            }

        if (matchPoint > 0)
            {
            buff.append(html.substring(matchPoint, html.length()));

            }
        else if (0 == matchPoint)
            {
		return html;
		}
        return buff.toString();
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#getUrlPrefix()
     */
    public String getUrlPrefix()
        {
        return getCurrentWebContext();
        }

    public void setPage(RuntimePage page)
        {
        mRuntimePage = page;
        }

    public RuntimePage getPage()
        {
        return mRuntimePage;
        }

    public RequestContext.ContextMode getMode()
        {
        return mMode;
        }

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#isRuntime()
     */
    public boolean isRuntime()
        {
        return mMode == RequestContext.ContextMode.RUNTIME;
        }

    public boolean isPreview()
        {
        return mMode == RequestContext.ContextMode.PREVIEW;
        }

    public boolean isGenHTML()
        {
        return mMode == RequestContext.ContextMode.GENERATE_HTML;
        }

    public Component getThisComponent()
        {
        return mThisComponent;
        }


    /**
     * This method is common here because the thing this component's model is
     * not available from the component itself - this is ComponentRenderingData that
     * holds that model
     */
    public Element getThisComponentModel()
        {
        return getThisComponentRenderingData().getModel().getRootElement();
        }

    public RuntimeComponent setThisComponent(RuntimeComponent thisComponent)
        {
        final RuntimeComponent ret = mThisComponent;
        mThisComponent = thisComponent;
        return ret;
        }

    /**
     * @return the properties of the current container, or null if no component id is set
     */
    public ContainerViewProperties getThisContainerProperties()
        {
        if (null != mComponentId && !"0".equals(mComponentId))
            {
            return getPage().getContainer(mComponentId);
            } else
            {
            return null;
            }
        }

    /**
    * @see RequestContext#getParameterString(String)
    */
   public String getParameterString(String key)
      {
      Object value = mParameters.get(key);
      return (null != value) ? value.toString() : null;
      }

   /**
    * @see RequestContext#getParameterString(String, String)
    */
   public String getParameterString(String key, String ifDoesNotExist)
      {
      if (mParameters.containsKey(key))
         {
         return mParameters.get(key).toString();
         }
      else
         {
         return ifDoesNotExist;
         }
      }

   public String toString()
      {
      StringBuffer buff = new StringBuffer();
      buff.append("===================="
               + " START: "
               + super.toString()
               + " =================================================\n");
         buff.append("===brq:Mode["+mMode+"]brq:Mode===\n");
         buff.append("===brq:WebContext["+(null == mRequest ? "null" : getCurrentWebContext())+"]brq:WebContext===\n");
         buff.append("===brq:ApplicationContext[\n"+          (null == mApplicationContext ? "null" : mApplicationContext.toString())+"\n]brq:ApplicationContext===\n");
         buff.append("===brq:PageName["+               (null == mPageName                    ? "null" : mPageName)+"]brq:PageName===\n");
         buff.append("===brq:PageTitle["+              (null == mPageTitle                   ? "null" : mPageTitle)+"]brq:PageTitle===\n");
         buff.append("===brq:RuntimePage[\n"+            (null == mRuntimePage                 ? "null" : mRuntimePage.toString())+"\n]brq:RuntimePage===\n");
         buff.append("===brq:RenderingConfig[\n"+           (null == mRenderingConfig                ? "null" : mRenderingConfig.toString())+"\n]brq:RenderingConfig===\n");
         buff.append("===brq:PageLayoutConfig[\n"+           (null == mPageLayoutConfig                ? "null" : mPageLayoutConfig.toString())+"\n]brq:PageLayoutConfig===\n");
         buff.append("===brq:RenderingConfig[\n"+           (null == mRenderingConfig                ? "null" : mRenderingConfig.toString())+"\n]brq:RenderingConfig===\n");
         buff.append("===brq:HttpRequest[\n"+             (null == mRequest                     ? "null" : mRequest.toString())+"\n]brq:HttpRequest===\n");
         buff.append("===brq:HttpResponse[\n"+            (null == mResponse                    ? "null" : mResponse.toString())+"\n]brq:HttpResponse===\n");
         buff.append("===brq:Parameters[\n"+               (null == mParameters                  ? "null" : mParameters.toString())+"\n]brq:Parameters===\n");
         buff.append("===brq:UserAgent[\n"+               (null == mUserAgent                   ? "null" : mUserAgent.toString())+"\n]brq:UserAgent===\n");
         buff.append("===brq:Locale[\n"+                   (null == mRenderingConfig || null == getLocale() ? "null" : getLocale().toString())+"\n]brq:Locale===\n");
         buff.append("===brq:Cookies[\n"+                  (null == mCookies                     ? "null" : mCookies.toString())+"\n]brq:Cookies===\n");
         buff.append("===brq:FileDal[\n"+                  (null == mFileDal                     ? "null" : mFileDal.toString())+"\n]brq:FileDal===\n");
         buff.append("===brq:LiveSiteDal[\n"+                  (null == mLiveSiteDal                     ? "null" : mLiveSiteDal.toString())+"\n]brq:LiveSiteDal===\n");
         buff.append("===brq:ForwardPath["+              (null == mForwardPath                 ? "null" : mForwardPath)+"]brq:ForwardPath===\n");
         buff.append("===brq:ComponentId["+             (null == mComponentId                    ? "null" : mComponentId)+"]brq:ComponentId===\n");
         buff.append("===brq:ThisComponent[\n"+            (null == mThisComponent               ? "null" : mThisComponent.toString())+"\n]brq:ThisComponent===\n");
         buff.append("===brq:ComponentRenderingData[\n"+              (mComponentRenderingData)+"\n]brq:ComponentRenderingData===\n");
         buff.append("===brq:PageScopeData[\n"+                 (mPageScopeData)+"\n]brq:PageScopeData===\n");
         buff.append("===brq:Site[\n"+                      (mSite)+"\n]brq:Site===\n");
         buff.append("===brq:UserSession[\n"+               (null == mUserSession                    ? "null" : mUserSession.toString())+"\n]brq:UserSession===\n");
      buff.append("===================="
               + " END: "
               + super.toString()
               + " =================================================\n");
      return buff.toString();
      }

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
     */
    public Element toElement()
    	{
    	return toElement(ELEMENT);
    	}

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement(String)
     */
    public Element toElement(String elementName)
    	{
    	Element requestContext = DocumentHelper.createElement(elementName);
    	requestContext.addAttribute("Class", this.getClass().getName());
		if (isRuntime())
			requestContext.addAttribute("IsRuntime","true");
    	if (isPreview())
    		requestContext.addAttribute("IsPreview","true");
    	requestContext.addAttribute("Mode", mMode.toString());

    	if (null != mRequest)
    		requestContext.add(XmlEmittableUtils.toElement("LiveSiteRequest", mRequest));    	    	    	    	    	    	

    	if (null != mResponse)
    		requestContext.add(XmlEmittableUtils.toElement("ServletResponse", mResponse));    	    	    	    	    	    	    	    	

    	if (null != mCookies)
    		requestContext.add(mCookies.toElement());    	    	    	    	    	    	    	    	    	    	
    	
    	if (null != mParameters)
    		requestContext.add(mParameters.toElement());    	    	    	    	    	    	    	    	    	    	    	    	

    	if (null != mSite)
    		requestContext.add(mSite.toElement());    	    	    	    	    	    	    	    	    	    	    	    	    	    	
      	
    	if (null != mUserSession)
    		requestContext.add(mUserSession.toElement());    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	
    	else
        	requestContext.addElement("UserSession");
    	
    	if (null != mThisComponent)
    		{
    		requestContext.add(mThisComponent.toElement());    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	

    		ComponentRenderingData renderingData = this.getThisComponentRenderingData();
    		if (null != renderingData)
    			{
        		requestContext.add(renderingData.getModel().getRootElement().createCopy());    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	    	
    			}        	
    		}
    	
    	requestContext.addElement("WebContext").addCDATA(StringUtils.defaultString(this.getCurrentWebContext(), "null"));

            requestContext.add(XmlEmittableUtils.toElement("PageScopeData", mPageScopeData));
            
    	return requestContext;
    	
    	
    	}

    /**
     * @see com.melvaza.livesite.runtime.RequestContext#isSubmit(String)
     */
    public boolean isSubmit(String componentId)
        {
        String submitComponentId = (String) mParameters.get("componentID");
        String submit = (String) mParameters.get("submit");
        return (null != componentId && null != submit && componentId.equals(submitComponentId));
        }

    /**
    * @see com.melvaza.livesite.runtime.RequestContext#getFileDAL()
    */
   public FileDal getFileDAL()
      {
      return mFileDal;
      }

   /**
    * @see com.melvaza.livesite.runtime.RequestContext#getFileDal()
    */
   public FileDal getFileDal()
      {
      return mFileDal;
      }

   /**
    * Sets the file DAL and clears the LiveSiteDal.
    */
   public void setFileDal(FileDal dal)
      {
      mFileDal = dal;
	mLiveSiteDal = null;
      }

   /**
   * @see com.melvaza.livesite.runtime.RequestContext#getLiveSiteDal()
   */
  public LiveSiteDal getLiveSiteDal()
     {
     return mLiveSiteDal;
     }

  public void setLiveSiteDal(LiveSiteDal livesiteDal)
     {
     mLiveSiteDal = livesiteDal;
     }
   
   /**
    * @see com.melvaza.livesite.runtime.RequestContext#getUserAgent()
    */
   public UserAgent getUserAgent()
      {
      if ( null == mUserAgent )
         {
         mUserAgent = new UserAgent(mRequest.getHeader("user-agent"));
         }
      return mUserAgent;
      }

    /**
     * set the user agent.
     *
     * @param agent
     *            user agent representation
     */
    public void setUserAgent(UserAgent agent)
        {
        mUserAgent = agent;
        }


    /**
     * <p>Returns the users locale, as represented by a {@link LocaleDeterminer} (as found
     * in the {@link BaseRequestContext#mRenderingConfig} member.</p>
     */
    public Locale getLocale()
        {
        Locale locale = mRenderingConfig.getLocaleDeterminer().getLocale(this);
        if(locale == null)
            mLogger.error("No Locale found by determiner: " + mRenderingConfig.getLocaleDeterminer());
        return locale;
        }
    
    public Locale getBrowserClientRequestLocale()
        {
        if(mRequest instanceof LiveSiteRequest)
            return ((LiveSiteRequest)mRequest).getRequestLocale();
        return  mRequest.getLocale();
        }


	/**
	 * @see RequestContext#isNavigationAllowed
	 */
	public boolean isNavigationAllowed()
		{
		return true;
		}

    public RenderingConfig getRenderingConfig()
        {
        return mRenderingConfig;
        }

    public void setRenderingConfig(RenderingConfig renderingConfig)
        {
        mRenderingConfig = renderingConfig;
        }

    public OpenSessionsInViewHelper getOpenSessionsInViewHelper()
        {
        return mOpenSessionsInViewHelper;
        }

    public void setOpenSessionsInViewHelper(OpenSessionsInViewHelper openSessionsInViewHelper)
        {
        mOpenSessionsInViewHelper = openSessionsInViewHelper;
        }

    public RenderingState getRenderingState()
        {
        return mState;
        }

    public void setRenderingState(RenderingState state)
        {
        mState = state;
        }

    public boolean isDatabaseEnabled()
        {
        return RequestUtils.isDatabaseEnabled();
        }

    public DataAccessObjectFactory getDaoFactory()
        {
        return RequestUtils.getDaoFactory();
        }

    public String getForwardPath()
        {
        return mForwardPath;
        }

    public OptimostContext getOptimostContext()
        {
        return mOptimostContext;
        }

    public void setOptimostContext(OptimostContext optimostContext)
        {
        mOptimostContext = optimostContext;
        }

    public void setForwardPath(String forwardPath)
        {
        mForwardPath = forwardPath;
        }

    /**
     * Gets a link for the given url alias, relative to the current web context.
     *
     * @param urlAlias	the UrlAlias to the Content
     * @return	a String form of the URL for the Content.
     */
    public String getUrlAliasLink(String urlAlias)
    	{
		StringBuffer buff = new StringBuffer();
		buff.append( getCurrentWebContext() );
		buff.append( urlAlias );
		return buff.toString();
    	}

   public ComponentRenderingData getThisComponentRenderingData()
      {
		ComponentRenderingData crd = mComponentRenderingData.get(mThisComponent.getID());      
		
		if ( null == crd )
			{
			crd = new ComponentRenderingData();
			mComponentRenderingData.put( mThisComponent.getID(), crd );
			}
		
		return crd;
      }
	/**
	 * @see RequestContext#getMessageResources()
	 */
	public GenericMessageResources getMessageResources()
		{
		return mMessageResources;
		}

	/**
	 * @see RequestContext#setMessageResources(GenericMessageResources)
	 */
	public void setMessageResources(GenericMessageResources messageResources)
		{
		mMessageResources = messageResources;
		}

    /**
     * @return the mPageScopeData
     */
    public Map<String, Object> getPageScopeData()
        {
        return mPageScopeData;
        }

    /**
     * <p>Sets the page scope data.</p><p>No clones are made by this, so consumers may alter the entries in the submitted map (for example,
     * add or remove entries after submitting it), alter its state, whatever.</p>
     * @param pageScopeData the page scope data to set
     */
    public void setPageScopeData(Map<String, Object> pageScopeData)
        {
        mPageScopeData = pageScopeData;
        }

    /**
     * Returns the wrapper for this request context, looking it up on first use.
     * @return the mWrapper
     */
    public synchronized RequestContextWrapper getWrapper()
        {
        if (null == mWrapper)
            {
            mWrapper = (RequestContextWrapper)WebApplicationContextUtils.getBean("runtime.RequestContextWrapper");
            mWrapper.setRequestContext(this);
            }
        return mWrapper;
        }

    /**
     * @see RequestContext#getXMLReader()
     */
    public XMLReader getXMLReader() throws SAXException
        {
        if (null == mXMLReader)
            {
            mXMLReader = XMLReaderFactory.createXMLReader();
            mXMLReader.setFeature("http://xml.org/sax/features/validation", false);
            mXMLReader.setEntityResolver(new Resolver(mFileDal));
            }
        return mXMLReader;
        }

    /**
     * @see RequestContext#getTransformerFactory()
     */
    public TransformerFactory getTransformerFactory()
        {
        if (null == mTransformerFactory)
            {
            mTransformerFactory = StylesheetWrapper.getTransformerFactory();
            mTransformerFactory.setURIResolver(new Resolver(mFileDal));
            }
        return mTransformerFactory;
        }

    /**
     * @see RequestContext#executeRules(Element, List)
     */
    public void executeRules(Element target, List<RuleExecDef> rulesToExecute)
        {
        String eventVisitor = null;
        if (mLogger.isDebugEnabled())
            eventVisitor = "5";
        else
            if (mLogger.isInfoEnabled())
                eventVisitor = "4";
        executeRules(target, rulesToExecute, new HashMap<String, String>(), new LinkedList<String>(), false, eventVisitor);
        }

    public void executeRules(Element target, RuleProperty ruleProperty)
        {
        List<RuleExecDef> rulesToExecute = new LinkedList<RuleExecDef>();
        for (String rulename : ruleProperty.getValues())
            {
            rulesToExecute.add(new RuleExecDef(rulename));
            }

        String eventVisitor = null;
        if (mLogger.isDebugEnabled())
            eventVisitor = "5";
        else
            if (mLogger.isInfoEnabled())
                eventVisitor = "4";
            else
                eventVisitor = ruleProperty.getEventVisitor();

        executeRules(target, rulesToExecute, ruleProperty.getActionParameters(), ruleProperty.getContentTypes(), ruleProperty.isStopOnFirstTrue(), eventVisitor);
        }

    protected void processRulesResults(Element target, Element result, Map<String, String> actionParameters, List<String> contentTypes, boolean isDebug)
        {
        // Result is the 'result' element from executing rules
        Element output = result.element("output");

        // Make sure the output was found.
        if (null == output)
            {
            target.addElement("error").setText("'result' did not contain 'output' element for: " + result.asXML());
            return;
            }

        // Put in here when troubling shooting...
        if (isDebug)
            target.add(result.createCopy());

        Element rulesEngineOutput = target.addElement("output");
        for (Element e : output.elements())
            {
            if (e.getName().equals("Action"))
                {
                if (mLogger.isDebugEnabled())
                    mLogger.debug("Component executing Action: '" + e.asXML());

                RuleActionContext ruleActionContext = new RuleActionContext(this, e, actionParameters, contentTypes);
                Element ruleActionResult = ruleActionContext.execute();

                if (ruleActionResult != null)
                    rulesEngineOutput.add(ruleActionResult); // Action Result
                } else
                {
                if (mLogger.isDebugEnabled())
                    mLogger.debug("Non-action type detected, adding as-is: " + e.asXML());

                rulesEngineOutput.add((Node) e.detach());
                }
            }
        }

	/**
	 * Returns the masterSite.
	 * @return EndUserSite
	 */
	public EndUserSite getMasterSite()
		{
		return mMasterSite;
		}

	/**
	 * Sets the masterSite.
	 * @param masterSite The masterSite to set
	 */
	public void setMasterSite(EndUserSite masterSite)
		{
		mMasterSite = masterSite;
		}

	/**
	 * @see RequestContext#getUrlHelper()
	 */
	public UrlHelper getUrlHelper()
		{
		return mUrlHelper;
		}

    }
