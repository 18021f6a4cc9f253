/*
 * Polls a local HTTP URL until it answers with status 200 and fails the build if it never does.
 * Each attempt uses a fresh connection, and attempts are spaced by the ping interval. The port,
 * interval and attempt limit come from Ant attributes.
 */
package com.melvaza.livesite.tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task to ping a content center until it becomes available.
 */
public class CCPing
		extends Task
{
	/**
	 * The _PORT_ token is replaced with mPort when the task runs.
	 */
	private static final String CC_URL = "http://localhost:_PORT_/iw-cc";

	private String mPort = "80";
	private long mPingInterval = 1000;
	private int mMaxPingCount = 120;

	public void setPort(String port)
	{
		mPort = port;
	}

	public void setPingInterval(long pingInterval)
	{
		mPingInterval = pingInterval;
	}

	public void setMaxPingCount(int maxPingCount)
	{
		mMaxPingCount = maxPingCount;
	}

	/**
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void execute()
			throws BuildException
	{
		try
		{
			URL url = new URL(CC_URL.replaceFirst("_PORT_", mPort));
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();

			int cnt = 0;
			// wait() may only be called while holding this object's monitor, so the loop runs
			// inside this block.
			synchronized(this)
			{
				while (responseCode(conn) != 200)
				{
					// With the defaults of 120 and 1000, at most 120 requests are made with 119
					// waits between them, about two minutes. A limit of 0 or 1 fails after the
					// first refused attempt.
					cnt++;
					if (cnt >= mMaxPingCount)
					{
						throw new BuildException("Ping timed out");
					}
					wait(mPingInterval);
					// A connection that has already produced a response or failed is not reused; a
					// new one is opened for each attempt.
					conn = (HttpURLConnection)url.openConnection();
				}
			}
		}
		catch (BuildException ex)
		{
			// Rethrown unchanged so the timeout message is not wrapped as a general ping error.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new BuildException("Error pinging CC", ex);
		}
	}

	/**
	 * The answer's status, or -1 while the content center refuses the connection (not up yet).
	 */
	private static int responseCode(HttpURLConnection conn)
	{
		try
		{
			return conn.getResponseCode();
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	public static void main(String[] args)
	{
		CCPing task = new CCPing();
		task.execute();
	}
}
