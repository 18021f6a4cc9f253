/*
 * Holds one lazily created, process-wide set of configuration properties read from the file named
 * by the factory.config.file system property, and answers lookups with a caller-supplied default.
 */
package com.melvaza.livesite.tools.migration.dependency;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class CSUtil
{
	private static CSUtil singleton = null;
	private static Log logger = LogFactory.getLog(CSUtil.class);
	private Properties mConfig = new Properties();
	
	private CSUtil()
	{
		try
		{
			// When the property is unset nothing is loaded, so every getProperty call returns its
			// default.
			String absolutePathToFile = System.getProperty("factory.config.file");
			if(absolutePathToFile != null)
			{
				logger.info("Loading properties file: "+absolutePathToFile);
				try (FileInputStream in = new FileInputStream(absolutePathToFile))
				{
					mConfig.load(in);
				}
			}
			else
			{
				logger.info("no custom props for system property factory.config.file");
			}
	
		}
		catch(Exception e)
		{
			// Read failures, such as a missing file, surface as an unchecked exception from
			// getInstance.
			throw new RuntimeException("Failed to initialize CSUtil", e);
		}
	}

	public static CSUtil getInstance()
	{
		if(singleton == null)
		{
			singleton = new CSUtil();
		}
		return singleton;
	}

	public String getProperty(String property, String defaultValue)
	{
		return mConfig.getProperty(property,defaultValue);
	}
}
