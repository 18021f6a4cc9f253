package com.melvaza.livesite.migration.v_to_v3001;

import com.melvaza.livesite.migration.Migrator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fixes both versions for every migrator in this package; subclasses only implement migrate.
 */
public abstract class BaseMigrator implements Migrator {
	/**
	 * Logger is named after the concrete subclass.
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	private static final String VERSION_FROM = "";
	private static final String VERSION_TO = "3.0.0.1";
	
	@Override
	public String getFromVersion() {
		return VERSION_FROM;
	}
	@Override
	public String getToVersion() {
		return VERSION_TO;
	}
}
