package com.melvaza.livesite.tools;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class InitTask
		extends Task
{
	protected String mConfigDir = null;

	/**
	 * Get the path to the configuration directory.
	 *
	 * @return The path to the configuration directory.
	 */
	public String getConfigDir()
	{
		return mConfigDir;
	}

	/**
	 * Set the path to the configuration directory.
	 *
	 * @param configDir The path to the configuration directory.
	 */
	public void setConfigDir(String configDir)
	{
		mConfigDir = configDir;
	}

	/**
	 * Initializes the LiveSite context and checks that its CSClient is valid.
	 */
	public void execute()
			throws BuildException
	{
		try
		{
			// mConfigDir is passed as given, including null when the attribute is unset.
			LiveSiteContext.init(mConfigDir, true);
			LiveSiteContext context = LiveSiteContext.getInstance();
			CSClient csClient = context.getCSClient();
			// Any exception, including this one, is wrapped in a BuildException so the build
			// fails.
			if (csClient.isValid() == false)
			{
				throw new IllegalStateException("Invalid CSClient; configDir=\"" + mConfigDir + "\"");
			}
		}
		catch (Exception ex)
		{
			throw new BuildException(ex);
		}
	}
}
