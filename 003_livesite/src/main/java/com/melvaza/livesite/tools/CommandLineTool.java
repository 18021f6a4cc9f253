/*
 * Base class for the command-line tools. The public constructor initializes the shared
 * LiveSiteContext from a config directory and keeps it in mContext. usage prints an error and the
 * expected arguments, then ends the process with status 1, and close shuts down the connection
 * pool.
 */
package com.melvaza.livesite.tools;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.serverutils100.utild.UtildConnectionPool;

import java.io.File;
import java.io.FileNotFoundException;

public class CommandLineTool
{
	protected static void out(Object msg)
	{
		System.out.println(msg);
	}

	protected static void err(Object msg)
	{
		System.err.println(msg);
	}

	protected static void err(Object msg, Exception e)
	{
		err("Error:  " + msg + " -- " + e.getClass().getName() + ":  " + e.getMessage());
	}

	protected LiveSiteContext mContext;

	public CommandLineTool(String configDir)
			throws CSException
	{
		out("Initializing Context.");
		LiveSiteContext.init(configDir, true);
		mContext = LiveSiteContext.getInstance();
	}

	/**
	 * Leaves mContext null, so only methods that don't need the context, such as usage, work on an
	 * instance built this way.
	 */
	protected CommandLineTool()
	{
		/* do nothing */
	}

	public void close()
	{
		try
		{
			UtildConnectionPool.getInstance().close();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void validateFileArg(String argName, String filePath)
			throws FileNotFoundException
	{
		File file = new File(filePath);
		if (!file.exists())
		{
			// usage calls System.exit(1), so a missing path ends the process here instead of
			// returning to the caller.
			usage("Unable to locate " + argName, new FileNotFoundException(filePath));
		}
	}

	/**
	 * Subclasses override this to describe their own arguments in the usage line.
	 */
	protected String getArgumentNames()
	{
		return "<username> <role>";
	}

	protected void usage(String msg, Exception e)
	{
		if (e != null)
		{
			e.printStackTrace(System.err);
		}

		if (msg != null)
		{
			err(msg);
		}

		err("Usage:  " + this.getClass().getName() + " " + getArgumentNames());

		System.exit(1);
	}
}
