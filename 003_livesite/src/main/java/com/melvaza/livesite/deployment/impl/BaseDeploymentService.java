/*
 * Turns a deployment request into a list of deployments and runs them through a DeploymentRunner,
 * either on the calling thread or on a thread pool. It keeps each runner in a concurrent map keyed
 * by execution id. Status queries, duplicate-request checks and clearMap all read that map. Each
 * successful deployment is recorded in an extended attribute of the deployed files. initService
 * must run before an asynchronous deployFiles or any pool statistics getter, because it creates
 * the executor.
 */
package com.melvaza.livesite.deployment.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.service.AbstractService;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.deployment.DeploymentService;
import com.melvaza.livesite.deployment.DeploymentServiceAdapter;
import com.melvaza.livesite.deployment.DeploymentServiceResponse;
import com.melvaza.livesite.deployment.DeploymentStatus;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.deployment.model.DeploymentAuditor;
import com.melvaza.livesite.deployment.model.impl.DeploymentAuditXml;
import com.melvaza.livesite.system.Version;
import com.melvaza.ui.teamsite.filesys.context.FileAttributeContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The default implementation of the DeploymentService. This service maintains a
 * pool of threads for processing.
 */
public class BaseDeploymentService extends AbstractService implements DeploymentService
{

	protected final Log mLogger = LogFactory.getLog(getClass());
	/**
	 * Used by initService when the pool size is still 0.
	 */
	public static final int DEFAULT_POOL_SIZE = 1;

	/**
	 * 0 means unset and becomes DEFAULT_POOL_SIZE in initService. -1 selects an unbounded cached
	 * pool. Any other value is passed to Executors.newFixedThreadPool, which rejects values below
	 * 1 with IllegalArgumentException.
	 */
	private int mPoolSize;
	/**
	 * When true, buildDeploymentList skips descriptors that report themselves disabled in minimal
	 * deploy mode.
	 */
	private boolean mMinimalDeployMode;
	private Collection<DeploymentServiceAdapter> mServiceAdapters;
	private Collection<DeploymentDescriptor> mDeploymentDescriptors;
	/**
	 * Extended attribute that holds the audit XML. It is registered in initService and handed to
	 * every DeploymentAuditXml this service creates.
	 */
	private String mDeploymentAuditAttributeName;

	/**
	 * The parent thread pool for deployment operations
	 */
	protected ExecutorService mDeploymentExecutorService = null;

	/**
	 * A map of deployment execution ids to their deployment runners
	 */
	protected Map<String, DeploymentRunner> mDeploymentRunnerMap;

	public BaseDeploymentService()
	{
		super();

		// The map must be concurrent because callbacks on pool threads call getDeploymentStatus
		// while request threads add and remove runners.
		mDeploymentRunnerMap = new ConcurrentHashMap<String, DeploymentRunner>();
	}

	/**
	 * Creates the executor, so the asynchronous path of deployFiles and the pool statistics
	 * getters depend on this call. Before it, the executor field is null.
	 */
	public void initService()
	{
		// ensure that the deployment audit extended attribute is
		// read from TeamSite
		FileAttributeContext.addXmlName(getDeploymentAuditAttributeName());

		if ( mLogger.isDebugEnabled() )
		{
			mLogger.debug(
					"initService: registered XML extended attribute: " + getDeploymentAuditAttributeName());
		}

		// A pool size of zero is treated as not configured.
		if ( mPoolSize == 0 )
		{
			if ( mLogger.isDebugEnabled() )
			{
				mLogger.debug("initService: no thread pool size set. using default: "
						+ DEFAULT_POOL_SIZE);
			}

			mPoolSize = DEFAULT_POOL_SIZE;
		}

		// Both Executors factories used here return ThreadPoolExecutor instances, and the
		// statistics getters below rely on that when they cast.
		mDeploymentExecutorService = (mPoolSize == -1) ? (Executors.newCachedThreadPool())
				: (Executors.newFixedThreadPool(mPoolSize));
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#newDeploymentContext(com.melvaza.cssdk.common.CSClient)
	 */
	public DeploymentContext newDeploymentContext(CSClient client)
	{
		// Gives a context holding only the client. buildDeploymentList falls back to the
		// configured descriptors when a context has none. The caller still has to supply target
		// nodes and files.
		return new BaseDeploymentContext(client, null, null);
	}

	/**
	 * Loops over every target node, then every eligible descriptor, then every adapter that
	 * canProcess that descriptor. Each adapter gets a temporary context narrowed to that one node,
	 * that one descriptor and the files that descriptor keeps. For example, with nodes [A, B] and
	 * descriptors [d1, d2], where d2 keeps no files, only d1's adapters are called, once per node.
	 * Results come out in node, descriptor, adapter order, and a repeated deployment id keeps its
	 * first occurrence.
	 */
	protected List<Deployment> buildDeploymentList(DeploymentContext context)
	{
		List<Deployment> deployments = new LinkedList<Deployment>();
		Set<String> lookup = new HashSet<String>();
		Collection<DeploymentDescriptor> descriptors = context.getDescriptors();
		// A null or empty descriptor collection on the request means "use every configured
		// descriptor".
		descriptors = ((descriptors == null) || (descriptors.size() == 0)) ? getDeploymentDescriptors()
				: descriptors;
		// Works on a copy so the caller's context keeps its own descriptors, nodes and files. The
		// list objects set on the copy are cleared and refilled on every pass, so an adapter must
		// copy anything it keeps from tmpContext.
		BaseDeploymentContext tmpContext = new BaseDeploymentContext(context);
		List<DeploymentDescriptor> tmpDescriptors = new LinkedList<DeploymentDescriptor>();
		tmpContext.setDescriptors(tmpDescriptors);

		List<String> tmpTargetNodes = new LinkedList<String>();
		tmpContext.setTargetNodes(tmpTargetNodes);

		for (String targetNode : context.getTargetNodes())
		{
			tmpTargetNodes.clear();
			tmpTargetNodes.add(targetNode);

			if ( mLogger.isDebugEnabled() )
			{
				mLogger.debug("buildDeploymentList: building deployments for target node: "
						+ targetNode);
			}

			for (DeploymentDescriptor desc : descriptors)
			{
				// This reduces to: skip the descriptor only when minimal mode is on and the
				// descriptor is disabled in it.
				if ( !isMinimalDeployMode()
						|| (isMinimalDeployMode() && !desc.isDisabledInMinimalDeployMode()) )
				{
					tmpDescriptors.clear();
					tmpDescriptors.add(desc);
					// Always filters the request's full file list, not the result of an earlier
					// descriptor.
					List<CSFile> filesForDeployment = desc.filterFiles(context.getFiles());
					int deploymentFileCount = filesForDeployment.size();

					if ( deploymentFileCount > 0 )
					{
						tmpContext.setFiles(filesForDeployment);

						for (DeploymentServiceAdapter adapter : getServiceAdapters())
						{
							if ( adapter.canProcess(desc) )
							{
								Collection<Deployment> currentDeployments = adapter.buildDeployments(
										tmpContext);

								for (Deployment currentDeployment : currentDeployments)
								{
									// Deduplicates by id across nodes, descriptors and adapters. A
									// deployment with an id already seen is dropped, even if a
									// different adapter built it.
									if ( !lookup.contains(currentDeployment.getId()) )
									{
										deployments.add(currentDeployment);
										lookup.add(currentDeployment.getId());

										if ( mLogger.isDebugEnabled() )
										{
											mLogger.debug(
													"buildDeploymentList: targetNode: " + targetNode
															+ ", added deployment: "
															+ currentDeployment);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return deployments;
	}

	/**
	 * Returns the status of the first response that did not succeed, or
	 * SUCCESS if all of them did.
	 */
	protected DeploymentStatus.Status discernStatus(Collection<DeploymentServiceResponse> responses)
	{
		// An empty collection yields SUCCESS. Only the first non-success response counts: for
		// [SUCCESS, RUNNING, ERROR] the result is RUNNING, so a later ERROR stays hidden until the
		// earlier one finishes.
		DeploymentStatus.Status code = DeploymentStatus.Status.SUCCESS;

		for (DeploymentServiceResponse response : responses)
		{
			if ( response.getStatusCode() != ServiceResponse.SUCCESS )
			{
				code = DeploymentStatus.Status.fromCode(response.getStatusCode());
				break;
			}
		}

		return code;
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#getDeploymentStatus(java.lang.String)
	 */
	public DeploymentStatus getDeploymentStatus(String executionId)
	{
		BaseDeploymentStatus status = new BaseDeploymentStatus(executionId);
		// Stays INVALID when no runner is known for the id, for example an unknown id or one
		// removed by clearMap.
		status.setStatus(DeploymentStatus.Status.INVALID);

		Collection<DeploymentServiceResponse> responses = getResponses(executionId);

		if ( responses != null )
		{
			if ( mLogger.isDebugEnabled() )
			{
				mLogger.debug("getDeploymentStatus: found " + responses.size()
						+ " service responses for deployment execution id: " + executionId);
			}

			status.setStatus(discernStatus(responses));
			// The responses are the runner's live view, so their codes keep changing after this
			// call, while the computed status stays fixed.
			status.setResponses(responses);
		}

		return status;
	}

	/**
	 * Returns null when no runner is registered for the id.
	 */
	protected Collection<DeploymentServiceResponse> getResponses(String executionId)
	{
		DeploymentRunner runner = null;
		Collection<DeploymentServiceResponse> responses = null;

		runner = mDeploymentRunnerMap.get(executionId);

		if ( runner != null )
		{
			responses = runner.getResponses();
		}

		return responses;
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#deployFiles(com.melvaza.livesite.deployment.DeploymentContext
	 *      )
	 */
	public DeploymentStatus deployFiles(DeploymentContext context)
	{
		boolean asynchronous = context.isAsynchronous();
		BaseDeploymentStatus status = new BaseDeploymentStatus(context.getExecutionId());
		status.setExecutionId(context.getExecutionId());

		if ( mLogger.isDebugEnabled() )
		{
			mLogger.debug("deployFiles: initializing " + (asynchronous ? "a" : "")
					+ "synchronous file deployment.  context: " + context.getExecutionId());
		}

		boolean createNewDeployment = true;
		// Decides whether an existing runner for this id is reused. A RUNNING, WAITING or SUCCESS
		// result from discernStatus keeps the old runner; any other status, such as ERROR, builds
		// a new one that replaces it in the map. A runner with no deployments has no responses, so
		// it reads as SUCCESS and is never rebuilt.
		DeploymentRunner runner = mDeploymentRunnerMap.get(context.getExecutionId());

		if ( runner != null )
		{
			status.setStatus(discernStatus(runner.getResponses()));

			if ( status.getStatus().equals(DeploymentStatus.Status.RUNNING) )
			{
				createNewDeployment = false;

				if ( mLogger.isWarnEnabled() )
				{
					mLogger.warn("deployFiles: duplicate request for execution id: "
							+ context.getExecutionId()
							+ ", deployment has been executing for "
							+ runner.getExecutionTime() + "ms.");
				}
			}
			else if ( status.getStatus().equals(DeploymentStatus.Status.WAITING) )
			{
				createNewDeployment = false;

				if ( mLogger.isWarnEnabled() )
				{
					mLogger.warn("deployFiles: duplicate request for execution id: "
							+ context.getExecutionId()
							+ ", deployment has been queued for "
							+ (System.currentTimeMillis() - runner.getStartTime()) + "ms.");
				}
			}
			else if ( status.getStatus().equals(DeploymentStatus.Status.SUCCESS) )
			{
				createNewDeployment = false;

				if ( mLogger.isDebugEnabled() )
				{
					mLogger.debug("deployFiles: execution id: " + context.getExecutionId()
							+ " has completed successfully.");
				}
			}
			else
			{
				if ( mLogger.isDebugEnabled() )
				{
					mLogger.debug("deployFiles: found old deployment with status: "
							+ status.getStatus().getName()
							+ ".  deployment will be restarted from the beginning.");
				}
			}
		}

		if ( createNewDeployment )
		{
			// Deployments are only rebuilt when a new runner is needed. A reused runner keeps the
			// list it was built with.
			Collection<Deployment> deployments = buildDeploymentList(context);
			int count = deployments.size();

			if ( mLogger.isDebugEnabled() )
			{
				mLogger.debug(
						"deployFiles: executing " + count + " deployments, deployment context: "
								+ context.getExecutionId());
			}

			runner = new DeploymentRunner(this, context, deployments);
			// init creates a WAITING response for each deployment before the runner is published.
			// A status query made before execution starts therefore sees WAITING, not an empty
			// result.
			runner.init();
			mDeploymentRunnerMap.put(context.getExecutionId(), runner);

			if ( asynchronous )
			{
				// Returns at once. The status reported below then usually shows WAITING or RUNNING
				// responses.
				mDeploymentExecutorService.execute(runner);
			}
			else
			{
				// Runs every deployment and every callback on the caller's thread before the
				// status is computed.
				runner.run();
			}
		}

		// For a reused runner this reports that runner's existing responses, not a new execution.
		status.setResponses(runner.getResponses());
		status.setStatus(discernStatus(status.getResponses()));

		return status;
	}

	/**
	 * Records each successful deployment in the audit attribute of the
	 * deployed files.
	 */
	protected void auditDeployments(Collection<DeploymentServiceResponse> responses)
	{
		// Auditors are keyed by versioned path. A file that appears in several successful
		// deployments gets one auditor that collects every audit and is saved once.
		Map<CSVPath, DeploymentAuditor> auditorMap = new HashMap<CSVPath, DeploymentAuditor>();
		int auditedDeploymentCount = 0;

		for (DeploymentServiceResponse response : responses)
		{
			if ( response.getStatusCode() == ServiceResponse.SUCCESS )
			{
				// Counts successful responses, not files. The log line below reports files
				// separately.
				auditedDeploymentCount++;
				Deployment d = response.getDeployment();

				try
				{
					for (CSFile file : d.getFiles())
					{
						// only simple files are audited
						if ( file.getKind() == 1 )
						{
							CSVPath vpath = file.getVPath();
							DeploymentAuditor auditor = auditorMap.get(vpath);

							if ( auditor == null )
							{
								auditor = new DeploymentAuditXml(file, getDeploymentAuditAttributeName());
								auditorMap.put(vpath, auditor);
							}

							auditor.audit(d);
						}
					}
				}
				catch (CSException e)
				{
					// The CSException is rethrown unchecked. Auditors already filled in earlier
					// iterations are not saved, because saving happens only after the loop.
					throw new RuntimeException(
							"Error while communicating with TeamSite: " + e.getMessage(), e);
				}
			}
		}

		if ( mLogger.isDebugEnabled() )
		{
			mLogger.debug("auditDeployments: audited " + auditedDeploymentCount + " deployments for "
					+ auditorMap.keySet().size() + " files.");
		}

		// Saving is deferred until every response has been audited, so each file's attribute is
		// written once.
		for (DeploymentAuditor auditor : auditorMap.values())
		{
			auditor.save();
		}
	}

	public Map<String, DeploymentRunner> getDeploymentRunnerMap()
	{
		// Returns a read-only live view; later additions and removals show through it.
		return Collections.unmodifiableMap(mDeploymentRunnerMap);
	}

	protected void setDeploymentRunnerMap(Map<String, DeploymentRunner> runnerMap)
	{
		// The replacement map is shared by request threads and pool threads just as the default
		// ConcurrentHashMap is.
		mDeploymentRunnerMap = runnerMap;
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#getActiveDeploymentCount()
	 */
	public int getActiveDeploymentCount()
	{
		// Depends on initService having created the executor. Before that the field is null and
		// this throws NullPointerException.
		return ((ThreadPoolExecutor) mDeploymentExecutorService).getActiveCount();
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#getDeploymentQueueSize()
	 */
	public int getDeploymentQueueSize()
	{
		// With the cached pool, selected by -1, the queue is a SynchronousQueue, so this returns
		// 0.
		return ((ThreadPoolExecutor) mDeploymentExecutorService).getQueue().size();
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#getDeploymentExecutionCount()
	 */
	public long getDeploymentExecutionCount()
	{
		// Counts tasks the pool has finished. Synchronous deployments run on the caller's thread,
		// so they are not counted.
		return ((ThreadPoolExecutor) mDeploymentExecutorService).getCompletedTaskCount();
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#getPoolSize()
	 */
	public int getPoolSize()
	{
		// Returns the configured value: -1 for a cached pool, or DEFAULT_POOL_SIZE once
		// initService has replaced a 0.
		return mPoolSize;
	}

	public void setPoolSize(int size)
	{
		mPoolSize = size;
	}

	/**
	 *
	 * @see com.melvaza.livesite.deployment.DeploymentService#getServiceAdapters()
	 */
	public Collection<DeploymentServiceAdapter> getServiceAdapters()
	{
		return mServiceAdapters;
	}

	public void setServiceAdapters(Collection<DeploymentServiceAdapter> adapters)
	{
		mServiceAdapters = adapters;
	}

	/**
	 *
	 * @see com.melvaza.livesite.deployment.DeploymentService#getDeploymentDescriptors()
	 */
	public Collection<DeploymentDescriptor> getDeploymentDescriptors()
	{
		return mDeploymentDescriptors;
	}

	public void setDeploymentDescriptors(Collection<DeploymentDescriptor> deployments)
	{
		mDeploymentDescriptors = deployments;
	}

	/**
	 * @return <code>String description of the deployment service</code>
	 */
	public String getServiceDescription()
	{
		return "Deployment Service v" + Version.getProductVersion();
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#getDeploymentAudit(com.melvaza.cssdk.filesys.CSSimpleFile)
	 */
	public DeploymentAuditor getDeploymentAudit(CSSimpleFile file)
	{
		// Builds a new auditor on each call, separate from the ones auditDeployments creates and
		// saves.
		return new DeploymentAuditXml(file, getDeploymentAuditAttributeName());
	}

	public String getDeploymentAuditAttributeName()
	{
		return mDeploymentAuditAttributeName;
	}

	public void setDeploymentAuditAttributeName(String eaName)
	{
		mDeploymentAuditAttributeName = eaName;
	}

	/**
	 * @return the minimalDeployMode
	 */
	public boolean isMinimalDeployMode()
	{
		return mMinimalDeployMode;
	}

	/**
	 * @param minimalDeployMode
	 *            the minimalDeployMode to set
	 */
	public void setMinimalDeployMode(boolean minimalDeployMode)
	{
		mMinimalDeployMode = minimalDeployMode;
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentService#clearMap(com.melvaza.livesite.deployment.DeploymentContext
	 *      )
	 */
	@Override
	public void clearMap(DeploymentContext context)
	{
		// Once the runner is removed, getDeploymentStatus reports INVALID for the id, and a later
		// deployFiles with the same id builds a new runner.
		if ( mDeploymentRunnerMap.containsKey(context.getExecutionId()) )
		{
			mDeploymentRunnerMap.remove(context.getExecutionId());
		}
	}
}
