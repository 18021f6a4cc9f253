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
 * <p>
 * Persistent representation of the Optimost authentication credentials and options.
 * </p>
 */
public final class OptimostAuthentication extends Observable
{
	/**
	 * Default connector id, used when the given id is null or blank.
	 */
	private static final String OPTIMOST_CONFIG_ID = "optimost";
	/**
	 * Registry calls are not retried, so a failed connection fails the load or save straight away.
	 * The timeout value is passed as is to setConnectionTimeOut.
	 */
	private static final int IR_CONN_MAX_RETRIES = 0;
	private static final int IR_CONN_TIMEOUT = 2000;

	public static final String SERVICE_URL = "serviceUrl";
	public static final String ACCOUNT_KEY = "account.key";
	public static final String ACCOUNT_SECRET = "account.secret";
	public static final String ACCOUNT_ID = "account.id";
	public static final String SERVICE_ENABLED = "service.enabled";
	
	private String mServiceUrl = null;
	private boolean mServiceEnabled = false;
	private KeySecretPair mAccountPair = null;
	private KeySecretPair mAccountUserPair = null;
	/**
	 * Starts as an empty string, but load can replace it with null when the registry holds no
	 * account id.
	 */
	private String mAccountid = "";

	/**
	 * The account user key
	 */
	private static final String ACCOUNT_USER_KEY = "account.user.key";

	/**
	 * The account user secret
	 */
	private static final String ACCOUNT_USER_SECRET = "account.user.secret";

	protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * Creates a new uninitialized authentication instance that has to be updated through one of the setter methods.
	 */
	private OptimostAuthentication()
	{
	}

	/**
	 * Loads the connector properties from IR using the default connector id.
	 */
	@SuppressWarnings("rawtypes")
	public void load()
	{
		// Uses the default connector id. Failures are only logged and never reach the caller.
		final String connectorId = OPTIMOST_CONFIG_ID;
		try
		{
			load(connectorId);
		}
		catch (final Exception exception)
		{
			mLogger.error("Optimost properties not loaded: " + "\n" + exception);
		}
	}

	/**
	 * Saves Connector properties to IR.
	 * 
	 * @param configId
	 *            configuration Id
	 * @param accountMcaEnablePair
	 */
	@SuppressWarnings("unchecked")
	public void saveConnectorDetails(String configId, AccountMcaEnablePair accountMcaEnablePair) throws Exception
	{
		ConnectorsAdaptorClient connectorsAdaptorClient = null;
		ConfigException saveFailure = null;
		try
		{
			// A null or whitespace-only id falls back to the default connector id.
			if ((configId == null) || (configId.trim().length() == 0))
			{
				if (mLogger.isInfoEnabled())
				{
					mLogger.info("connector_id is not set. Using the default : " + OPTIMOST_CONFIG_ID);
				}
				configId = OPTIMOST_CONFIG_ID;
			}

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Connecting to Melvaza Registry...");
			}
			connectorsAdaptorClient = new ConnectorsAdaptorClient();

			ContextProperties contextProperties = new ContextProperties();
			// get the serviceId from melvaza registry.
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Getting the TeamSite serviceId...");
			}
			// The registry context is keyed by the TeamSite service id, which is fetched again on
			// every call.
			final String serviceId = ServiceIdUtil
			.getServiceIdForComponent(IwovComponentNames.TeamSite.name());
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Got the TeamSite serviceId : " + serviceId);
			}
			contextProperties.setServiceId(serviceId);
			// set to rest
			contextProperties.setRequestType("rest");
			contextProperties.setConnectionTimeOut(IR_CONN_TIMEOUT);
			contextProperties.setMaxRetry(IR_CONN_MAX_RETRIES);

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Reading " + configId + " config values from Melvaza Registry...");
			}
			
			// Only the account id, the MCA flag and the user credentials go into this map. The
			// service URL, the enabled flag and the account key/secret are not written here.
			Map<String,String> setMap = new HashMap<String,String>();
			setMap.put(ACCOUNT_ID,String.valueOf(accountMcaEnablePair.getAccountId()));

			// This key is written here but load never reads it back.
			setMap.put("mcaservice.enabled", String.valueOf(accountMcaEnablePair.getMcaEnabled()));	
			
			setMap.put(ACCOUNT_USER_KEY,accountMcaEnablePair.getUserName());
			setMap.put(ACCOUNT_USER_SECRET,accountMcaEnablePair.getUserSecret());
			// A ConfigException is logged, leaves the enabled flag unchanged and is passed on to the
			// caller at the end. Any other failure reaches the outer catch and disables the service.
			try
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("Setting Connector:" + configId + " Details");
				}
				String setResponse = connectorsAdaptorClient.addConnectorDetails(configId, setMap, contextProperties);
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("Response from IR:" + setResponse);
				}
			}
			catch (ConfigException ce)
			{
				mLogger.error(" Error setting connector details" + ce.getLocalizedMessage(), ce);
				saveFailure = ce;
			}
		}
		catch (final Throwable throwable)
		{
			mLogger.error("Optimost properties not loaded: " + "\n" + throwable);
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Optimost properties not loaded", throwable);
			}
			// Any failure, including one while fetching the service id, disables the service
			// and notifies observers. The failure is then passed on to the caller.
			setServiceEnabled(false);
			if (throwable instanceof Exception)
			{
				throw (Exception) throwable;
			}
			if (throwable instanceof Error)
			{
				throw (Error) throwable;
			}
			throw new Exception(throwable);
		}
		if (saveFailure != null)
		{
			throw saveFailure;
		}
	}

	/**
	 * Loads the connector properties from IR.
	 * 
	 * @param configId
	 *            configuration Id
	 */
	@SuppressWarnings("unchecked")
	public void load(String configId) throws Exception
	{
		ConnectorsAdaptorClient connectorsAdaptorClient = null;
		try
		{
			if ((configId == null) || (configId.trim().length() == 0))
			{
				if (mLogger.isInfoEnabled())
				{
					mLogger.info("connector_id is not set. Using the default : " + OPTIMOST_CONFIG_ID);
				}
				configId = OPTIMOST_CONFIG_ID;
			}

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Connecting to Melvaza Registry...");
			}
			connectorsAdaptorClient = new ConnectorsAdaptorClient();

			ContextProperties contextProperties = new ContextProperties();
			// get the serviceId from melvaza registry.
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Getting the TeamSite serviceId...");
			}
			final String serviceId = ServiceIdUtil
			.getServiceIdForComponent(IwovComponentNames.TeamSite.name());
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Got the TeamSite serviceId : " + serviceId);
			}
			contextProperties.setServiceId(serviceId);
			// set to rest
			contextProperties.setRequestType("rest");
			contextProperties.setConnectionTimeOut(IR_CONN_TIMEOUT);
			contextProperties.setMaxRetry(IR_CONN_MAX_RETRIES);

			// Load all the config details.
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Reading " + configId + " config values from Melvaza Registry...");
			}
			// Raw map from the registry. Values are cast to String, so a non-String value lands in
			// the outer catch and disables the service.
			Map configValues = connectorsAdaptorClient.getConnectorDetails(configId, contextProperties);

			// No stored values means not configured. The service is disabled, while the current
			// URL and credentials are kept.
			if (configValues.isEmpty())
			{
				mLogger.info(configId + " connector values are not configured.");
				setServiceEnabled(false);
			}
			else
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug(configId + " config values read from Melvaza Registry : " + configValues.keySet());
				}
				String serviceUrl = (String)configValues.get(SERVICE_URL);
				setServiceUrl(serviceUrl);

				// A missing or blank flag leaves the current enabled state as it is rather than
				// turning it off.
				String serviceEnabled = (String)configValues.get(SERVICE_ENABLED);
				if (serviceEnabled != null && serviceEnabled.trim().length()>0)
				{
					setServiceEnabled(Boolean.parseBoolean(serviceEnabled));
				}

				// The account pair is always replaced, even when the key or secret is missing.
				// Validity is only logged below, not enforced.
				KeySecretPair accPair = new KeySecretPair((String)configValues.get(ACCOUNT_KEY),
						(String)configValues.get(ACCOUNT_SECRET));
				setAccountPair(accPair);

				// The user pair is set only when both parts are present. Otherwise any earlier
				// user pair stays in place.
				if (configValues.get(OptimostAuthentication.ACCOUNT_USER_KEY) != null
						&& configValues.get(OptimostAuthentication.ACCOUNT_USER_SECRET) != null)
				{
					KeySecretPair accUserPair = new KeySecretPair(
							(String)configValues.get(OptimostAuthentication.ACCOUNT_USER_KEY),
							(String)configValues.get(OptimostAuthentication.ACCOUNT_USER_SECRET));
					setAccountUserPair(accUserPair);
				}

				if (!getAccountPair().isValid() && mLogger.isInfoEnabled())
				{
					mLogger.info("load: invalid account pair: " + getAccountPair());
				}

				// user credentials are optional
				if (getAccountUserPair() != null && !getAccountUserPair().isValid() && mLogger.isInfoEnabled())
				{
					mLogger.info("load: invalid account user pair: " + getAccountUserPair());
				}

				String accountId = (String)configValues.get(ACCOUNT_ID);
				setAccountid(accountId);
			}
		}
		catch (final Throwable throwable)
		{
			mLogger.error("Optimost properties not loaded: " + "\n" + throwable);
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Optimost properties not loaded", throwable);
			}
			// Any failure, including a registry error or a bad cast, disables the service. The
			// exception is not rethrown.
			setServiceEnabled(false);
		}
	}

	/**
	 * Accesses the optimost account/secret credentials.
	 * 
	 * @return The account/secret pair used to autheniticate with the Optimost service.
	 * @see KeySecretPair
	 */
	public KeySecretPair getAccountPair()
	{
		return mAccountPair;
	}

	/**
	 * Updates the Optimost account/secret credentials to authenticate with the Optimost service.
	 * 
	 * @param accountPair
	 *            The credentials pair to use for authenticating with the Optimost service
	 * @see KeySecretPair
	 */
	public void setAccountPair(KeySecretPair accountPair)
	{
		// Stores the unmodifiable form of the pair. Observers are notified on every call, but
		// Observable only delivers when setChanged ran, that is, when a pair was given or an
		// existing one was cleared.
		if (accountPair != null)
		{
			mAccountPair = accountPair.unmodifiablePair();
			setChanged();
		}
		else if (mAccountPair != null)
		{
			mAccountPair = null;
			setChanged();
		}
		notifyObservers();
	}

	/**
	 * Accesses the optimost account user/secret credentials.
	 * 
	 * @return The account/secret pair used to authenticate an optimost user with the Optimost service, null if no user
	 *         credentials are defined
	 * @see KeySecretPair
	 */
	public KeySecretPair getAccountUserPair()
	{
		return mAccountUserPair;
	}

	/**
	 * Updates the Optimost account user/secret credentials to authenticate with the Optimost service.
	 * 
	 * @param accountUserPair
	 *            The credentials pair to use for authenticating a user with the Optimost service
	 * @see KeySecretPair
	 */
	public void setAccountUserPair(KeySecretPair accountUserPair)
	{
		// Same change rule as setAccountPair. Clearing an already absent user pair notifies no
		// one.
		if (accountUserPair != null)
		{
			mAccountUserPair = accountUserPair.unmodifiablePair();
			setChanged();
		}
		else if (mAccountUserPair != null)
		{
			mAccountUserPair = null;
			setChanged();
		}
		notifyObservers();
	}

	/**
	 * Accesses the optimost service URL to use when called web services methods.
	 * 
	 * @return The Optimost URL used to access their web service
	 * @see java.net.URL
	 */
	public String getServiceUrl()
	{
		return mServiceUrl;
	}

	/**
	 * Updates the Optimost service URL to used when calling web service methods.
	 * 
	 * @param serviceUrl
	 *            The new URL used to access the Optimost web service
	 * @see java.net.URL
	 */
	public void setServiceUrl(String serviceUrl)
	{
		// Same change rule as setAccountPair. A non-null URL always counts as a change, even when
		// it equals the current one.
		if (serviceUrl != null)
		{
			mServiceUrl = serviceUrl;
			setChanged();
		}
		else if (mServiceUrl != null)
		{
			mServiceUrl = null;
			setChanged();
		}
		notifyObservers();
	}

	/**
	 * Accesses the status of the Optimost service enabled flag.
	 * 
	 * @return The status of the service enabled flag. True if Optimost web service access is enabled, false if disabled
	 */
	public boolean isServiceEnabled()
	{
		return mServiceEnabled;
	}

	/**
	 * Updates the value of the Optimost service enabled flag.
	 * 
	 * @param serviceEnabled
	 *            The status of the service enabled flag
	 */
	public void setServiceEnabled(boolean serviceEnabled)
	{
		// Always marks a change, so observers hear every call even when the flag keeps its value.
		mServiceEnabled = serviceEnabled;
		setChanged();
		notifyObservers();
	}

	/**
	 * Gets the Optimost account key.
	 * 
	 * @return The Account Key
	 * @see KeySecretPair
	 */
	public String getAccountKey()
	{
		// Requires an account pair to have been set. Until then the field is null.
		return mAccountPair.getKey();
	}

	/**
	 * Gets the Optimost account secret.
	 * 
	 * @return The Account Secret
	 * @see KeySecretPair
	 */
	public String getAccountSecret()
	{
		return mAccountPair.getSecret();
	}

	/**
	 * Gets the Optimost account id
	 * 
	 * @return The accountid
	 */
	public String getAccountid()
	{
		return mAccountid;
	}

	/**
	 * Updates the Optimost account id
	 * 
	 * @param accountId
	 */
	public void setAccountid(String accountId)
	{
		// Unlike the other setters, this does not mark a change or notify observers.
		mAccountid = accountId;
	}

	@Override
	public String toString()
	{
		// Credentials and the service URL pairs are left out of the string form. Only the URL, the
		// flag and the account id appear.
		return "OptimostAuthentication [mServiceUrl=" + mServiceUrl + ", mServiceEnabled="
		+ mServiceEnabled + ", mAccountid=" + mAccountid + "]";
	}
}
