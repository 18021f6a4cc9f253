/*
 * Holds simulation and asynchronous flags and an external task id on top of an executable
 * deployment, each behind a plain getter and setter with no checks.
 */
package com.melvaza.livesite.lscs.model;

import com.melvaza.livesite.deployment.model.AbstractExecutableDeployment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractLSCSDeployment extends AbstractExecutableDeployment implements LSCSDeployment
{
	private static final long serialVersionUID = 1L;

	/**
	 * Looked up with getClass, so messages are logged under the concrete subclass's name.
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());

	private boolean mSimulation;
	private boolean mAsynchronous;
	/**
	 * A new instance reports -1 until setExternalTaskId is called.
	 */
	protected long mExternalTaskId = -1L;
	
	public boolean isSimulation()
	{
		return mSimulation;
	}
	public void setSimulation(boolean flag)
	{
		this.mSimulation = flag;
	}
	public long getExternalTaskId()
	{
		return mExternalTaskId;
	}
	public void setExternalTaskId(long taskId)
	{
		mExternalTaskId = taskId;
	}
	
	public boolean isAsynchronous()
	{
		return mAsynchronous;
	}
	public void setAsynchronous(boolean flag)
	{
		mAsynchronous = flag;
	}
	
}
