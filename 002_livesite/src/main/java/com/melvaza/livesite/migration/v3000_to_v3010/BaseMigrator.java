package com.melvaza.livesite.migration.v3000_to_v3010;

import com.melvaza.livesite.migration.Migrator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class
 */
public abstract class BaseMigrator implements Migrator {

	/**
	 * getClass() resolves to the concrete subclass, so log output is named after MigratorComponent
	 * and not this base.
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());

	private static final String VERSION_FROM = "3.0";
	private static final String VERSION_TO = "3.0.0.1";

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
