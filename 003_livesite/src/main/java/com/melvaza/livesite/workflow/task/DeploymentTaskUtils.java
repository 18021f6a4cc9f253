/*
 * Stores and retrieves a task's DeploymentStatus as XML in a large workflow variable, and turns
 * error statuses into workflow errors. processStatus records one WorkflowError per failed
 * response, logs the distinct failing target environments, and then saves the status whatever its
 * value. A single static read/write lock guards the variable for every task in the JVM. Loads can
 * run together, but a save excludes all loads and other saves.
 */
package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.error.LiveSiteError;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.common.xml.XmlParseableUtils;
import com.melvaza.livesite.deployment.DeploymentServiceResponse;
import com.melvaza.livesite.deployment.DeploymentStatus;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public final class DeploymentTaskUtils {
	/**
	 * The logger for the DeploymentTaskUtils class.
	 */
	protected static final Log LOGGER = LogFactory.getLog(DeploymentTaskUtils.class);

	/**
	 * Name of the large variable that holds the status XML.
	 */
	public static final String VAR_DEPLOYMENT_STATUS = "DeploymentStatus";
	
	private static final ReentrantReadWriteLock DEPLOYMENT_STATUS_RW_LOCK = new ReentrantReadWriteLock();
			
	/**
	 * DeploymentTaskUtils is a utility class and should never be instantiated.
	 */
	protected DeploymentTaskUtils() {}

	/**
	 * Load a DeploymentStatus stored in TeamSite
	 * 
	 * @param task the task to load the status from
	 * @return a DeploymentStatus
	 */
	public static DeploymentStatus loadDeploymentStatus(CSTask task) {
        DeploymentStatus status = null;
        String xml = "";
        try {
        	DEPLOYMENT_STATUS_RW_LOCK.readLock().lock();
        	// The lock covers only the variable read; XML parsing happens after it is released.
        	xml = WorkflowUtils.getLargeVariable(VAR_DEPLOYMENT_STATUS, task);
		} catch (CSException e) {
			// CSException is wrapped unchecked, so callers see a RuntimeException carrying the
			// original cause.
			throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
		} finally {
			DEPLOYMENT_STATUS_RW_LOCK.readLock().unlock();
		}
        
        // isNotEmpty is false for both null and "", so a task with no saved status yields null.
        if (StringUtils.isNotEmpty(xml)) {
    		status = (DeploymentStatus) XmlParseableUtils.parse(Dom4jUtils.newDocument(xml).getRootElement());
        }
        
        return status;
	}
	
	/**
	 * Save the DeploymentStatus in TeamSite
	 * 
	 * @param task the task to save the status to
	 * @param status the status to save
	 */
	public static void saveDeploymentStatus(CSTask task, DeploymentStatus status) {
		// The element is built outside the lock, and only the variable write is locked; status
		// must be non-null.
		Element statusElement = status.toElement();
		try {
			DEPLOYMENT_STATUS_RW_LOCK.writeLock().lock();
			WorkflowUtils.setLargeVariable(VAR_DEPLOYMENT_STATUS, Dom4jUtils.toString(statusElement, false), task);
		} catch (CSException e) {
			throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
		} finally {
			DEPLOYMENT_STATUS_RW_LOCK.writeLock().unlock();
		}
	}
	
	/**
	 * Process the DeploymentStatus and perform necessary actions: e.g. log errors
	 * 
	 * @param context the current task context.
	 * @param status the DeploymentStatus to process
	 */
	public static void processStatus(TaskContext context, DeploymentStatus status) {
        // Statuses other than ERROR skip straight to saving.
        if (status.getStatus().equals(DeploymentStatus.Status.ERROR)) {
        	List<LiveSiteError> errors = new ArrayList<LiveSiteError>();
        	List<String> errorNodes = new ArrayList<String>();

        	for (DeploymentServiceResponse serviceResponse : status.getResponses()) {
	        	if (serviceResponse.getStatusCode() == ServiceResponse.ERROR) {
	        		String targetEnvironment = serviceResponse.getDeployment().getTargetEnvironment();
	        		WorkflowError error = new WorkflowError(context.getWorkflow().getId(), context.getTask().getId(), "Error while executing deployment: " + serviceResponse.getDeployment().getName() + ", target environment: " + targetEnvironment); 
	        		error.setMessages(serviceResponse.getMessages());
	        		
	        		// Example: two failed responses for environment "prod" add two errors but list
	        		// "prod" only once in the log.
	        		if (!errorNodes.contains(targetEnvironment)) {
	        			errorNodes.add(targetEnvironment);
	        		}
	        		
	        		errors.add(error);
	        	}
	        }
        	
        	int errorCount = errors.size();
            if (errorCount > 0) {
            	if (LOGGER.isErrorEnabled()) {
            		LOGGER.error("deployFiles: found one or more errors while processing target node(s): " + errorNodes.toString());
            	}
            	
            	WorkflowUtils.addErrors(errors, context.getWorkflow());
            }
        }
        
        // Saved for every status, not only errors, so loadDeploymentStatus returns the latest
        // processed status.
        saveDeploymentStatus(context.getTask(), status);
	}
}
