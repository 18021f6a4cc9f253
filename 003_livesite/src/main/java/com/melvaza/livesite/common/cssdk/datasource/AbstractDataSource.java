package com.melvaza.livesite.common.cssdk.datasource;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.datasource.core.DataSourceContext;

import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * basic functionality for accessing the TeamSite client related to a datasource.
 */

public abstract class AbstractDataSource
{

	protected final Log mLogger = LogFactory.getLog(getClass());
	
	/** force binding to a server. **/
	public static final String PARAM_SERVER_NAME="servername";
	
	/** force the service base URL. **/
	public static final String PARAM_SERVICE_BASE_URL="serviceBaseURL";
	
	/** force the factory for getting the CSClient. **/
	public static final String PARAM_CS_FACTORY="csFactory";
	/**
	 * The factory class name is stored under this key, not under PARAM_CS_FACTORY, in the
	 * properties given to CSFactory.getFactory.
	 */
	public static final String KEY_CS_FACTORY="com.melvaza.cssdk.factory.CSFactory";
	
	/** force binding to a locale. **/
	public static final String PARAM_LOCALE="locale";
	
	/** force appcontext. **/
	public static final String PARAM_APP_CONTEXT="appcontext";
		

	/** this is the delegate for accessing the teamsite client. **/
	private CSClient client= null;
	
	/** default constructor. **/
	public AbstractDataSource()
	{
	}
	
	/**
	 * get TeamSite client; it is created from the session ID of each context unless one was set for unit tests.
	 * 
	 * @return the TeamSite client, or null if it could not be retrieved
	 */
	public CSClient getClient(DataSourceContext context)
	{
 		// A client set through setClient is reused; otherwise a new client is built from the
 		// session ID of each context. If the lookup fails, null is returned.
 		if(client == null){
 			CSClient sessionClient= null;
	 		Properties config= buildClientProperties(context);
	 		CSFactory factory= CSFactory.getFactory(config);
	 		try {
	 			mLogger.debug("getClient: obtain client for  " + context.getSessionId());
				// The locale is read back as an object because buildClientProperties stores a
				// Locale, not a string. The service base URL and factory class reach the client
				// only through the config passed to getFactory.
				sessionClient= factory.getClient(context.getSessionId(), (Locale) config.get(PARAM_LOCALE), config.getProperty(PARAM_APP_CONTEXT), config.getProperty(PARAM_SERVER_NAME));
	 		} catch (CSException e) {
	 			if(mLogger.isErrorEnabled())
	 				mLogger.error("getClient: could not retrieve CSClient from Teamsite using config: " + config.toString(),e);        
			}
			return sessionClient;
		} else {
			mLogger.debug("getClient: use already defined client from unit test" + client.getContext().getSessionString());
		}
		return client;
	}
	
	/**
	 * Method added to enable unit tests. 
	 * @param clientObj
	 */
	public void setClient(CSClient clientObj) {
		mLogger.warn("For unit test only: client set to " + clientObj);
		client = clientObj;
	}
	
	/**
	 * build property to be passed to the TeamSite Factory. 
	 */
	protected Properties buildClientProperties(DataSourceContext context){
		Properties props = new Properties();
		String serverName = context.getParameter(PARAM_SERVER_NAME);
		String serviceBaseUrl = context.getParameter(PARAM_SERVICE_BASE_URL);
		String csFactory = context.getParameter(PARAM_CS_FACTORY);
		String localeString = context.getParameter(PARAM_LOCALE);
		String appContext = context.getParameter(PARAM_APP_CONTEXT);
		
		// Server name
		if (serverName == null || "".equals(serverName.trim())) {
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: server name not specified, using localhost.");
			props.put(PARAM_SERVER_NAME, "localhost");
		} else {
			props.put(PARAM_SERVER_NAME, serverName);
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: param: " + PARAM_SERVER_NAME + ", value: " + serverName);
		}
		
		// Service base URL
		if (serviceBaseUrl == null || "".equals(serviceBaseUrl.trim())) {
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: service base url not specified, using http://localhost");
			props.put(PARAM_SERVICE_BASE_URL, "http://localhost");
		} else {
			props.put(PARAM_SERVICE_BASE_URL, serviceBaseUrl);
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: param: " + PARAM_SERVICE_BASE_URL + ", value: " + serviceBaseUrl);
		}
		
		// CS factory
		if (csFactory == null || "".equals(csFactory.trim())) {
			String defaultFactoryClass = "com.melvaza.cssdk.factory.CSJavaFactory";
			
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: cs factory not specified, using default factory: " + defaultFactoryClass);
			props.put(KEY_CS_FACTORY, defaultFactoryClass);
		} else {
			props.put(KEY_CS_FACTORY, csFactory);
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: param: " + PARAM_CS_FACTORY + ", value: " + csFactory);
		}
		
		// Application context
		if (appContext == null || "".equals(appContext.trim())) {
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: application context not specified, using 'livesite'.");
			props.put(PARAM_APP_CONTEXT, "livesite");
		} else {
			props.put(PARAM_APP_CONTEXT, appContext);
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: param: " + PARAM_APP_CONTEXT + ", value: " + appContext);
		}
		
		// Locale
		Locale locale = null;
		if (localeString == null || "".equals(localeString.trim())) {
			locale = Locale.getDefault();
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: locale not specified, using default: " + locale.toString());
		} else {
			// Everything after the first underscore becomes the country. "en_US" gives language
			// "en" and country "US", while "de" gives language only.
			int underscore = localeString.indexOf('_');
			if (underscore > -1) {
				locale = new Locale(localeString.substring(0,underscore), localeString.substring(underscore+1));
			} else {
				locale = new Locale(localeString);
			}
			if (mLogger.isDebugEnabled())
				mLogger.debug("buildClientProperties: param: " + PARAM_LOCALE + ", value: " + locale);
		}
		// This must stay a Locale object, because getClient casts it. Properties.getProperty would
		// not return it.
		props.put(PARAM_LOCALE, locale);
		
		return props;
	}
}
