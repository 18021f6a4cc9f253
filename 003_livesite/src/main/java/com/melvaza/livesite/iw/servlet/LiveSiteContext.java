/*
 * Holds one caller's CSClient, Session, ContextSet and request, and passes itself to every
 * Business* object it creates so those objects share that client and state. One of the static init
 * methods must run before the no-argument, LiveSiteContext-taking and username/password
 * getInstance factories, which otherwise throw IllegalStateException. Two of the init methods load
 * the static Spring application context that supplies the master client, the backing store and the
 * application config. Each getInstance overload wires a CSClient from one of four sources (a given
 * client, a ContextSet's CSClientContext, the master client bean, or a factory login) and loads
 * preferences when needed. The framework calls create, which stores the scope and makes sure a
 * Session is kept in session scope.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSCompositeOperationContext;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.BusinessDcrSearch;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessGridLayout;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.business.BusinessPageTypes;
import com.melvaza.livesite.business.BusinessPreferences;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.business.BusinessTask;
import com.melvaza.livesite.business.BusinessTaxonomy;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.common.spring.XMLMessageResources;
import com.melvaza.livesite.iw.BackingStoreService;
import com.melvaza.livesite.servlet.Session;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.util.TeamsiteConfig;
import com.melvaza.serverutils100.utild.UtildConnectionPool;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.impl.command.CommandServlet;
import com.melvaza.ui.teamsite.auth.CSAuthorizationManager;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.context.ApplicationContext;

/**
 * LiveSite context object for CSClient and related data.
 * Handles relevant errors in a LiveSite-centric way.
 *
 */
public class LiveSiteContext implements Context, LiveSiteContextService
{
    /**
     * Version number for Java serialization; transient fields such as mVpathHasAvailableSite are
     * left out of the serialized form.
     */
    protected static final long serialVersionUID = 1;

    /**
     * Bean id that getBackingStoreService checks for and then fetches from the static application
     * context.
     */
    protected static final String BEAN_ID_BACKING_STORE_SERVICE = "teamsite.BackingStoreService";

    /**
     * Set only by create; setRequestAttribute and the session lookup in create go through it, so
     * create must run before them.
     */
    protected Context.ScopeAccess mScope = null;
    protected CSClient mCSClient;
    /**
     * Either the Session shared through session scope, when set by create, or a fresh Session made
     * by a static factory.
     */
    protected Session mSession = null;
    /**
     * Null unless the instance was built from a ContextSet; the permission checks and message
     * lookup pass it on as it is.
     */
    protected ContextSet mContextSet = null;
    protected HttpServletRequest mRequest;
    /**
     * Built lazily by getMessageResourcesHelper; the factories reset it to null so it is rebuilt
     * for the newly assigned ContextSet.
     */
    protected MessageResourcesHelper mMessageResourcesHelper = null;
    /**
     * Shared by all instances and assigned by init; getMasterCSClient, getBackingStoreService and
     * getApplicationConfig all read it.
     */
    protected static ApplicationContext sApplicationContext = null;
    /**
     * Set to true only as the last step of an init method, so an init that throws earlier leaves
     * it false.
     */
    protected static boolean sInitialized = false;
    /**
     * Per-instance cache from vpath to site availability; ConcurrentHashMap rejects null keys and
     * values, so a null vpath throws NullPointerException.
     */
    protected transient Map mVpathHasAvailableSite = new ConcurrentHashMap();

    public boolean doBeanInitialize()
    {
        return false;
    }

    /**
     * The id argument is not used; only the scope is kept.
     */
    public void create(String id,ScopeAccess scope) throws ContextValidationException
    {
        mScope = scope;

        // The Session is stored under a fixed attribute name, so every context created within one
        // HTTP session shares the same Session object.
        mSession = (Session)mScope.getSessionScope().getAttribute("com.melvaza.livesite.servlet.Session");
        // Only the first create in an HTTP session builds the Session and stores it for later
        // calls.
        if(mSession == null )
        {
            mSession = new Session();
            mScope.getSessionScope().setAttribute("com.melvaza.livesite.servlet.Session", mSession);
        }
    }

    public Session getSession()
    {
        return mSession;
    }

    public HttpServletRequest getRequest()
    {
        return mRequest;
    }

    public CSClient getCSClient()
    {
        return mCSClient;
    }

    public ScopeAccess getScope()
    {
        return mScope;
    }
    public ContextSet getContextSet()
    {
        return mContextSet;
    }

    public void setRequestAttribute(String name, Object value)
    {
        mScope.getRequestScope().setAttribute(null, name, value);
    }

    /**
     * Synchronized so that two concurrent first calls do not each build a helper.
     */
    public synchronized MessageResourcesHelper getMessageResourcesHelper()
    {
        // without a ContextSet, fall back to the "messages" bean
        if ( null == mMessageResourcesHelper )
        {
            if ( null != mContextSet )
            {
                mMessageResourcesHelper = new MessageResourcesHelper( mContextSet );
            }
            else
            {
                // A new provider is created on each fallback; the bean named "messages" must be an
                // XMLMessageResources or the cast throws ClassCastException.
                final Object bean = new ApplicationContextProvider().getApplicationContext().getBean("messages");
                final XMLMessageResources msgs = (XMLMessageResources) bean;
                mMessageResourcesHelper = new MessageResourcesHelper(null,msgs);
            }
        }
        return mMessageResourcesHelper;
    }

    public boolean isRulesEnabled()
    {
        // Reads the flag from the ApplicationConfig built on the static application context.
        return getApplicationConfig().getGlobalConfig().isRulesEnabled();
    }

    public boolean isPermittedInAnyBranch(String commandID)
    {
        // Checks the command against the ContextSet alone; only a result of exactly 1 gives true,
        // and every other result gives false.
        return ( 1 == CSAuthorizationManager.instance().isPermitted(commandID, mContextSet) );
    }

    public boolean isPermitted(String commandID,CSNode objectForPermissionCheck)
    {
        return( 1 == CSAuthorizationManager.instance().isPermitted(commandID, mContextSet, objectForPermissionCheck) );
    }

    public boolean isPermitted(String commandID, String vpathOfObjectForPermissionCheck)
    {
        CSNode objectForPermissionCheck = null;
        try
        {
            // Resolves the vpath from the client's root; a CSException becomes an unchecked
            // MissingResourceException whose class name is CSNode and whose key is the vpath.
            objectForPermissionCheck =
                getCSClient().getRoot().lookupByVPath(new CSVPath(vpathOfObjectForPermissionCheck));
        }
        catch (CSException e)
        {
            throw new MissingResourceException(
                "Unable to test is permitted on object with vpath ["+vpathOfObjectForPermissionCheck+"]",
                CSNode.class.getSimpleName(),vpathOfObjectForPermissionCheck);
        }
        return isPermitted(commandID, objectForPermissionCheck);
    }

    public void setCompositeOperation(String operationID)
    {
        try
        {
        // Wraps the named operation in a composite context on the client's context; it stays there
        // until clearCompositeOperation sets it back to null.
        mCSClient.getContext().setCompositeOperationContext(
            new CSCompositeOperationContext(mCSClient.getOperation(operationID, true))
                );
        }
        catch (CSException e)
         {
            // The CSException is not chained; callers see only a BusinessException with
            // UNSPECIFIED_ERROR.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"failed to set composit operation");
        }
    }

    public void clearCompositeOperation()
    {
        mCSClient.getContext().setCompositeOperationContext(null);
    }

    public ApplicationConfig getApplicationConfig()
    {
        // A config is fetched through the static context on every call, so init must already have
        // set that context.
        return ApplicationConfig.getInstance(sApplicationContext);
    }

    /* START section ----- getBusiness<Model> methods here! */
    public BusinessBranchConfig getBusinessBranchConfig()
    {
        // Each getBusiness* method builds a new object bound to this context and caches nothing,
        // so state held in one returned object is not seen by the next.
        return new BusinessBranchConfig(this);
    }
    public BusinessComponent getBusinessComponent()
    {
        return new BusinessComponent(this);
    }
    public BusinessComponentProperties getBusinessComponentProperties()
    {
        return new BusinessComponentProperties(this);
    }

    public BusinessComponentUpdater getBusinessComponentUpdater()
    {
        return new BusinessComponentUpdater(this);
    }

    public BusinessDependencyService getBusinessDependencyService()
    {
        return new BusinessDependencyService(this);
    }

    public BusinessGridLayout getBusinessGridLayout()
    {
        return new BusinessGridLayout(this);
    }

    public BusinessPage getBusinessPage()
    {
        return new BusinessPage(this);
    }

    public BusinessPageTypes getBusinessPageTypes()
    {
        return new BusinessPageTypes(this);
    }

    public BusinessPageGenerator getBusinessPageGenerator()
    {
        return new BusinessPageGenerator(this);
    }

    public BusinessPreferences getBusinessPreferences()
    {
        return new BusinessPreferences(this);
    }

    public BusinessRules getBusinessRules()
    {
        return new BusinessRules(this);
    }

    public BusinessSite getBusinessSite()
    {
        return new BusinessSite(this);
    }

    public BusinessSiteMap getBusinessSiteMap()
    {
        return new BusinessSiteMap(this);
    }

    public BusinessTaxonomy getBusinessTaxonomy() {
        return new BusinessTaxonomy(this);
    }

    public BusinessTask getBusinessTask()
    {
        return new BusinessTask(this);
    }

    /**
     * Retrieves the business object for Optimost.
     *
     * @return the business object for Optimost
     */
    public BusinessOptimost getBusinessOptimost()
    {
        return new BusinessOptimost(this);
    }

    public BusinessDcrSearch getBusinessDcrSearch() {
        return new BusinessDcrSearch( this );
    }

    public BackingStoreService getBackingStoreService()
    {
        // containsBean is checked first so that a missing bean becomes a BusinessException naming
        // the id.
        if (sApplicationContext.containsBean(BEAN_ID_BACKING_STORE_SERVICE)) {
            return (BackingStoreService) sApplicationContext.getBean(BEAN_ID_BACKING_STORE_SERVICE);
        } else {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"BackingStoreService not found with id='" + BEAN_ID_BACKING_STORE_SERVICE + "'");
        }
    }
    /*  END  section ----- getBusiness<Model> methods here! */


    public void close()
    {
        // Closes the shared connection pool singleton rather than anything owned by this instance;
        // any failure is wrapped in a RuntimeException.
        try
        {
            // notify the connection pool that it can be closed
            UtildConnectionPool.getInstance().close();
        }
        catch ( Exception e )
        {
            throw new RuntimeException( "failed to close", e );
        }
    }

    /***
     * This will get a LiveSite Context object based off of what is passed in. This is sort of a
     * dynamic binder.
     *
     *
     */
    public static LiveSiteContext getInstance(CSClient client)
    {
        // Does not check sInitialized, so it works before init; the ContextSet and helper stay
        // null and a fresh Session is attached.
        LiveSiteContext liveSiteContext =new LiveSiteContext();
        liveSiteContext.mCSClient = client;
        liveSiteContext.mContextSet = null;
        liveSiteContext.mMessageResourcesHelper = null;
        liveSiteContext.mSession = new Session();
        // Preferences are loaded only when the new Session reports none.
        if (liveSiteContext.mSession.getPreferences() == null) {
            liveSiteContext.getBusinessPreferences().loadPreferences();
        }
        return liveSiteContext;
    }

    public static LiveSiteContext getInstance(CSClient client,HttpServletRequest request)
    {
        // Delegates to the client-only overload and then attaches the request; the other factories
        // leave getRequest returning null.
        final LiveSiteContext liveSiteContext = getInstance(client);
        liveSiteContext.mRequest = request;
        return liveSiteContext;
    }

    public static LiveSiteContext getInstance(ContextSet contextSet)
    {
        try
        {
            // Both contexts come from the set; a ContextValidationException from either lookup is
            // wrapped in a RuntimeException.
            CSClientContext csClientContext =
                (CSClientContext)contextSet.getContext(CSClientContext.class, true);

            LiveSiteContext liveSiteContext =
                (LiveSiteContext)contextSet.getContext(LiveSiteContext.class, true);

            liveSiteContext.mCSClient = csClientContext.getCSClient();
            // Storing the set and clearing the helper makes the next getMessageResourcesHelper
            // call build a helper from this set.
            liveSiteContext.mContextSet = contextSet;
            liveSiteContext.mMessageResourcesHelper = null;
        // Uses the Session already held by the context that the set returned, and loads
        // preferences only if it has none.
        if (liveSiteContext.mSession.getPreferences() == null) {
            liveSiteContext.getBusinessPreferences().loadPreferences();
        }
            return liveSiteContext;
        }
        catch (ContextValidationException e)
        {
            throw new RuntimeException("Failed to get context", e);
        }
    }

	/**
	* Creates an instance with the ContextSet of the given request,
	* creating that ContextSet if needed.
	*/
	public static LiveSiteContext getInstance(HttpServletRequest request,
                                              HttpServletResponse response)
	{
		// getSession(true) creates an HTTP session when none exists, so the ServletContext is
		// always reachable.
		final ContextSet contextSet =
			CommandServlet.getOrCreateContextSet(request,
                                                 response,
                                                 request.getSession(true).getServletContext());
        return getInstance(contextSet);
	}


    /*************************************************************
     ** There are a lot of things defaulted here
     ************************************************************/

    public static LiveSiteContext getInstance() throws CSException
    {
        // Creates a blank context and fills it through the LiveSiteContext overload.
        return getInstance(new LiveSiteContext());
    }


     public static LiveSiteContext getInstance(LiveSiteContext liveSiteContext) throws CSException
    {
        if (!sInitialized)
        {
            throw new IllegalStateException("LiveSiteContext not yet initialized.");
        }
        // Uses the master client bean, and always reloads preferences into a fresh Session, unlike
        // the client and ContextSet overloads.
        liveSiteContext.mCSClient = getMasterCSClient();
        liveSiteContext.mSession = new Session();
        liveSiteContext.getBusinessPreferences().loadPreferences();
        return liveSiteContext;
    }

    public static LiveSiteContext getInstance(String username, String password,
                                              String role, String serverName,
                                              Properties props) throws CSException
    {
        if (!sInitialized)
        {
            throw new IllegalStateException("LiveSiteContext not yet initialized.");
        }

        LiveSiteContext liveSiteContext = new LiveSiteContext();
        // Builds a factory from the given properties and logs in with the JVM default locale and
        // the fixed string "livesite".
        CSFactory factory = CSFactory.getFactory(props);
        liveSiteContext.mCSClient = factory.getClient(username, role, password, Locale.getDefault(), "livesite", serverName);
        liveSiteContext.mSession = new Session();
        liveSiteContext.getBusinessPreferences().loadPreferences();
        return liveSiteContext;
    }

    protected static CSClient getMasterCSClient()
    {
        // Requires sApplicationContext to be set; the bean must be a CSClient or the cast fails.
        return (CSClient) sApplicationContext.getBean("cssdk.MasterCSClient");
    }

    public static void init(String configFileDir, boolean skipConfig)
    {
        // Loads a single default config file from the given directory.
        init(configFileDir, skipConfig, "teamsite-resource-config.xml");
    }

    public static void init(String configFileDir, boolean skipConfig, String... configFiles)
    {
        if (sInitialized)
        {
            throw new IllegalStateException("LiveSiteContext already initialized.");
        }
        // Changes the default style for every ToStringBuilder in the JVM, not just for this class.
        ToStringBuilder.setDefaultStyle(ToStringStyle.MULTI_LINE_STYLE);

        for (int i = 0; i < configFiles.length; i++)
        {
            // Rewrites the array in place; for example, directory "/opt/conf" and file "a.xml"
            // give "file:/opt/conf/a.xml" where the separator is "/".
            configFiles[i] = "file:" + configFileDir + File.separator + configFiles[i];
        }

        sApplicationContext = ApplicationContextUtils.createApplicationContext(configFiles);
        // When skipConfig is true, TeamsiteConfig is not initialized with the master client.
        if (!skipConfig)
        {
            TeamsiteConfig.init(getMasterCSClient());
        }
        sInitialized = true;
    }

    public static void init() throws CSException
    {
        if (sInitialized)
        {
            throw new IllegalStateException("LiveSiteContext already initialized.");
        }
        ToStringBuilder.setDefaultStyle(ToStringStyle.MULTI_LINE_STYLE);

        // Takes the existing web application context instead of building one from files, and
        // always initializes TeamsiteConfig.
        sApplicationContext = WebApplicationContextUtils.getApplicationContext();
        TeamsiteConfig.init(getMasterCSClient());

        sInitialized = true;
    }

    // only marks the context as initialized; the arguments are not used
    public static void init(String username, String password, String role, String server, int timeoutSeconds, Properties props) throws CSException
    {
        if (sInitialized)
        {
            throw new IllegalStateException("LiveSiteContext already initialized.");
        }

        sInitialized = true;
    }


    public Boolean hasAvailableSite(String vpath)
    {
        // Returns null for a vpath that was never recorded, so callers can tell "unknown" apart
        // from false.
        return (Boolean) mVpathHasAvailableSite.get(vpath);
    }

    public void setAvailableSite(String vpath, boolean state)
    {
        // The cache belongs to this instance, so values recorded here are absent from contexts
        // built by later getInstance calls.
        mVpathHasAvailableSite.put(vpath, new Boolean(state));
    }

}
