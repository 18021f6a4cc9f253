package com.melvaza.livesite.optimost.model;

import com.melvaza.optimost.util.AccountMcaEnablePair;
import com.melvaza.optimost.util.KeySecretPair;
import com.melvaza.wcm.service.iwovregistry.adaptorclients.ConnectorsAdaptorClient;
import com.melvaza.wcm.service.iwovregistry.adaptorclients.context.ContextProperties;
import com.melvaza.wcm.service.iwovregistry.common.ConfigException;
import com.melvaza.wcm.service.iwovregistry.utils.IwovComponentNames;
import com.melvaza.wcm.service.iwovregistry.utils.ServiceIdUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Running configuration of the Optimost Message Broker.
 * 
 */

public final class OptimostAuthentication extends Observable {
	/**
	 * These are keys of the connector details in the Melvaza Registry. load reads values under
	 * the same literal strings, so renaming a constant alone changes nothing there.
	 */
	public static final String SERVICE_URL = "serviceUrl";
	public static final String ACCOUNT_KEY = "account.key";
	public static final String ACCOUNT_SECRET = "account.secret";
	public static final String ACCOUNT_ID = "account.id";
	public static final String SERVICE_ENABLED = "service.enabled";
	private static final String OPTIMOST_CONFIG_ID = "optimost";
    /**
     * With no retries, a registry failure surfaces on the first attempt. The timeout is set to
     * 2000 on every registry call.
     */
    private static final int IR_CONN_MAX_RETRIES = 0;
    private static final int IR_CONN_TIMEOUT = 2000;
	
	private String mServiceUrl = null;
	private boolean mServiceEnabled = false;
	private KeySecretPair mAccountPair = null;
	private String mAccountid = "";
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	/**
	 * Constructs an <code>OptimostAuthentication</code>.
	 */
	private OptimostAuthentication() {
	}
	
	/**
	 * Loads the Optimost parameters of the default connector from the Melvaza Registry.
	 */
	public void load() {
		// Any failure is only logged here and never reaches the caller.
		try {
			load(OPTIMOST_CONFIG_ID);
		} catch (Exception e) {
			mLogger.error("Optimost properties not loaded: \n" + e);
		}
	}

	/**
	 * Saves the account id and the MCA enablement as connector details in the Melvaza Registry.
	 */
	public void saveConnectorDetails(String configId, AccountMcaEnablePair accountMcaEnablePair) throws Exception {
		// A null or blank configId falls back to the default connector "optimost".
		if (configId == null || configId.trim().length() ==0){
			if (mLogger.isInfoEnabled()) {
				mLogger.info("connector_id is not set. Using the default : " + OPTIMOST_CONFIG_ID);
			}
			configId = OPTIMOST_CONFIG_ID; //Setting the default configId
		}
		ConfigException saveFailure = null;
		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Connecting to Melvaza Registry...");
			}
			ConnectorsAdaptorClient client = new ConnectorsAdaptorClient();
			ContextProperties props = new ContextProperties();

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting the TeamSite serviceId...");
			}
			String serviceId = ServiceIdUtil.getServiceIdForComponent(IwovComponentNames.TeamSite.name());
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Got the TeamSite serviceId : " + serviceId);
			}
			props.setServiceId(serviceId);
			props.setRequestType("rest");
			props.setConnectionTimeOut(IR_CONN_TIMEOUT);
			props.setMaxRetry(IR_CONN_MAX_RETRIES);
			
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Reading " +configId+" config values from Melvaza Registry...");
			}
			Map<String,String> setMap = new HashMap<String,String>();

			// Only the account id and the MCA flag are written. The URL, key and secret are not
			// saved here.
			setMap.put(ACCOUNT_ID, String.valueOf(accountMcaEnablePair.getAccountId()));
			setMap.put("mcaservice.enabled",String.valueOf(accountMcaEnablePair.getMcaEnabled()));
			
			String setResponse;
			try {
				if (mLogger.isDebugEnabled()){
					mLogger.debug("Setting Connector:" +configId+ " Details");
				}

				setResponse = client.addConnectorDetails(configId, setMap, props);
				
				if (mLogger.isDebugEnabled()){
					mLogger.debug("Response from IR:" +setResponse);
				}
				}catch(ConfigException ce) {
				mLogger.error(" Error setting connector details" +ce.getLocalizedMessage(),ce);
				// Passed on to the caller at the end; the enabled flag is left unchanged.
				saveFailure = ce;
			}
			 
		} catch (Throwable e) {
			mLogger.error("Optimost properties not loaded: \n" + e);

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Optimost properties not loaded", e);
			}

			// Any other failure disables the service, even though this method only writes, and is
			// passed on to the caller.
			setServiceEnabled(false);
			if (e instanceof Exception) {
				throw (Exception) e;
			}
			if (e instanceof Error) {
				throw (Error) e;
			}
			throw new Exception(e);
		}
		if (saveFailure != null) {
			throw saveFailure;
		}
	}

	/**
	 * Loads the Optimost parameters of the given connector from the Melvaza Registry.
	 * @throws Exception 
	 */
	public void load(String configId) throws Exception {
		if (configId == null || configId.trim().length() ==0){
			if (mLogger.isInfoEnabled()) {
                mLogger.info("connector_id is not set. Using the default : " + OPTIMOST_CONFIG_ID);
			}
			configId = OPTIMOST_CONFIG_ID; //Setting the default configId
		}
		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Connecting to Melvaza Registry...");
			}
			ConnectorsAdaptorClient client = new ConnectorsAdaptorClient();
			ContextProperties props = new ContextProperties();

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting the TeamSite serviceId...");
			}
			String serviceId = ServiceIdUtil.getServiceIdForComponent(IwovComponentNames.TeamSite.name());
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Got the TeamSite serviceId : " + serviceId);
			}
			props.setServiceId(serviceId);
			props.setRequestType("rest");
			props.setConnectionTimeOut(IR_CONN_TIMEOUT);
			props.setMaxRetry(IR_CONN_MAX_RETRIES);
			
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Reading " +configId+" config values from Melvaza Registry...");
			}
			Map configValues = client.getConnectorDetails(configId, props);
			// An empty result disables the service and leaves the URL, account pair and account id
			// unchanged.
			if (configValues.isEmpty()) {
				mLogger.info(configId+" connector values are not configured.");
				setServiceEnabled(false);
				
			} else {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(configId+" config values read from Melvaza Registry : " + configValues);
				}
				String serviceUrl = (String)configValues.get("serviceUrl");
				setServiceUrl(serviceUrl);
				
				// A missing or blank value leaves the current enabled flag as it is.
				String serviceEnabled = (String) configValues.get("service.enabled");
				if (serviceEnabled != null && serviceEnabled.trim().length() > 0) {
					setServiceEnabled(Boolean.parseBoolean(serviceEnabled));
				}
				
				// The pair is built and stored even when the key or secret is missing. An invalid
				// pair is only logged.
				KeySecretPair accPair = new KeySecretPair((String)configValues.get("account.key"),(String)configValues.get("account.secret"));
				setAccountPair(accPair);
				if(!getAccountPair().isValid()){
					if (mLogger.isInfoEnabled()) {
						mLogger.info("load: invalid account pair: " + getAccountPair());
					}
				}
				String accountId = (String)configValues.get("account.id");
				setAccountid(accountId);
			}
		} catch (Throwable e) {
			mLogger.error("Optimost properties not loaded: \n" + e);

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Optimost properties not loaded", e);
			}

			setServiceEnabled(false);
		}
	}
	
	/**
	 * Returns the accountPair.
	 * @return Returns the accountPair.
	 */
	public KeySecretPair getAccountPair() {
		return mAccountPair;
	}

	/**
	 * Sets the accountPair.
	 * @param accountPair The accountPair to set.
	 */
	public void setAccountPair(KeySecretPair accountPair) {
		// The unmodifiable form is stored. Setting null when no pair is held marks nothing as
		// changed, so notifyObservers does nothing in that case.
		if (accountPair != null){
			mAccountPair = accountPair.unmodifiablePair();
			setChanged();
		}else if (mAccountPair != null){
			mAccountPair = null;
			setChanged();
		}
		notifyObservers();
	}
	
	/**
	 * Returns the message broker URL.
	 * @return Returns the message broker URL.
	 */
	public String getServiceUrl() {
		return mServiceUrl;
	}

	/**
	 * Sets the message broker URL.
	 * @param serviceUrl The optimostMessageBrokerUrl to set.
	 */
	public void setServiceUrl(String serviceUrl) {
		if (serviceUrl != null){
			mServiceUrl = serviceUrl;
			setChanged();
		}else if (mServiceUrl != null){
			mServiceUrl = null;
			setChanged();
		}
		notifyObservers();
	}

	/**
	 * Returns true if the service is enabled.
	 * @return true if the service is enabled.
	 */
	public boolean isServiceEnabled() {
		return mServiceEnabled;
	}

	/**
	 * Sets true if the service is enabled.
	 * @param serviceEnabled True if the service is enabled.
	 */
	public void setServiceEnabled(boolean serviceEnabled) {
		// The value is always marked changed, so observers are notified even when it does not
		// differ.
		mServiceEnabled = serviceEnabled;
		setChanged();
		notifyObservers();
	}

	/**
	 * Returns the account key. This is an alias to getAccountPair().getKey()
	 * @return The account key.
	 */
	public String getAccountKey() {
		// Fails with a NullPointerException if no account pair has been set.
		return mAccountPair.getKey();
	}
	
	/**
	 * Returns the account secret. This is an alias to getAccountPair().getSecret()
	 * @return The account secret.
	 */
	public String getAccountSecret() {
		return mAccountPair.getSecret();
	}

	public String getAccountid() {
		return mAccountid;
	}

	public void setAccountid(String mAccountid) {
		// Unlike the other setters, this one does not notify observers.
		this.mAccountid = mAccountid;
	}
}
