/*
 * Runs a method-dispatched web task and answers with an XML document instead of a page. execute
 * wraps the context in an Ajax context and runs the three phases itself. Pre-execution seeds a
 * WebTaskResponse document with job and task ids. Action methods such as completeTask append to
 * that document. Post-execution runs any callback through the parent, then moves the resulting
 * forward into the document as an element and clears it. Afterwards a remaining forward is handed
 * back to the caller. Otherwise the document is written. Any exception becomes a workflow error
 * element written as XML.
 */
package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.common.web.ContextRedirectForwardAction;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.web.task.impl.BaseAjaxWebTaskContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class AbstractAjaxWebTask extends AbstractDispatchWebTask {
    private String mViewPath;

    /**
     * Element names used by completeTask to nest the success message as Messages/Message under the
     * root.
     */
    public static final String ELEMENT_MESSAGES = "Messages";
    public static final String ELEMENT_MESSAGE = "Message";

    /**
     * Task variable whose non-blank value is sent back as the success message.
     */
    public static final String VAR_SUCCESS_MESSAGE = "SuccessMessage";

    @Override
    public void execute(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        ForwardAction fwd = null;
        Document doc = null;

        try {
            // The phases work on this wrapper, so its forward must be copied back to the original
            // context below, because the caller reads the original.
            AjaxWebTaskContext ajaxContext = BaseAjaxWebTaskContext.create(context);

            // The phases are called directly because AbstractWebTask.execute catches and logs
            // exceptions itself, which would keep them from reaching the catch below that writes
            // the error document.
            handlePreExecution(ajaxContext, request, response);
            handleExecution(ajaxContext, request, response);
            handlePostExecution(ajaxContext, request, response);

            // task has been executed. transfer forward to the original context.

            fwd = ajaxContext.getForward();

            context.setForward(fwd);
            
            doc = ajaxContext.getResponseDocument();
            
            // A forward left here comes from a path with no callback, such as unspecified's
            // redirect to the view. In that case nothing is written and the caller acts on the
            // forward. A document is normally present, because pre-execution always creates one.
            if(fwd != null || doc == null) {
                if(mLogger.isDebugEnabled()) {
                    mLogger.debug("execute: task execution complete. forward: "
                        + (fwd == null ? "null" : fwd.toString()));
                }
            }
            else {
                AjaxUtils.writeResponseDocument(doc, response);

                if(mLogger.isDebugEnabled()) {
                    mLogger.debug("execute: task execution complete. wrote XML response document.");
                }
            }
        }
        catch(Exception e) {
            mLogger.error("Error during task execution: " + e.getMessage(), e);
            WorkflowError error = new WorkflowError(context.getWorkflow().getId(), context.getTask().getId(),
                "Error during task execution: " + e.getMessage(), e);

            // write the error into an xml response document
            doc = createBaseResponseDocument(context);
            // The error element follows the Job and Task elements of the base document.
            doc.getRootElement().add(error.toElement());

            WorkflowUtils.addError(error, context.getWorkflow());
            AjaxUtils.writeResponseDocument(doc, response);

            // Cleared so the caller does not redirect after the error body has been written.
            context.setForward(null);
        }
    }

    /**
     * @see AbstractWebTask#handlePreExecution(WebTaskContext, HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void handlePreExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        AjaxWebTaskContext ajaxContext = (AjaxWebTaskContext) context;
        // Replaces any existing document so action methods start from a fresh one carrying only
        // the job and task ids.
        ajaxContext.setResponseDocument(createBaseResponseDocument(ajaxContext));
    }

    /**
     * @see AbstractWebTask#handlePostExecution(WebTaskContext, HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void handlePostExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        // unlike the parent, don't leave a ContextRedirect in the context.
        // we want to generate an xml document that includes
        // a markup element for the forward.
        AjaxWebTaskContext ajaxContext = (AjaxWebTaskContext) context;
        
        // Without a callback the parent has nothing to handle, so any forward already in the
        // context, such as unspecified's, is left in place.
        if(context.getCallback() != null) {
            // handle callback and set forward into context
            super.handlePostExecution(context, request, response);

            // The parent sets a forward only when the callback moves the job to a next task.
            // Otherwise this is whatever was already in the context.
            ForwardAction fwd = context.getForward();
            Document doc = ajaxContext.getResponseDocument();
            
            // ensure that response doc exists
            if(doc == null) {
                // Recreates the document in case an action method set it to null.
                doc = createBaseResponseDocument(context);
                ajaxContext.setResponseDocument(doc);
            }
            
            // get forward and add to xml doc, then null out forward
            
            if(fwd != null) {
                doc.getRootElement().add(fwd.toElement());
                // Clearing the forward makes execute write the document, which now carries the
                // redirect target, instead of skipping the write.
                context.setForward(null);
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Action method: cancelJob">
    public void cancelJob(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        // Only records the cancel callback; post-execution then runs it.
        context.setCallback(WorkflowUtils.getCancelJobCallback(context.getTask(), null));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Action method: completeTask">
    public void completeTask(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        AjaxWebTaskContext ajaxContext = (AjaxWebTaskContext) context;
        Callback callback = context.getCallback();
        // Only the text "true", in any case, selects failure. A missing or different value selects
        // success.
        boolean error = "true".equalsIgnoreCase(request.getParameter("error"));

        // A callback already set earlier is kept as it is.
        if(callback == null) {
            callback = error
                ? WorkflowUtils.getFailureCallback(context.getTask(), null, null)
                : WorkflowUtils.getSuccessCallback(context.getTask(), null);
            ajaxContext.setCallback(callback);
        }

        Document doc = ajaxContext.getResponseDocument();

        if(doc == null) {
            doc = createBaseResponseDocument(context);
            ajaxContext.setResponseDocument(doc);
        }

        // The callback element is appended whether the callback was just created or already
        // existed.
        doc.getRootElement().add(callback.toElement());
        
        try {
            // The message depends only on the request parameter, not on which callback is in
            // effect.
            if (!error) {
                String successMessage = context.getTask().getVariable(VAR_SUCCESS_MESSAGE);
                
                // Blank values are skipped. For example, "  " trims to "" and adds nothing.
                if (null != successMessage && !"".equals(successMessage.trim())) {
                    // Each call adds its own Messages element.
                    doc.getRootElement().addElement(ELEMENT_MESSAGES).addElement(ELEMENT_MESSAGE).setText(successMessage);
                }
            }
        } catch (CSException e) {
            // Unchecked, so execute's catch turns it into the error document.
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
    }
    //</editor-fold>

    /**
     * Places the task form into the request and forwards to the configured view path.
     *
     * @see com.melvaza.livesite.workflow.web.task.AbstractDispatchWebTask#unspecified(com.melvaza.livesite.workflow.web.task.WebTaskContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void unspecified(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        if(mLogger.isDebugEnabled()) {
            mLogger.debug("unspecified: no method parameter found in request.");
        }

        // Pre-execution here builds only the document, so the form is placed into the request at
        // this point for the view.
        request.setAttribute(TaskForm.class.getName(), context.getForm());

        // With no callback, this forward survives post-execution, so execute leaves it to the
        // caller instead of writing XML.
        context.setForward(new ContextRedirectForwardAction(getViewPath()));
    }

    //<editor-fold defaultstate="collapsed" desc="Method: createBaseResponseDocument">
    /**
     * Calls {@link #createBaseResponseDocument(com.melvaza.livesite.workflow.web.task.WebTaskContext, boolean) } method, specifying workflow objects should not be output.
     *
     * @param context task context
     * @return document
     */
    public final Document createBaseResponseDocument(WebTaskContext context) {
        // Every call inside this class uses this ids-only form.
        return createBaseResponseDocument(context, false);
    }
    
    public final Document createBaseResponseDocument(WebTaskContext context, boolean emitWorkflowObjects) {
        // Root element of every response this class writes.
        Document doc = Dom4jUtils.newDocument("<WebTaskResponse/>");
        Element root = doc.getRootElement();

        // True puts full descriptions of the workflow and task under the root. False adds only Job
        // and Task ids plus the task's area vpath.
        if(emitWorkflowObjects) {
            // add workflow object descriptions to the doc
            root.add(CSXmlUtils.toElement(context.getWorkflow()));
            root.add(CSXmlUtils.toElement(context.getTask()));
        }
        else {
            // add workflow object ids to the doc
            Element job = root.addElement("Job");
            job.addAttribute("Id", Integer.toString(context.getWorkflow().getId()));

            Element task = root.addElement("Task");
            task.addAttribute("Id", Integer.toString(context.getTask().getId()));

            try {
                // The vpath is written without its server part. A CSException here is rethrown
                // unchecked.
                task.addElement("AreaVpath")
                        .setText(context.getTask().getArea().getVPath().getPathNoServer().toString());
            }
            catch(CSException e) {
                throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
            }
        }

        return doc;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Property: viewPath">
    public String getViewPath() {
        return mViewPath;
    }

    /**
     * Target of unspecified's redirect. It stays null until set.
     */
    public void setViewPath(String contextRelativePath) {
        mViewPath = contextRelativePath;
    }
    //</editor-fold>
}
