package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.deployment.DeploymentCallback;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.DeploymentService;
import com.melvaza.livesite.deployment.DeploymentStatus;
import com.melvaza.livesite.deployment.impl.BaseDeploymentContext;
import com.melvaza.livesite.deployment.model.DeploymentTarget;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.task.DeploymentTaskUtils;
import com.melvaza.livesite.workflow.task.TaskContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * WebTask for executing LiveSite deployments.
 * <p>
 * Responses include the current deployment status serialized as XML and 
 * added to the root element of the response document.
 * <p>
 * Target nodes are read from the Workflow variable named by the 
 * <b>targetNodesVariableName</b> bean property; individual nodes are separated 
 * by the pattern in the <b>targetNodesDelimiterPattern</b> bean property.
 * <p>
 * Supported methods:
 * <ul>
 * <li>deployFiles - deploys the task's files to the target nodes, or resumes an existing deployment.</li>
 * <li>deploymentStatus - retrieves the status of the current deployment.</li>
 * </ul>
 * 
 * @see com.melvaza.livesite.deployment.DeploymentService
 * @see com.melvaza.livesite.deployment.DeploymentContext
 * @see com.melvaza.livesite.deployment.DeploymentCallback
 * @see com.melvaza.livesite.deployment.DeploymentStatus
 */
public class DeploymentWebTask extends AbstractAjaxWebTask {
	
	public static final String ELEMENT_SERVICE_RESPONSES = "ServiceResponses";
		
	/** Name of the task variable holding the deployment execution id. */
	public static final String VAR_EXECUTION_ID = "DeploymentExecutionId";
	
	/** Mapping of deployment target types to deployment targets. */
	private Map<String, List<DeploymentTarget>> mDeploymentTargetMap;
	
	/** Deployment service used to handle deployment requests. */
	private DeploymentService mDeploymentService;
	
	/** Name of the Workflow Task variable containing deployment target nodes. */
	private String mTargetNodesVariableName;
	
	/** Pattern used to detect individual deployment target nodes. */
	private String mTargetNodesDelimiterPattern;
	
	/** Whether or not to clear the deployment context from the service's map after a deployment 
	 * successfully completes.
	 */
	protected boolean mClearContext;
				
	/**
	 * Deploy the task's files to the configured target nodes, or resume an existing deployment
	 * whose status is invalid or in error.
	 * 
	 * @param context Web task context which provides access to the Workflow task.
	 * @param request
	 * @param response
	 */
	public void deployFiles(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
		// The cast assumes the caller passes an AjaxWebTaskContext; the status XML is appended to
		// its response document.
		AjaxWebTaskContext ajaxContext = (AjaxWebTaskContext) context;
		List<String> targetNodes = getTargetNodes(context);
		Map<String, CSFile> taskFileMap = WorkflowUtils.getTaskFileMap(context.getTask(), context.getClient(), true);
		
		// Declared outside the try so both the resume and the new-deployment branches and the
		// finally block can reach the same context.
		BaseDeploymentContext deploymentContext = null;
		try {
			deploymentContext = new BaseDeploymentContext(
					context.getClient(),
					taskFileMap.values(),
					targetNodes,
					context.getTask().getArea()
			);
			deploymentContext.setExternalTaskId(context.getTask().getId());
			// Requests an asynchronous deployment, so the status returned and saved below need not
			// be final; deploymentStatus asks the service again by execution id.
			deploymentContext.setAsynchronous(true);
			deploymentContext.setCustomParameters(WorkflowUtils.getCustomSubstitutionVariables(context.getTask()));
		} catch (CSException cse) {
			if (mLogger.isErrorEnabled()) {
				mLogger.error("deployFiles: error while accessing custom substituion parameters; unable to set parameters.", cse);
			}
		}
		
		String executionId = null;
		// A stored status with a non-empty execution id means a deployment was already started for
		// this task, so it is resumed rather than started again.
		DeploymentStatus status = DeploymentTaskUtils.loadDeploymentStatus(context.getTask());
		try {
			if (status != null && StringUtils.isNotEmpty(status.getExecutionId())) {
				executionId = status.getExecutionId();
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("deployFiles: found existing execution id: " + executionId + " in task variable: " + VAR_EXECUTION_ID);
				}
				
				// check to see whether or not we can pick up where we left off...
				status = getDeploymentService().getDeploymentStatus(executionId);
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("deployFiles: existing deployment status: " + status.getStatus().getName());
				}
				
				// Only INVALID or ERROR start a new deployment. Any other status is returned as
				// is, so repeated calls do not launch duplicate deployments.
				if (status.getStatus().equals(DeploymentStatus.Status.INVALID) ||
					status.getStatus().equals(DeploymentStatus.Status.ERROR)) {
					// The callback is registered before deployFiles so the service can report
					// status changes back to this task.
					deploymentContext.addCallback(new DeploymentWebTaskCallback(context));
					status = getDeploymentService().deployFiles(deploymentContext);
					// Persisted so the next deployFiles or deploymentStatus call tracks this run's
					// execution id.
					DeploymentTaskUtils.saveDeploymentStatus(context.getTask(), status);
				}
			} else {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("deployFiles: initializing deployment : "+executionId+" in task variable: " + VAR_EXECUTION_ID);
				}
				// First deployment for this task; the status is saved so later calls take the
				// resume branch.
				deploymentContext.addCallback(new DeploymentWebTaskCallback(context));
				status = getDeploymentService().deployFiles(deploymentContext);			
				DeploymentTaskUtils.saveDeploymentStatus(context.getTask(), status);
			}
			
			if(mLogger.isDebugEnabled()){
				mLogger.debug("deployment status :"+status.getStatus().getName());			
			}
			// The status element goes under the response root for both new and resumed
			// deployments.
			ajaxContext.getResponseDocument().getRootElement().add(status.toElement());
		}
		finally {
			// Runs even when the body throws. The service's map entry is cleared only when the
			// status held at this point is SUCCESS and mClearContext is set.
			if(status != null && status.getStatus().equals(DeploymentStatus.Status.SUCCESS) && mClearContext){			
				mLogger.info("Clearing the map:"+deploymentContext.getExecutionId()+" as mClearContext flag set to:"+mClearContext);
				getDeploymentService().clearMap(deploymentContext);
				if(mLogger.isDebugEnabled()){
					mLogger.debug("After successful deployment,context info cleared from map :"+deploymentContext.getExecutionId());
				}
			}
		}	
	}
	
	/**
	 * Retrieve the current deployment status.
	 * 
	 * @param context Web task context which provides access to the Workflow task.
	 * @param request
	 * @param response
	 *
	 * @throws RuntimeException on missing or invalid execution id
	 */
	public void deploymentStatus(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
		// deployFiles must have saved a status with an execution id first; otherwise this throws a
		// RuntimeException.
		DeploymentStatus status = DeploymentTaskUtils.loadDeploymentStatus(context.getTask());
		if (status == null || StringUtils.isEmpty(status.getExecutionId())) {
			throw new RuntimeException(
					"Missing or invalid execution id: " + (status == null ? "null" : status.getExecutionId()) + ", " +
					"unable to retrieve deployment status."
			);
		}
			
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("getDeploymentStatus: retrieving deployment status for execution id: " + status.getExecutionId());
		}
		// The fresh status from the service replaces the stored one and is written back, so the
		// task variable follows the deployment's progress.
		status = getDeploymentService().getDeploymentStatus(status.getExecutionId());
		
		DeploymentTaskUtils.saveDeploymentStatus(context.getTask(), status);
		((AjaxWebTaskContext) context).getResponseDocument().getRootElement().add(status.toElement());
	}
	
	/**
	 * Retrieve the list of target nodes configured for deployment.
	 * @param context
	 * @return the list of configured target nodes.
	 * 
	 * @see #getTargetNodesVariableName()
	 * @see #getTargetNodesDelimiterPattern()
	 */
	protected List<String> getTargetNodes(TaskContext context) {
		// An empty list, never null, is returned when the variable is missing or blank.
		List<String> nodes = new ArrayList<String>();
		String targetNodeStr = WorkflowUtils.findVariable(context.getTask(), getTargetNodesVariableName());
		if (targetNodeStr != null && ! "".equals(targetNodeStr.trim())) {
			String delimPattern = getTargetNodesDelimiterPattern();
			// The delimiter is a regular expression for String.split. For example, ",\\s*" turns
			// "a, b" into [a, b]. Trailing empty entries are dropped. Arrays.asList gives a
			// fixed-size list, so callers cannot add or remove nodes.
			nodes = Arrays.asList(targetNodeStr.split(delimPattern));
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("getTargetNodes: added target nodes: " + nodes.toString());
			}
		} else {
			if (mLogger.isWarnEnabled()) {
				mLogger.warn("getTargetNodes: no target nodes found in task variable: " + getTargetNodesVariableName());
			}
		}
		
		return nodes;
	}
	
	/**
	 * Retrieve the current map of deployment target types to deployment targets.
	 * @return the current map of deployment target types to deployment targets.
	 */
	public Map<String, List<DeploymentTarget>> getDeploymentTargetMap() {
		return mDeploymentTargetMap;
	}
	
	/**
	 * Set the map of deployment target type to deployment targets.
	 * @param targets the map of deployment target type to deployment targets.
	 */
	public void setDeploymentTargetMap(Map<String, List<DeploymentTarget>> targets) {
		mDeploymentTargetMap = targets;
	}
	
	/**
	 * Retrieve the current deployment service configured for the receiver.
	 * @return the current deployment service configured for the receiver.
	 */
	public DeploymentService getDeploymentService() {
		return mDeploymentService;
	}
	
	/**
	 * Set the deployment service used to execute deployments.
	 * @param service the deployment service used to execute deployments.
	 */
	public void setDeploymentService(DeploymentService service) {
		mDeploymentService = service;
	}
	
	/**
	 * Retrieve the variable name used to lookup the list of target nodes. 
	 * @return the variable name used to lookup the list of target nodes.
	 */
	public String getTargetNodesVariableName() {
		return mTargetNodesVariableName;
	}
	
	/**
	 * Set the variable name used to lookup the list of target nodes. 
	 * @param variableName the variable name used to lookup the list of target nodes.
	 */
	public void setTargetNodesVariableName(String variableName) {
		mTargetNodesVariableName = variableName;
	}
	
	/**
	 * Retrieve the pattern used to identify individual node entries in the target node list.
	 * @return the pattern used to identify individual node entries in the target node list.
	 */
	public String getTargetNodesDelimiterPattern() {
		return mTargetNodesDelimiterPattern;
	}
	
	/**
	 * Set the pattern used to identify individual node entries in the target node list.
	 * @param pattern the pattern used to identify individual node entries in the target node list.
	 */
	public void setTargetNodesDelimiterPattern(String pattern) {
		mTargetNodesDelimiterPattern = pattern;
	}
	
	/**
	 * Retrieve the flag that determines whether or not to clear the context after a successful deployment.
	 * @return the flag that determines whether or not to clear the context after a successful deployment.
	 */
	public boolean getClearContext() {
		return mClearContext;
	}
	
	/**
	 * Set the flag that determines whether or not to clear the context after a successful deployment.
	 * @param flag the flag that determines whether or not to clear the context after a successful deployment.
	 */
	public void setClearContext(boolean flag) {
		mClearContext = flag;
	}
	
	/**
	 * A non-static inner class, so it also holds the enclosing task. Each status the service
	 * reports is passed to processStatus with the web task context captured at construction.
	 */
	class DeploymentWebTaskCallback implements DeploymentCallback {
		
		private WebTaskContext mTaskContext;
		
		public DeploymentWebTaskCallback(WebTaskContext context) {
			mTaskContext = context;
		}

		@Override
		public void doCallback(DeploymentContext context, DeploymentStatus status, Throwable throwable) {
			DeploymentTaskUtils.processStatus(mTaskContext, status);
		}

		public WebTaskContext getTaskContext() {
			return mTaskContext;
		}

		public void setTaskContext(WebTaskContext context) {
			mTaskContext = context;
		}
	}
}
