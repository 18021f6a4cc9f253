package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.model.Callback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This base implementation of the CSURLExternalTask is used as the superclass
 * for implementing server-side Web tasks without any UI.  It takes care of progressing
 * the workflow automatically via the callback obtained from the subclass or via a 
 * default callback generated here.
 * 
 * The subclass implements the handleExecutionInternal method to handle the particular
 * task processing behavior.
 */
public abstract class AbstractHeadlessWebTask extends AbstractUrlExternalTask {
    
	/**
	 * Handle the task execution
	 */
	@Override
	protected void handleExecution(TaskContext taskContext) throws CSException {
		// The subclass sets its callback, error state and response document on this wrapper, and
		// completeTask reads them back from it.
		HeadlessUrlTaskContext context = new HeadlessUrlTaskContext(taskContext);
		
        if (log.isDebugEnabled()) {
        	log.debug("handleExecutionInternal begins...");
        }
        
		// let the subclass handle the execution
		handleExecutionInternal(context);
		
		if (log.isDebugEnabled()) {
        	log.debug("handleExecutionInternal ends...");
        }
		
		// completeTask runs only if handleExecutionInternal returns normally. A RuntimeException
		// skips it and reaches the failure path in AbstractUrlExternalTask.execute.
		if (log.isDebugEnabled()) {
			log.debug("completeTask begins...");
		}
		
		// let the task be completed
		completeTask(context);
		
		if (log.isDebugEnabled()) {
			log.debug("completeTask ends...");
		}
	}
	
	/**
	 * Handle the execution of the task.  The task is responsible for setting the
	 * callback on the context object for determining the next stage of the workflow
	 * 
	 * @param context 
	 * @throws CSException
	 */
	protected abstract void handleExecutionInternal(HeadlessUrlTaskContext context) throws CSException;
	
	/**
	 * Complete the task.  If no callback has been set by the subclass on the context object, a default
	 * success or failure callback is set.  The callback is added to a response document that has a common
	 * structure for subsequent tasks to process.
	 * 
	 * @param context
	 * @throws CSException
	 */
	protected void completeTask(HeadlessUrlTaskContext context) throws CSException {
		// The callback is settled before the document because it is appended to the document's
		// root.
		Callback callback = context.getCallback();

		// indicate if the task is in error
		boolean error = context.isError();
		
		// get the success/failure callback
		if (callback == null) {
			// With no callback from the subclass, the context's error flag chooses between the
			// default failure and success callbacks.
			callback = error ? 
					WorkflowUtils.getFailureCallback(context.getTask(), null, null) : 
					WorkflowUtils.getSuccessCallback(context.getTask(), null);
			context.setCallback(callback);
		}
		
		// if no response document was set, create one using the default response structure
		Document doc = context.getResponseDocument();
		// A document supplied by the subclass is used as is, with the callback appended under its
		// root whatever that root is named.
		if (null == doc) {
			doc = createBaseResponseDocument(context);
			context.setResponseDocument(doc);
		}
		
		// add the callback to the response document
		doc.getRootElement().add(callback.toElement());

		// The success message is added only without an error and only when the SuccessMessage
		// variable is non-blank. Each call appends a new Messages element.
		try {
			// add the success message to the response document (assuming that
			// an error doesn't exist)
			if (!error) {
				String successMessage = context.getTask().getVariable("SuccessMessage");
				if (null != successMessage && !"".equals(successMessage.trim())) {
					doc.getRootElement().addElement("Messages").addElement("Message").setText(successMessage);
				}
			}
		} 
		catch (CSException e) {
			// Rethrown unchecked, so the failure path in AbstractUrlExternalTask.execute handles
			// it.
			throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Create the base response document without job and task content.  The task must construct
	 * its own content using the returned document.  In place of job and task elements, simple id's
	 * are used:
	 * 
	 * Job:
	 * 		Id: <id>
	 * Task:
	 * 		Id: <id>
	 * 		AreaVpath: <areaVPath>
	 * 
	 * @param context the TaskContext
	 * @return a Document with the root element WebTaskResponse
	 */
	public final Document createBaseResponseDocument(HeadlessUrlTaskContext context) {
		// Writes only ids and the area vpath, not the full job and task XML.
		return createBaseResponseDocument(context, false);
	}
	
	/**
	 * Create the base response document, perhaps with job and task content.  
	 * 
	 * @param context the externalTaskContext
	 * @param emitWorkflowObjects indicates if the job/task XML content can be used in the
	 * response document.  The task must construct its own content using the returned document.
	 * @return the new document with the WebTaskResponse root element
	 */
	public final Document createBaseResponseDocument(HeadlessUrlTaskContext context, boolean emitWorkflowObjects) {
		// create a new document
		Document doc = Dom4jUtils.newDocument("<WebTaskResponse/>");
		Element root = doc.getRootElement();
		// True embeds the full job and task XML. False writes just the ids plus the task's area
		// vpath, without the server part.
		if (emitWorkflowObjects) {
			// emit the job and task elements
			root.add(CSXmlUtils.toElement(context.getWorkflow()));
			root.add(CSXmlUtils.toElement(context.getTask()));
		}
		else {
			Element job = root.addElement("Job");
			job.addAttribute("Id", Integer.toString(context.getWorkflow().getId()));
			Element task = root.addElement("Task");
			task.addAttribute("Id", Integer.toString(context.getTask().getId()));
			try {
				task.addElement("AreaVpath").setText(context.getTask().getArea().getVPath().getPathNoServer().toString());
			}
			catch (CSException e) {
				// Rethrown unchecked, so the failure path in AbstractUrlExternalTask.execute
				// handles it.
				throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
			}
		}
		return doc;
	}
	
	/**
	 * Our commons logging object
	 */
	private final Log log = LogFactory.getLog(getClass());
}
