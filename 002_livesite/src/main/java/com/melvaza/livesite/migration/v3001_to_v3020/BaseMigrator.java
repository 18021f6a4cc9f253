package com.melvaza.livesite.migration.v3001_to_v3020;

import com.melvaza.livesite.migration.Migrator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BaseMigrator
 */
public abstract class BaseMigrator implements Migrator {

	protected final Log mLogger = LogFactory.getLog(getClass());

	private static final String VERSION_FROM = "3.0.0.1";
	private static final String VERSION_TO = "3.0.2.0";

	/**
	 * {@inheritDoc}
	 */
	public String getFromVersion() {
		return VERSION_FROM;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getToVersion() {
		return VERSION_TO;
	}

}
