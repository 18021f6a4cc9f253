/*
 * Builds an XML response that lists every error recorded on the job's workflow. For each workflow
 * error, the task reference in the error's XML is replaced by the full task XML fetched through
 * the client.
 */
package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.common.error.LiveSiteError;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Returns the errors recorded on the job as XML.
 */
public class ResolveErrorWebTask extends AbstractAjaxWebTask {
		
	protected static final String ELEMENT_ERRORS = "Errors";
		
	public void getJobErrors(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
	    // A new base document replaces the context's response document, and all errors go into one
	    // Errors element. That element stays empty when getErrors returns null or an empty list.
	    Document doc = createBaseResponseDocument(context, true);
	    ((AjaxWebTaskContext) context).setResponseDocument(doc);
	    Element errorsElement = doc.getRootElement().addElement(ELEMENT_ERRORS);
	    
	    List<LiveSiteError> errors = WorkflowUtils.getErrors(context.getWorkflow());
	    if (errors != null) {
	        for (LiveSiteError error : errors) {
	            errorsElement.add(error.toElement());
	            
	            if (error instanceof WorkflowError) {
	                WorkflowError wfError = (WorkflowError)error;
	            	// The error's XML was just appended, so it is taken as the last content node
	            	// of Errors; this requires toElement to have added exactly one element there.
	            	try {
                        // replace the error's Task element with the full task XML
                        Element errorElement = (Element)errorsElement.content().get(errorsElement.content().size()-1);
                        // The Task child is found before the full task is added, so the removal
                        // below takes away only the original element.
                        Element taskElement = (Element)errorElement.selectSingleNode("Task");
                        
                        // The stored task id is narrowed to int for the client lookup.
                        CSTask task = context.getClient().getTask((int)wfError.getTaskId());
                        errorElement.add(CSXmlUtils.toElement(task));
                        // If the lookup fails, the add and remove are both skipped, so the error
                        // keeps its original Task element and the failure is only logged.
                        errorElement.remove(taskElement);
                    } catch (CSException e) {
                        if (mLogger.isErrorEnabled()) {
                            mLogger.error("getJobErrors: unable to retrieve task by id: " + wfError.getTaskId() + ", task xml will not be included in response document.");
                        }
                    }
	            }
	        }
	    }
	}

}
