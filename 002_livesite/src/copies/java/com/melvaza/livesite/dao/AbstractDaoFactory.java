package com.melvaza.livesite.dao;

import com.melvaza.livesite.common.util.ClassUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines a contract for custom DataAccessObjectFactory implementations.  For best results,
 * all custom DataAccessObjectFactory implementations should extend this and add custom data
 * access methods.<br>
 *
 */
public abstract class AbstractDaoFactory implements DataAccessObjectFactory {

	protected final Log mLogger = LogFactory.getLog(getClass());
	/**
	 * The constructor signature that a DAO class named in the implementation map must declare: a
	 * single java.lang.Class parameter, which receives the persistent class.
	 */
	public static final Class[] DAO_CONSTRUCTOR_PARAM_TYPES = new Class[] {Class.class};
	private Map mImplementationMap = new HashMap();
	private boolean mCacheDaos = false;
	private HashMap mDaoCache = new HashMap();

    /**
     * Gets an (optionally cached) instance of a DataAccessObject based on the persistent class and the
     * environment provided.  DataAccessObjects mapped to the persistent class specified are instantiated
     * using their constructor with a single parameter of type java.lang.Class
     * @param persistentClass the persistent object superclass of the desired DataAccessObject
     * @param environment the execution environment for the desired DataAccessObject (eg: "test" or "production")
     * @throws RuntimeException if the call to createDao returns null (indicates extending class could not
     * instantiate the DataAccessObject
     * @return a DataAccessObject capable of accessing the data types represented by the persistentClass
     * specified and configured for execution in the environment specified
     */
	protected DataAccessObject getDaoInternal(Class persistentClass, String environment) {
		DataAccessObject retVal = null;
		// needToCache starts out equal to mCacheDaos and is cleared on a cache hit, so a hit is
		// never written back.
		boolean needToCache = mCacheDaos;
		if (mCacheDaos)
		{
			retVal = getDaoFromCache(persistentClass, environment);
			needToCache = (retVal == null);
		}
		// Lookup order is cache, then implementation map, then createDao; the first non-null
		// result wins.
		if (retVal == null)
		{
			retVal = getDaoFromImplementationMap(persistentClass, environment);

			if (retVal == null)
			{
				// createDao is the last resort and must not return null; a null here becomes a
				// RuntimeException.
				retVal = createDao(persistentClass, environment);
				if (retVal == null)
					throw new RuntimeException("Did not receive a valid dao from createDao method;" +
							" this class is not a valid extendsion of AbstractDaoFactory.");
				else {
					if (mLogger.isDebugEnabled()) {
						mLogger.debug(
							  "getDaoInternal: created new dao: " +
							  retVal.getClass().getName() +
							  ", from implementation map. environment: " +
							  environment + ", persistentClass: " +
							  persistentClass);
					}
				}
			}

		}
		// DAOs from the map and from createDao are both cached under the same key. Later calls
		// with that class and environment then skip both sources, including a fresh instantiation
		// from a class name in the map. With caching off, a String map entry yields a new DAO on
		// every call.
		if (needToCache)
		{
			// Writes lock the cache map object itself. setDaoCache can replace that object.
			synchronized (mDaoCache)
			{
				mDaoCache.put(getDaoCacheKey(persistentClass, environment), retVal);
			}
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("getDaoInternal: cached dao: " + retVal.getClass().getName());
			}
		}
		return retVal;
	}

	/**
	 * Used to generate the key value for a DataAccessObject vaule to be stored in the DAO cache
	 * @param persistentClass the persistent class for the DAO
	 * @param environment the environment for the DAO to be used in
	 * @return a String value representing the unique key for this DAO in the cache.
	 */
	protected String getDaoCacheKey(Class persistentClass, String environment) {
		// The key is the class name, a dot, and the environment: com.x.Foo with "test" gives
		// "com.x.Foo.test", and a null environment gives "com.x.Foo.null".
		return
			new StringBuffer()
			.append(persistentClass.getName())
			.append(".")
			.append(environment)
			.toString();
	}

	/**
	 * Gets an instance of a DataAccessObject from the internal cache based on the persistent class and
	 * environment provided.  From there, lookup is rather primitive as a string hash key is formed from
	 * the fully qualified classname of the persistent class and the environment String, which is then
	 * matched agains the internal HashMap of cached DataAccessObjects.
	 * @param persistentClass the persistent object superclass of the desired DataAccessObject
	 * @param environment the execution environment for the desired DataAccessObject (eg: "test" or "production")
	 * @return a DataAccessObject if one could be found in the cache for persistentClass + environment supplied
	 * or null if one could not be found.
	 */
	protected DataAccessObject getDaoFromCache(Class persistentClass, String environment) {
		// Returns null on a miss; only hits are logged.
		DataAccessObject retVal;
		HashMap cache = mDaoCache;
		synchronized (cache)
		{
			retVal = (DataAccessObject)cache.get(getDaoCacheKey(persistentClass, environment));
		}
		if (retVal != null)
		{
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("getDaoInternal: found dao:" + retVal.getClass().getName() +
							 ", in cache. environment: " + environment + ", persistentClass: " + persistentClass);
			}
		}
		return retVal;
	}

	/**
	 * Instantiates a DataAccessObject based on the persistent class and environment provided.  This
	 * method uses the implementation map provided through the setImplementationMap() method.  If no
	 * matching entry is found, this method returns null.
	 * @param persistentClass the persistent object superclass of the desired DataAccessObject
	 * @param environment the execution environment for the desired DataAccessObject (eg: "test" or "production")
	 * @return a DataAccessObject from the implementation map.
	 */
	protected DataAccessObject getDaoFromImplementationMap(Class persistentClass, String environment) {
		DataAccessObject retVal = null;
		// Keys are fully qualified class names, not Class objects. The environment takes no part
		// in this lookup, so every environment gets the same entry.
		Object tmp = getImplementationMap().get(persistentClass.getName());
		if (tmp != null)
		{
			// A String value is instantiated by name on each call, passing persistentClass to the
			// Class constructor. A DataAccessObject value is returned as one shared instance. A
			// value of any other type yields null.
			if (tmp instanceof String)
			{
				String daoClassName = (String)tmp;
				// An empty class name counts as no mapping and falls through to createDao.
				if (!"".equals(daoClassName))
				{
					retVal =
						(DataAccessObject)
							ClassUtils.newInstance(
								daoClassName,
								DAO_CONSTRUCTOR_PARAM_TYPES,
								new Object[] {persistentClass});
				}
			}
			else if (tmp instanceof DataAccessObject)
			{
				retVal = (DataAccessObject)tmp;
			}
		}
		if (retVal != null)
		{
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(
	                  "getDaoFromImplementationMap: loaded dao: " +
	                  retVal.getClass().getName() +
	                  ", from implementation map. environment: " +
	                  environment + ", persistentClass: " +
	                  persistentClass);
			}
		}
		return retVal;
	}

	/**
	 * Clears the dao cache.
	 */
	public void clearDaoCache() {
		// Only empties the cache; the setCacheDaos setting is unchanged.
		HashMap cache = mDaoCache;
		synchronized (cache)
		{
			cache.clear();
		}
	}

	/**
	 * Instantiates an appropriate DataAccessObject based on the persistent class and environment provided.
	 * This method is called by getDaoInternal in the event no DataAccessObject can be retrieved through
	 * a DAO cache (set through setCacheDaos method) or via the implementation map provided through the
	 * setImplementationMap() method.  If this method returns null, getDaoInternal throws a
	 * RuntimeException.<br>
	 * For each persistent class + environment combination, getDaoInternal() looks for a DAO in this order:
	 * <ol>
	 *   <li>1st: Look for dao in the DAO cache
	 *   <li>2nd: If not found in 1st, look for dao in the implementation map
	 *   <li>3rd: If not found in 2nd, call this method to retrieve the DAO
	 * </ol>
	 * @param persistentClass the persistent object superclass of the desired DataAccessObject
	 * @param environment the execution environment for the desired DataAccessObject (eg: "test" or "production")
	 * @return a DataAccessObject capable of accessing the data types represented by the persistentClass
	 * specified and configured for execution in the environment specified
	 */
	protected abstract DataAccessObject createDao(Class persistentClass, String environment);

	/**
	 * Returns a reference to the implementation map.
	 * @return a map representing associations between fully qualified classnames for DAO implementations,
	 * and their desired use, represented by the fully qualified classname of the persistent class whose
	 * data they need to access.
	 */
	public Map getImplementationMap() {
		return mImplementationMap;
	}
	/**
	 * Establishes an implementation map.  The entries in the Map represent how to map a particular implementation
	 * of a DataAccessObject with the persistent class it accesses data for.  Passing null clears the current map.
	 * @param implMap a map representing associations between fully qualified classnames for DAO implementations,
	 * and their desired use, represented by the fully qualified classname of the persistent class whose
	 * data they need to access.
	 * Example of implMap keys and values:
	 * <ol>
	 *   <li>(MyPersistentClass.class.getName(), MyDataAccessObject.class.getName())
	 *   <li>(MyOtherPersistentClass.class.getName(), MyOtherDataAccessObject.class.getName())
	 *   <li>(YetAnotherPersistentClass.class.getName(), YetAnotherDataAccessObject.class.getName())
	 * </ol>
	 */
	public void setImplementationMap(Map implMap) {
		// Null empties the current map object in place. A non-null argument is kept by reference,
		// so a map passed in earlier is emptied as well.
		if (implMap == null)
			mImplementationMap.clear();
		else mImplementationMap = implMap;
	}

	public boolean getCacheDaos() {
		return mCacheDaos;
	}

	/**
	 * Turning caching off keeps existing entries; they are neither read nor written until caching
	 * is turned on again.
	 */
	public void setCacheDaos(boolean flag) {
		mCacheDaos = flag;
	}

	/**
	 * Gets the dao cache.
	 *
	 * @return the dao cache
	 */
	protected final HashMap getDaoCache() {
		return mDaoCache;
	}

	/**
	 * Sets the dao cache.
	 *
	 * @param cache the cache
	 */
	protected final void setDaoCache(HashMap cache) {
		// Same rule as setImplementationMap: null empties the current cache in place, and a
		// non-null map is kept by reference.
		if (cache == null)
			mDaoCache.clear();
		else mDaoCache = cache;
	}


}
