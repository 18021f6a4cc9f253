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
 * A request-level context that stores data model information about the objects that were implied by a request to this
 * servlet. These include the current site, page, component, and session. In addition, user input and display mode are
 * encapsulated in this object.
 */

public interface RequestContext extends XmlEmittable, CSSessionAware
{
    /** The context name constant. */
    public static final String REQUEST_CONTEXT_ID = "runtime.RequestContext";

    /** The redirectURL attribute of the request. */
    public static final String REDIRECT_URL_ATTRIBUTE = REQUEST_CONTEXT_ID + "#redirectURL";

    /** Enumeration for request mode. */
    public enum ContextMode {
        /**
         * Run-time mode.
         */
        RUNTIME,

        /**
         * Preview mode.
         */
        PREVIEW,

        /**
         * Edit mode, providing in-line editing on the site.
         */
        EDIT,

        /**
         * HTML generating mode.
         */
        GENERATE_HTML,

        /**
         * Mode for embedded form dialogs.
         */
        EMBEDDED;
    };

    /**
     * Gets the application context.
     */
    public ApplicationContext getApplicationContext();

    /**
	 * @return Returns the SiteConfig.
	 */
	public SiteConfig getSiteConfig();
	
    /**
     * Gets the current user session.
     * 
     * @return The current session.
     */
    public UserSession getSession();

    /**
     * Gets the current request being handled the servlet.
     * 
     * @return The servlet request.
     */
    public HttpServletRequest getRequest();

    /**
     * @return Returns the current runtime page if available.
     */
    public RuntimePage getPage();

    /**
     * Get the request context wrapper
     */
    public RequestContextWrapper getWrapper();

    /**
     * Gets the servlet response that is associated with this context.
     * 
     * @return The response for the request.
     */
    public HttpServletResponse getResponse();

    /**
     * Gets the site object associated with this site.
     * 
     * @return The site data object.
     */
    public EndUserSite getSite();

    /**
     * Gets the site object associated with masterview of current site object.
     * 
     * @return The site data object.
     */
    public EndUserSite getMasterSite();

    /**
     * Returns the name of the current page being viewed.
     * 
     * @return The name of the page as derived from the URL mapping.
     */
    public String getPageName();

    /**
     * Returns the page title of the current page being viewed.
     * 
     * @return The page title as derived from the XML document.
     */
    public String getPageTitle();

    /**
     * Sets the page title to the value specified.
     * 
     * @param pPageTitle The new page title.
     */
    public void setPageTitle(String pPageTitle);

    /**
     * Returns the id of the currently requested component.
     * 
     * @return The page component id.
     */
    public String getComponentId();

    /**
     * Gets a URL that should be redirected to.
     * 
     * @return The URL to redirect to.
     */
    public String getRedirectUrl();

    /**
     * Sets the redirect URL.
     * 
     * @param pRedirectUrl The URL to redirect to.
     */
    public void setRedirectUrl(String pRedirectUrl);

    /**
     * Returns a hashtable of all the parameters pass into this request.
     * 
     * @return The hashtable of parameters.
     */
    public ParameterHash getParameters();

    /**
     * Gets a parameter from the inputs for the form. If it was not present, it will find the first available parameter
     * in the following places: 1) The input map. 2) the session (if the UserSession exists). 3) the cookie cache (if
     * the CookieHash exists).
     * 
     * @param pKey The name of the parameter to read.
     * @return The value of the parameter. Could be null if it wasn't present.
     */
    public String getParameterString(String pKey);

    /**
     * Gets a parameter from the inputs for the form. If it was not present, it will find the first available parameter
     * in the following places: 1) The input map. 2) the session (if the UserSession exists). 3) the cookie cache (if
     * the CookieHash exists).
     * 
     * @param pKey The name of the parameter to read.
     * @param pDefault The default value to return if the parameter was not found.
     * @return The value of the parameter. If it was not found in the three priority places, then it will return the
     *         default value.
     */
    public String getParameterString(String pKey, String pDefault);

    /**
     * Gets the cookie cache for the user. This cache only holds read values and cannot be written values to to the
     * cache.
     * 
     * @return The cookie cache of the user.
     */
    public CookieHash getCookies();

    /**
     * Gets the URL prefix to the content directory from the XML path.
     * 
     * @return The URL prefix relative to the page.
     */
    public String getUrlPrefix();

    /**
     * Gets the XSLT stylesheet object for the current page.
     * 
     * @return The stylesheet object.
     */
    public StylesheetWrapper getPageStylesheet();

    /**
     * @return Returns the PageLayoutConfig for this page.
     */
    public PageLayoutConfig getPageLayoutConfig();

    /**
     * Returns a URL string necessary for making AJAX calls to the page.
     * 
     * @return The AJAX URL.
     */
    public String getAjaxURL();

    /**
     * Returns a URL with a specified component id string necessary for making AJAX calls to the page.
     * 
     * @param pComponentId - Component id
     * @return The AJAX URL.
     */
    public String getAjaxURL(String pComponentId);

    /**
     * Returns a URL with a specified action. Used in form actions.
     * 
     * @param pAction The action to redirect to.
     * @return The submit URL.
     */
    public String getSubmitURL(String pAction);

    /**
     * Gets the edit link for the specified handle.
     * 
     * @param pNodeHandle The handle of the node to edit.
     * @return The edit link.
     */
    public String getEditLink(String pNodeHandle);

    /**
     * Gets the login URL.
     * 
     * @return The login URL.
     */
    public String getLoginUrl();

    /**
     * Gets the logout URL.
     * 
     * @return The logout URL.
     */
    public String getLogoutUrl();

    /**
     * Gets the HTML attributes to use in the form tag depending on the site configuration and the current mode.
     * 
     * @param pHtml The current HTML.
     * @return The replaced HTML.
     */
    public String replaceForm(String pHtml);

    /**
     * Gets the URL for a given page to insert into href attribute.
     * 
     * @param pPageName The friendly page name to use.
     * @return The link.
     */
    public String getPageLink(String pPageName);

    /**
     * Gets the current component for this presentation.
     * 
     * @return The component.
     */
    public Component getThisComponent();

    /**
     * Gets the component model for this component.
     * 
     * @return Returns the current component model element.
     */
    public Element getThisComponentModel();

    /**
     * Gets the ContainerViewProperties for the current component view.
     * 
     * @return The ContainerViewProperties for the current component view, or null if this view isn't associated with a
     *         container.
     */
    public ContainerViewProperties getThisContainerProperties();

    /**
     * Gets the component mode.
     * 
     * @return Returns the current mode.
     */
    public ContextMode getMode();

    /**
     * @return Returns whether or not we are in RUN-TIME mode.
     */
    public boolean isRuntime();

    /**
     * @return Returns whether or not we are in PREVIEW mode.
     */
    public boolean isPreview();

    /**
     * Determines if a button is pressed in a form that we are currently handling.
     * 
     * @param pButtonName The name of the button to check.
     * @return If the button was pressed, true.
     */
    public boolean isSubmit(String pButtonName);

    /**
     * Gets the user agent that corresponds to this client.
     * 
     * @return The user agent.
     */
    public UserAgent getUserAgent();

    /**
     * Gets the locale for this request, determined on a per-request basis. Subclasses can override this method to
     * dynamically determine locale, for example from a parameter.
     * 
     * @return Returns the current locale.
     */
    public Locale getLocale();

    /**
     * Gets the Locale from the browser client requesting the page.
     * 
     * @return The locale from the client's language preference determined by the browser.
     */
    public Locale getBrowserClientRequestLocale();

    /**
     * Gets the file data access layer for this request.
     * 
     * @return the file data access layer.
     */
    public FileDal getFileDAL();

    /**
     * Gets the file data access layer for this request.
     * 
     * @return the file data access layer.
     */
    public FileDal getFileDal();

    /**
     * Gets the LiveSite data access layer for this request.
     * 
     * @return the livesite data access layer.
     */
    public LiveSiteDal getLiveSiteDal();

    /**
     * Sets the parameter hash to use for the hash associated with the requests.
     * 
     * @param pParams The hash of parameters that is associated with this request.
     */
    public void setParameters(ParameterHash pParams);

    /**
     * Sets a string value in the parameter hash.
     * 
     * @param pName The name of the parameter to set.
     * @param pValue The String value of the parameter.
     */
    public void setParameterString(String pName, String pValue);

    /**
     * Is navigation from home to treemenu allowed
     * 
     * @return boolean value
     */
    public boolean isNavigationAllowed();

    /**
     * Is database enabled
     * 
     * @return boolean value
     */
    public boolean isDatabaseEnabled();
    
    /**
     * Access DAO Objects
     * @return DataAccessObjectFactory
     */
    public DataAccessObjectFactory getDaoFactory();
    
    /**
     * Get the friendly pageName path from a URLAlias redirect
     * @param alias
     * @return pageName
     */
    public String getUrlAliasLink(String alias);
    
    /**
     * Gets the data stored for the scope of the current page.
     * 
     * @return The page scope data.
     */
    public Map<String, Object> getPageScopeData();
    
    /**
     * Execute component/site scope rules
     * 
     * @param pComponentModel
     * @param pRuleList
     */
    void executeRules(final Element pComponentModel, final List<RuleExecDef> pRuleList);
    /**
     * Execute component/site scope rules
     * 
     * @param pComponentModel
     * @param pRuleList
     * @param pInputValues
     * @param pInputErrors
     * @param pOutputJson
     * @param pOutXPath
     */
    void executeRules(final Element pComponentModel, List<RuleExecDef> pRuleList, Map<String, String> pInputValues, List<String> pInputErrors, boolean pOutputJson, String pOutXPath);
    /**
     * @param pComponentModel
     * @param pProperty
     */
    void executeRules(Element pComponentModel, RuleProperty pProperty);

    /**
     * Returns the URL helper for the current request.
     */
    public UrlHelper getUrlHelper();
}
