package com.melvaza.livesite.runtime;

import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.content.CSSessionAware;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.external.CookieHash;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.ContainerViewProperties;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.property.RuleProperty;
import com.melvaza.livesite.model.rendering.PageLayoutConfig;
import com.melvaza.livesite.runtime.model.component.Component;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.system.config.SiteConfig;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.springframework.context.ApplicationContext;

/**
 * Per-request view of the site, page, session, parameters and URLs. It can also emit itself as XML
 * and is session-aware through its parent interfaces.
 */
public interface RequestContext extends XmlEmittable,CSSessionAware {

	public ApplicationContext getApplicationContext();
	public SiteConfig getSiteConfig();

	public UserSession getSession();
	public HttpServletRequest getRequest();

	
	/** returns an instance of the RuntimePage currently being worked upon in the current request context
	 * @return RuntimePage the core model of the retrieved Page
	 */
	public RuntimePage getPage();
	
	/* runtime entities in self reference to the current runtime request context, and the immediate wrapper */
	public RequestContextWrapper getWrapper();

	public HttpServletResponse getResponse();

	public EndUserSite getSite();
	
	public EndUserSite getMasterSite();
	public String getPageName();

	public String getPageTitle();
	public void setPageTitle(String pageTitle);

	/** returns the ID of the component being rendered/submitted in this request context.
	 * @return the component ID
	 */
	public String getComponentId();
	
	/** method to get the redirect / login URL in case the site is protected with authentication
	 * 
	 * @return the redirect string
	 */
	public String getRedirectUrl();
    /**
     * Sets the value that getRedirectUrl returns.
     */
    public void setRedirectUrl(String redirect);

    public ParameterHash getParameters();
	public String getParameterString(String targetPath);
	/**
	 * Overload that takes a value to use when the parameter at targetPath is absent.
	 */
	public String getParameterString(String targetPath, String defaultValue);
	public CookieHash getCookies();

	public String getUrlPrefix();
	public String getModuleUrlPrefix(String module); 

	/** returns a stylesheet wrapper for the context page */
	public StylesheetWrapper getPageStylesheet();
	
	/** Returns a page layout configuration object
	 * @return PageLayoutConfig - the page layout configuration for the current request context's page
	 */
	public PageLayoutConfig getPageLayoutConfig();
	
	/**
	 * The no-argument form takes no component id. The overload below builds the URL for one
	 * component on the current page.
	 */
	public String getAjaxURL();

	/**
	 * Returns the ajax URL that will be associated with the specified component in the current page.
	 * @param componentId
	 * @return
	 */
	public String getAjaxURL(String componentId);

	/**
	 * URLParser recognises async URLs by a numeric component id followed by ".async." and an
	 * action name. AsyncComponentAction.fromString upper-cases that name before lookup.
	 */
	public String getAsyncURL(String componentId, AsyncComponentAction action);
	public String getSubmitURL(String defaultURL);

	public String getEditLink(String url);
	public String getLoginUrl();
	public String getLogoutUrl();

	public String replaceForm(String html);
	public String getPageLink(String string);

	public Component getThisComponent();
	public Element getThisComponentModel();
	public ContainerViewProperties getThisContainerProperties();

	public ContextMode getMode();
	public boolean isRuntime();
	public boolean isPreview();
	/**
	 * The decision depends on the submitURL passed in, not on stored state alone.
	 */
	public boolean isSubmit(String submitURL);

	public UserAgent getUserAgent();
	public Locale getLocale();
    public Locale getBrowserClientRequestLocale();
	/**
	 * Both spellings are declared, so every implementation must provide both.
	 */
	public FileDal getFileDAL();
	public FileDal getFileDal();
	public LiveSiteDal getLiveSiteDal();
	/**
	 * Replaces the parameter set. setParameterString changes a single key.
	 */
	public void setParameters(ParameterHash param);
	public void setParameterString(String key, String value);

	public boolean isNavigationAllowed();
	public boolean isDatabaseEnabled();
	public DataAccessObjectFactory getDaoFactory();

	public String getUrlAliasLink(String pagePath);

	/**
	 * Map keyed by name with untyped values. Callers must cast what they read.
	 */
	public Map<String, Object> getPageScopeData();

    /**
     * Execute a List of <c>RuleExecdef</c> objects and any <c>RuleDefBase<c> that are associated
     * with the given <c>Element</c>.
     *
     * @param element the element the attached rules are bound to.
     * @param ruleExecDefs List of RuleExecDefs to execute which contain their params
     * @param ruleParams Map of runtime parameter name/value pairs
     * @param ruleNames List of rule names to retrieve from the given <c>Element</c>
     * @param isHTTPS whether the request was an HTTPS one.
     * @param rawUrlTarget string to use as the resume target.
     */
    public void executeRules(Element element, List<RuleExecDef> ruleExecDefs, Map<String, String> ruleParams, List<String> ruleNames, boolean isHTTPS, String rawUrlTarget);

    /**
     * Execute a List of <code>RuleExecDef</code> objects and any <code>RuleDefBase</code> that are associated
     * with a given element.
     *
     * @param element          the element the attached rules are bound to.
     * @param ruleExecDefs     List of RuleExecDefs to execute which contain their params.
     */
    public void executeRules(final Element element, final List<RuleExecDef> ruleExecDefs);

    /**
     * Execute the rules described by a rule property for a given element.
     *
     * @param element          the element the attached rules are bound to.
     * @param ruleProperty     the rule property holding the rules to execute.
     */
    public void executeRules(final Element element, final RuleProperty ruleProperty);

	public UrlHelper getUrlHelper();

	/**
	 * Five modes. Code that switches on getMode must handle all of them.
	 */
	public enum ContextMode { RUNTIME, PREVIEW, EDIT, GENERATE_HTML, EMBEDDED }
	/**
	 * Value "runtime.RequestContext".
	 */
	public static final String REQUEST_CONTEXT_ID = "runtime.RequestContext";
	/**
	 * Evaluates to "runtime.RequestContext#redirectURL".
	 */
	public static final String REDIRECT_URL_ATTRIBUTE = REQUEST_CONTEXT_ID + "#redirectURL";
}
