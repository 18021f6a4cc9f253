package com.melvaza.livesite.common.sql.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory class to retrieve pooled database connections.
 */
public final class PoolFactory {
	/**
	 * Logging interface.
	 */
	protected final Log mLogger = LogFactory.getLog(PoolFactory.class);

	/**
	 * key type is String and mValue is type DataSource all data sources
	 * managed by this factory.
	 */
	private Map mPools = new LinkedHashMap();

	/**
	 * Only logs the configured pools when debug logging is on. It opens and checks no data source,
	 * so an empty or bad map passes without any error here.
	 */
	public void init() {
		if (mLogger.isDebugEnabled()) {
			Iterator i = mPools.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				mLogger.debug("init: pool name: " + entry.getKey() + " : "
						+ entry.getValue() + " ,");
			}
			mLogger.debug("init: successfully initialized PoolFactory.  total "
					+ "pools: " + mPools.size());
		}
	}

	/**
	 * retrieve connection for the first pool that was initialized
	 * 
	 * @return java.sql.Connection or null if no pools were initialized
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		// "First" means first in the iteration order of mPools. With the default LinkedHashMap
		// that is insertion order; a map given to setPools sets its own order. No pools gives
		// null, not an exception.
		return (mPools.size() > 0) ? ((DataSource) mPools.values().iterator()
				.next()).getConnection() : null;
	}// end method getConnection

	/**
	 * retrieve connection for pool with key/name
	 * 
	 * @param name
	 *            used to lookup pool
	 * @return java.sql.Connection or null if no pool was found
	 * @throws SQLException
	 */
	public Connection getConnection(String name) throws SQLException {
		Connection conn = null;
		// An unknown or null name gives null and an error log entry, not an exception, so callers
		// must check the result.
		DataSource ds = (DataSource) mPools.get(name);
		if (ds != null) {
			conn = ds.getConnection();
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("getConnection: "
						+ "successfully retrieved connection from pool: "
						+ name);
			}
		} else {
			if (mLogger.isErrorEnabled()) {
				mLogger.error("getConnection: "
						+ "no pool was found with name: " + name);
			}
		}
		return conn;
	}// end method getConnection

	/**
	 *get pool objects
	 * 
	 * @return all pool objects managed by this factory key type String and mValue
	 *         type DataSource
	 */
	public Map getPools() {
		// Returns the live map, not a copy; changes made through it change later lookups.
		return mPools;
	}

	/**
	 *set pool objects
	 * 
	 * @param pools
	 *            - must be of key type String and mValue type DataSource
	 */
	public void setPools(Map pools) {
		// The map is kept as given, so later changes to it are seen here.
		mPools = pools;
	}
}
