/*
 * Deploys the files attached to a workflow task and reports the outcome as the task's callback.
 * handleExecution first reconciles the "deployable.files" workflow variable, a JSON map from
 * deployment target to file keys, with the task's current files. It then calls deployFiles, which
 * builds a synchronous deployment context for the target nodes named in a task variable and hands
 * that context to the deployment service. A null status or any error response sets the failure
 * callback, and anything else sets the success callback. The service, variable name, delimiter
 * pattern and clear-context flag come from setters and must be set before execution.
 */
package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.common.service.ServiceResponseUtils;
import com.melvaza.livesite.deployment.DeploymentService;
import com.melvaza.livesite.deployment.DeploymentServiceResponse;
import com.melvaza.livesite.deployment.DeploymentStatus;
import com.melvaza.livesite.deployment.impl.BaseDeploymentContext;
import com.melvaza.livesite.deployment.model.DeploymentTarget;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.model.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeploymentTask extends AbstractUrlExternalTask {
 
    private Map<String, List<DeploymentTarget>> mDeploymentTargetMap;
    private DeploymentService mDeploymentService;
    /**
     * Name of the task variable whose value lists the target nodes; getTargetNodes reads it.
     */
    private String mTargetNodesVariableName;
    /**
     * Regular expression passed to String.split to separate target nodes, so regex metacharacters
     * such as "|" must be escaped.
     */
    private String mTargetNodesDelimiterPattern;
    /**
     * When true, a successful deployment is followed by clearMap on the same deployment context.
     */
    protected boolean mClearContext;
    
    protected void handleExecution(TaskContext context) throws CSException {
    	// The model sync runs before deployment, so the workflow variable reflects the task's
    	// files even when the deployment later fails.
    	syncWorkflowModelMap(context);
        DeploymentStatus status = deployFiles(context);
        // A null status means the deployment context could not be built (see deployFiles), so it
        // counts as an error just like an error response.
        boolean hasError = status == null || ServiceResponseUtils.hasError(status.getResponses());
        if (hasError) {
        	if (mLogger.isErrorEnabled()) {
        		mLogger.error("deployFiles: found one or more errors while processing target nodeset: " +
                      getTargetNodes(context).toString());
        	}            
            context.setCallback(WorkflowUtils.getFailureCallback(context.getTask(), null, null));
        } else {
            context.setCallback(WorkflowUtils.getSuccessCallback(context.getTask(), null));
        }
    }
    
    private void syncWorkflowModelMap(TaskContext context) throws CSException {
    	CSClient client = context.getClient();
    	CSTask task = context.getTask();
    	CSWorkflow workflow = task.getWorkflow();
        Map<String, CSFile> taskFileMap = WorkflowUtils.getTaskFileMap(task, client, false);
    	
    	// Read from a large workflow variable holding a JSON object that maps each target to a
    	// list of file keys; the same variable is written back below.
    	String deployableFilesJson = WorkflowUtils.getLargeVariable("deployable.files", task.getWorkflow());
    	
    	Map<String, List<String>> wfModelMap = new HashMap<String, List<String>>();
    	JsonUtils.fromJson(deployableFilesJson, wfModelMap);
    	
    	// All file keys under any target; a file listed under two targets counts once in the
    	// add/remove comparison.
    	Set<String> flattenedSet = flattenMap(wfModelMap);
    	
    	// Worked example: stored {A:[x,y]} and task files {y,z} give filesToAdd [z] and
    	// filesToRemove {x}. After the next two steps the map is {A:[y]} plus z under each target
    	// of its sites, e.g. {A:[y], B:[z]}.
    	List<String> filesToAdd = getFilesToAdd(taskFileMap, flattenedSet);
    	Set<String> filesToRemove = getFilesToRemove(taskFileMap, flattenedSet);
    	
    	addFilesToMap(client, wfModelMap, taskFileMap, filesToAdd, task);
    	removeFilesFromMap(wfModelMap, filesToRemove);
    	
    	// The reconciled map overwrites the variable, so the next run starts from this state.
    	String value = JsonUtils.toJson(wfModelMap);
    	WorkflowUtils.setLargeVariable("deployable.files", value, workflow);
    }
    
    private Set<String> flattenMap(Map<String, List<String>> map) {
    	Set<String> set = new HashSet<String>();
		
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			set.addAll(entry.getValue());
		}
    	
		return set;
    }
    
    /**
     * Keys present on the task but under no target, i.e. files new since the last sync.
     */
    private List<String> getFilesToAdd(Map<String, CSFile> taskFileMap, Set<String> flattenedSet) {
    	List<String> filesToAdd = new ArrayList<String>();
    	
		for (Map.Entry<String, CSFile> entry : taskFileMap.entrySet()) {
			if (!flattenedSet.contains(entry.getKey())) {
				filesToAdd.add(entry.getKey());
			}
		}
    	
		return filesToAdd;
    }
    
    /**
     * Keys recorded under some target that the task no longer carries.
     */
    private Set<String> getFilesToRemove(Map<String, CSFile> taskFileMap, Set<String> flattenedSet) {
    	Set<String> filesToRemove = new HashSet<String>();
		
		for (String file : flattenedSet) {
			if (!taskFileMap.containsKey(file)) {
				filesToRemove.add(file);
			}
		}
		
		return filesToRemove;
    }
    
    /**
     * Each new file is placed under every deployment target mapped from the sites it refers to.
     * Targets are gathered in a set first, so two sites sharing one target add the file to that
     * target once.
     */
    private void addFilesToMap(CSClient client, Map<String, List<String>> wfModelMap, Map<String, CSFile> taskFileMap, List<String> filesToAdd, CSTask task) throws CSException {
    	Map<String, String> siteDeploymentTargetMap = WorkflowUtils.getSitesTargetMap(client, task);
    	
		for (String fileToAdd : filesToAdd) {
			CSFile file = taskFileMap.get(fileToAdd);
			
			Set<String> deployToSet = new HashSet<String>();
			Set<String> sitesReferred = WorkflowUtils.getSitesReferred(file);
			
			for (String site : sitesReferred) {
				// Site names are translated to target names through the map returned by
				// getSitesTargetMap.
				deployToSet.add(siteDeploymentTargetMap.get(site));
			}
			
			Iterator<String> deployToIter = deployToSet.iterator();
			
			while (deployToIter.hasNext()) {
				String target = deployToIter.next();
				
				if (wfModelMap.containsKey(target) && wfModelMap.get(target) != null) {
					
				} else {
					// Creates the list for a target seen for the first time, or for one stored
					// with a null list.
					wfModelMap.put(target, new ArrayList<String>());
				}
				
				wfModelMap.get(target).add(fileToAdd);
			}
		}
    }
    
    /**
     * Removes the keys from every target list through the iterator, which avoids
     * ConcurrentModificationException. A target whose list becomes empty stays in the map with an
     * empty list.
     */
    private void removeFilesFromMap(Map<String, List<String>> wfModelMap, Set<String> filesToRemove) {
    	for (Map.Entry<String, List<String>> entry : wfModelMap.entrySet()) {
    		Iterator<String> iter = entry.getValue().iterator();
    		
    		while (iter.hasNext()) {
    			if (filesToRemove.contains(iter.next())) {
    				iter.remove();
    			}
    		}
    	}
    }
    
    /**
     * Deploys the task's files to its target nodes.
     * 
     * @return the deployment status, or null if the deployment context could
     *         not be initialized.
     */
    public DeploymentStatus deployFiles(final TaskContext context) {
        // targetNodes may be empty when the variable is unset; the context is still built with it.
        final List<String> targetNodes = getTargetNodes(context);
        final Map<String, CSFile> taskFileMap = WorkflowUtils.getTaskFileMap(context.getTask(), context.getClient(), true);
        BaseDeploymentContext mapDeploymentContext = null;
        DeploymentStatus status = null;
        
        try {
            mapDeploymentContext = new BaseDeploymentContext(context.getClient(),
            									taskFileMap.values(),
            									targetNodes, 
            									context.getTask().getArea());
            mapDeploymentContext.setExternalTaskId(context.getTask().getId());
            mapDeploymentContext.setAsynchronous(false);
            mapDeploymentContext.setCustomParameters(WorkflowUtils.getCustomSubstitutionVariables(context.getTask()));
            
            status = getDeploymentService().deployFiles(mapDeploymentContext);
        } catch (CSException cse) {
            if (mLogger.isErrorEnabled()) {
                mLogger.error("deployFiles: error while initializing deployment context.", cse);
            }
        } finally {
            if (mLogger.isDebugEnabled()) {
            	mLogger.debug("After deployment, status getStatus() :"+(status != null ? status.getStatus() : null));
            }
            // Clearing happens only after a SUCCESS status and only when mClearContext is set.
            // status is non-null only if the context was built, so mapDeploymentContext is
            // non-null here.
            if (status != null && status.getStatus().equals(DeploymentStatus.Status.SUCCESS) && mClearContext) {
        		if (mLogger.isDebugEnabled()) {
        			mLogger.debug("Clearing the map id :"+mapDeploymentContext.getExecutionId()+" as mClearContext flag set to:"+mClearContext);
        		}        		
	        	getDeploymentService().clearMap(mapDeploymentContext);
            }
        }
    	return status;
    }
    
    /**
     * reads the target node list from the task variable specified by
     * mTargetNodesVariableName and splits it into multiple nodes using the delimiter
     * specified by mTargetNodesDelimiterPattern.
     * 
     * @return list containing all target nodes specified by the task variable
     *         mTargetNodesVariableName split by the delimiter.
     */
    protected List<String> getTargetNodes(TaskContext context) {
        List<String> nodes = new ArrayList<String>();
        
        String targetNodeStr = WorkflowUtils.findVariable(context.getTask(), getTargetNodesVariableName());
        // A null or blank variable gives an empty, modifiable list and a warning.
        if (null != targetNodeStr && !"".equals(targetNodeStr.trim())) {
            String delimPattern = getTargetNodesDelimiterPattern();
            // String.split treats the pattern as a regex, drops trailing empty strings and does
            // not trim. Split on ",", "a, b" gives ["a", " b"], while "\\s*,\\s*" gives ["a",
            // "b"].
            String[] targetNodeList = targetNodeStr.split(delimPattern);
    		// Arrays.asList returns a fixed-size list, so in this branch callers cannot add to or
    		// remove from the result.
    		nodes = Arrays.asList(targetNodeList);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("getTargetNodes: added target nodes: " + nodes.toString());
            }                    
        } else {
            if (mLogger.isWarnEnabled()) {
                mLogger.warn("getTargetNodes: no target nodes found in task variable: " + 
                							getTargetNodesVariableName());
            }    
        }
        return nodes;
    }	
        
    /**
     * marks the task as completed.
     */
    public void completeTask(TaskContext context){
        // Sets only the success callback; nothing is deployed.
        Callback callback = WorkflowUtils.getSuccessCallback(context.getTask(), null);
        context.setCallback(callback);
    }

    /**
     * @return Returns the mDeploymentTargetMap.
     */
    public Map<String, List<DeploymentTarget>> getDeploymentTargetMap() {
        return mDeploymentTargetMap;
    }
    /**
     * @param DeploymentTargetMap The mDeploymentTargetMap to set.
     */
    public void setDeploymentTargetMap(Map<String, List<DeploymentTarget>> DeploymentTargetMap) {
        this.mDeploymentTargetMap = DeploymentTargetMap;
    }

    /**
     * @return Returns the mDeploymentService.
     */
	public DeploymentService getDeploymentService() {
		return mDeploymentService;
	}

	/**
	 * @param deploymentService The mDeploymentService to set.
	 */
	public void setDeploymentService(DeploymentService deploymentService) {
		mDeploymentService = deploymentService;
	}

	/**
	 * @return Returns the mTargetNodesVariableName.
	 */
	public String getTargetNodesVariableName() {
		return mTargetNodesVariableName;
	}

	/**
	 * @param targetNodesVariableName The mTargetNodesVariableName to set.
	 */
	public void setTargetNodesVariableName(String targetNodesVariableName) {
		mTargetNodesVariableName = targetNodesVariableName;
	}

	/**
	 * @return Returns the mTargetNodesDelimiterPattern.
	 */
	public String getTargetNodesDelimiterPattern() {
		return mTargetNodesDelimiterPattern;
	}

	/**
	 * @param targetNodesDelimiterPattern The mTargetNodesDelimiterPattern to set.
	 */
	public void setTargetNodesDelimiterPattern(String targetNodesDelimiterPattern) {
		mTargetNodesDelimiterPattern = targetNodesDelimiterPattern;
	}

	public boolean getClearContext() {
		return mClearContext;
	}

	public void setClearContext(boolean clearContext) {
		this.mClearContext = clearContext;
	}
}
