/*
 * Executes one execution's deployments in order and keeps one response per deployment. Each
 * response starts WAITING, becomes RUNNING, and then takes the code returned by execution, or
 * ERROR if execution throws. Each successful deployment is audited through the service right after
 * it finishes. When the loop ends, normally or by an exception, every callback of the context
 * receives the service's current status for the execution id. Two runners are equal when their
 * contexts share an execution id.
 */
package com.melvaza.livesite.deployment.impl;

import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.DeploymentCallback;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.DeploymentService;
import com.melvaza.livesite.deployment.DeploymentServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.deployment.model.ExecutableDeployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DeploymentRunner implements Runnable
{
	protected final Log mLogger = LogFactory.getLog(getClass());
	protected boolean mRunning = false;
	protected long mStartTime;
	protected long mExecutionTime;
	protected Collection<DeploymentServiceResponse> mResponses;
	protected DeploymentContext mContext;
	protected Collection<Deployment> mDeployments;
	private BaseDeploymentService mDeploymentService;
	/**
	 * Keyed by deployment instance, not id. Two deployments with the same instance share one
	 * entry, the later one's response, so instances must be distinct within a runner.
	 */
	protected Map<String, DeploymentServiceResponse> mDeploymentResponseMap;
	protected boolean mInitialized = false;

	public DeploymentRunner(DeploymentService service, DeploymentContext context,
			Collection<Deployment> deployments)
	{
		mDeploymentService = (BaseDeploymentService) service;
		mContext = context;
		// Copies the list so later changes to the caller's collection do not affect this run.
		mDeployments = new LinkedList<Deployment>(deployments);
	}

	public void init()
	{
		init(false);
	}

	/**
	 * Provides a mechanism for reinitialization
	 *
	 * @param reset
	 *            <code>boolean true if the object should be reinitialized
	 *            (default = false)</code>
	 */
	public void init(boolean reset)
	{
		// With reset true the responses are rebuilt as WAITING and earlier results are lost. Views
		// returned earlier by getResponses still point at the old list.
		if ( (!mInitialized) || reset )
		{
			initResponses();
			mInitialized = true;
		}
	}

	protected void initResponses()
	{
		// One response per deployment, in deployment order, each starting as WAITING.
		mResponses = new ArrayList<DeploymentServiceResponse>(mDeployments.size());
		mDeploymentResponseMap = new ConcurrentHashMap<String, DeploymentServiceResponse>();

		for (Deployment d : mDeployments)
		{
			BaseDeploymentServiceResponse response = new BaseDeploymentServiceResponse();
			response.setStatusCode(ServiceResponse.WAITING);
			response.setDeployment(d);
			mResponses.add(response);
			mDeploymentResponseMap.put(d.getInstance(), response);
		}
	}

	/**
	 * Runs the deployments of this execution, then processes the context's
	 * callbacks.
	 */
	public void run()
	{
		Throwable thrown = null;

		try
		{
			if ( !mInitialized )
			{
				init();
			}

			// An exception from a deployment or its audit ends the loop. The failing response is
			// already ERROR and later ones stay WAITING.
			runDeployments(getDeployments());
		}
		catch (Throwable t)
		{
			thrown = t;

			if ( mLogger.isErrorEnabled() )
			{
				mLogger.error(
						"run: error while executing deployments: " + getDeployments(), t);
			}
		}
		finally
		{
			// Callbacks always run. thrown is null when the loop finished or stopped because of
			// failOnError.
			processCallbacks(mContext.getCallbacks(), thrown);
		}
	}

	protected void processCallbacks(Collection<DeploymentCallback> callbacks, Throwable thrown)
	{
		// The context must return a non-null callback collection.
		int size = callbacks.size();
		int count = 1;

		if ( mLogger.isDebugEnabled() )
		{
			mLogger.debug("processCallbacks: processing " + size + " callbacks.");
		}

		for (DeploymentCallback callback : callbacks)
		{
			try
			{
				// The status comes from the service's runner map, so this runner must be
				// registered there, as deployFiles does before running it. Otherwise the status is
				// INVALID.
				callback.doCallback(mContext,
						mDeploymentService.getDeploymentStatus(mContext.getExecutionId()), thrown);

				if ( mLogger.isDebugEnabled() )
				{
					// count only advances after a successful callback, so the numbers in this log
					// count successes.
					mLogger.debug("processCallbacks: successfully processed callback "
							+ (count++) + " of " + size);
				}
			}
			catch (Throwable t)
			{
				// Failures are logged without the stack trace and swallowed, so the remaining
				// callbacks still run.
				if ( mLogger.isErrorEnabled() )
				{
					mLogger.error(
							"processCallbacks: error while executing callback: "
									+ callback.toString());
				}
			}
		}
	}

	protected int runDeployments(Collection<Deployment> deployments)
	{
		if ( !mInitialized )
		{
			init();
		}

		int processed = 0;

		for (Deployment deployment : deployments)
		{
			if ( mLogger.isDebugEnabled() )
			{
				mLogger.debug("runDeployments: executing deployment: " + deployment.getName()
						+ ", instance: " + deployment.getInstance());
			}

			// Assumes every deployment has an entry from initResponses. The cast on the next line
			// requires each deployment to be an ExecutableDeployment.
			BaseDeploymentServiceResponse response = (BaseDeploymentServiceResponse) mDeploymentResponseMap.get(deployment.getInstance());
			response.setStatusCode(ServiceResponse.RUNNING);
			boolean completed = false;
			try
			{
				DeploymentServiceResponse executionResponse = (DeploymentServiceResponse) ((ExecutableDeployment) deployment)
						.execute();
				response.setMessages(new ArrayList<String>(executionResponse.getMessages()));
				response.setParameters(executionResponse.getParameterMap());
				response.setStatusCode(executionResponse.getStatusCode());
				completed = true;
			}
			finally
			{
				// completed is true only if execute returned. Any exception leaves ERROR and then
				// propagates out of this method to run, without incrementing processed.
				if ( !completed )
				{
					response.setStatusCode(ServiceResponse.ERROR);
				}
			}
			processed++;

			// Auditing happens right after each success. A RuntimeException from auditDeployments
			// stops the deployments that follow, even though this one is marked SUCCESS.
			if ( response.getStatusCode() == ServiceResponse.SUCCESS )
			{
				List<DeploymentServiceResponse> tmp = new LinkedList<DeploymentServiceResponse>();
				tmp.add(response);
				mDeploymentService.auditDeployments(tmp);

				if ( mLogger.isDebugEnabled() )
				{
					mLogger.debug("runDeployments: audited deployment: " + deployment.getName()
							+ ", instance: " + deployment.getInstance());
				}
			}
			else if ( response.getStatusCode() == ServiceResponse.ERROR )
			{
				if ( mLogger.isErrorEnabled() )
				{
					mLogger.error("deployFiles: received failure result for deployment: "
							+ deployment.getName());

					for (Object message : response.getMessages())
					{
						mLogger.error("deployFiles: serviceResponseMessage: " + message);
					}
				}

				// Only ERROR consults failOnError. Any other non-success code returned by execute
				// lets the loop continue.
				if ( !deployment.getDescriptor().isFailOnError() )
				{
					if ( mLogger.isErrorEnabled() )
					{
						mLogger.error(
								"deployFiles: failOnError is false; remaining deployments, if any, will be processed.");
					}
				}
				else if ( deployment.getDescriptor().isFailOnError() )
				{
					if ( mLogger.isErrorEnabled() )
					{
						mLogger.error(
								"deployFiles: failOnError is true; no other deployments will be executed.");
					}

					// break out of the deployment processing
					break;
				}
			}
		}

		// Counts deployments whose execute returned, including the one that triggered the break.
		// For example, with three deployments where the second returns ERROR and failOnError is
		// true, this returns 2 and the third stays WAITING.
		return processed;
	}

	/**
	 * @return the running
	 */
	public boolean isRunning()
	{
		return mRunning;
	}

	/**
	 * @param flag
	 *            the running to set
	 */
	protected void setRunning(boolean flag)
	{
		mRunning = flag;
	}

	public long getStartTime()
	{
		return mStartTime;
	}

	public void setStartTime(long millis)
	{
		mStartTime = millis;
	}

	public long getExecutionTime()
	{
		// While running, this is the time elapsed since the start time; otherwise it is the stored
		// execution time.
		return mRunning ? (System.currentTimeMillis() - mStartTime) : mExecutionTime;
	}

	protected void setExecutionTime(long millis)
	{
		mExecutionTime = millis;
	}

	/**
	 * @return the response
	 */
	public Collection<DeploymentServiceResponse> getResponses()
	{
		// Live read-only view, so callers see status codes change as deployments progress.
		return Collections.unmodifiableCollection(mResponses);
	}

	Collection<DeploymentServiceResponse> getMutableResponses()
	{
		return mResponses;
	}

	/**
	 * @param responses
	 *            the responses to set
	 */
	protected void setResponses(Collection<DeploymentServiceResponse> responses)
	{
		mResponses = responses;
	}

	public DeploymentContext getContext()
	{
		return mContext;
	}

	protected void setContext(DeploymentContext context)
	{
		mContext = context;
	}

	public Collection<Deployment> getDeployments()
	{
		return mDeployments;
	}

	public void setDeployments(Collection<Deployment> deployments)
	{
		mDeployments = deployments;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Equality uses only the context's execution id, which must be non-null.
		return (obj instanceof DeploymentRunner)
				&& ((DeploymentRunner) obj).mContext.getExecutionId()
						.equals(mContext.getExecutionId());
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Hashes the same execution id that equals compares, keeping the two consistent.
		return new HashCodeBuilder(14, 47).append(mContext.getExecutionId())
				.toHashCode();
	}
}
