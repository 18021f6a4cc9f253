package com.melvaza.livesite.migration.v30sp1_to_v3001;

import com.melvaza.livesite.migration.Migrator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseMigrator implements Migrator
{
	/**
	 * Logger for this class
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	private final static String VERSION_FROM = "3.0sp1";
	private final static String VERSION_TO = "3.0.0.1";
	
	public String getFromVersion()
	{
		return VERSION_FROM;
	}

	public String getToVersion()
	{
		return VERSION_TO;
	}
}
