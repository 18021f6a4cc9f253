package com.melvaza.livesite.workflow.web.task;

import com.melvaza.livesite.common.web.ContextRedirectForwardAction;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonListHelper;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.web.task.impl.BaseJsonWebTaskContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Returns results as a JSON body of the form {status,data} instead of redirecting, unless a
 * forward remains.
 */
public class AbstractJsonWebTask extends AbstractDispatchWebTask
{
    //<editor-fold defaultstate="collapsed" desc="Members">
    protected static final JsonConfig WORKFLOW_ERROR_JSON_CONFIG = new JsonConfig();

    static
    {
        // These settings allow jobId, taskId and timestamp of a WorkflowError. Messages are
        // written through a list helper for String elements.
        WORKFLOW_ERROR_JSON_CONFIG.allow("jobId");
        WORKFLOW_ERROR_JSON_CONFIG.allow("taskId");
        WORKFLOW_ERROR_JSON_CONFIG.allow("timestamp");
        WORKFLOW_ERROR_JSON_CONFIG.helper("messages", new JsonListHelper(String.class));
    }

    protected String mViewPath;

    /**
     * The code only goes into the body's status field. writeJsonResponse never sets the HTTP
     * status, so an ERROR still leaves the status as it is.
     */
    protected enum StatusCode
    {
        SUCCESS(HttpServletResponse.SC_OK),
        ERROR(HttpServletResponse.SC_BAD_REQUEST);

        private int mCode = 0;

        StatusCode(int code)
        {
            mCode = code;
        }

        public int getCode()
        {
            return mCode;
        }
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Method: unspecified">
    /**
     * Called if {@link #handleExecution(WebTaskContext, HttpServletRequest, HttpServletResponse) } finds a null or empty {@code methodParameter} parameter in the given {@code request}.
     *
     * @param context
     * @param request
     * @param response
     * @throws java.lang.RuntimeException
     */
    @Override
    public void unspecified(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) throws RuntimeException
    {
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("unspecified: no method parameter found in request.");
        }

        request.setAttribute(TaskForm.class.getName(), context.getForm());
        context.setForward(new ContextRedirectForwardAction(getViewPath()));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Method: execute">
    /**
     * Runs the phases of <code>AbstractWebTask</code> in their serial order.
     * 
     * @param context
     * @param request
     * @param response 
     */
    @Override
    public void execute(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
    {
        ForwardAction fwd = null;
        String json = null;

        try
        {
            // All phases receive this wrapper, so its forward is copied back to the original
            // context below.
            JsonWebTaskContext jsonContext = BaseJsonWebTaskContext.create(context);
            
            // The phases are called here rather than through AbstractWebTask.execute, which logs
            // and swallows exceptions. That would keep failures from reaching the catch below,
            // which writes the error as JSON.
            handlePreExecution(jsonContext, request, response);
            handleExecution(jsonContext, request, response);
            handlePostExecution(jsonContext, request, response);
            
            // task has been executed. transfer forward to the original context.
            
            fwd = jsonContext.getForward();

            context.setForward(fwd);
            
            json = jsonContext.getJsonResponse();
            
            // handlePostExecution is not overridden here, so a callback that moves the job to a
            // next task leaves a forward. The caller then redirects and no JSON is written.
            if(fwd != null || StringUtils.isEmpty(json))
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("execute: task execution complete. forward: " + (fwd == null ? "null" : fwd.toString()));
                }
            }
            else
            {
                writeJsonResponse(StatusCode.SUCCESS, json, response);
                
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("execute: task execution complete. wrote json data to response.");
                }
            }
        }
        catch(Exception e)
        {
            mLogger.error("Error during task execution: " + e.getMessage(), e);

            // write the error as json data to the response
            
            WorkflowError error = new WorkflowError(context.getWorkflow().getId(), context.getTask().getId(),
                                 "Error during task execution: " + e.getMessage(), e);
            // The error is recorded on the workflow as well as sent in the response.
            WorkflowUtils.addError(error, context.getWorkflow());
            json = JsonUtils.toJson(error, WORKFLOW_ERROR_JSON_CONFIG);
            
            // The body carries status 400, for example {"status":400,"data":{…}}.
            writeJsonResponse(StatusCode.ERROR, json, response);
            
            context.setForward(null);   // null the forward-- we're using our own forwarding mechanism here
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Action method: cancelJob">
    /**
     * Invokes the cancellation callback. This method performs no validation.
     *
     * @param context
     * @param request
     * @param response 
     */
    public void cancelJob(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
    {
        // invoke cancel callback
        context.setCallback(WorkflowUtils.getCancelJobCallback(context.getTask(), null));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Action methoid: completeTask">
    /**
     * Invokes the success or failure callback, based on the given request data,
     * unless a callback is already set in the context.
     * If the {@link #PARAM_ERROR} parameter is set to {@code true}, this method
     * invokes the failure callback. Otherwise, it invokes the success callback.
     * 
     * @param context
     * @param request
     * @param response 
     */
    public void completeTask(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
    {
        Callback callback = context.getCallback();
        // Only "true", in any case, selects failure. A missing parameter or any other value means
        // success.
        boolean error = "true".equalsIgnoreCase(request.getParameter(PARAM_ERROR));
        
        // A callback already set earlier in this request is kept, whatever the error parameter
        // says.
        if (callback == null)
        {
            callback = error
                     ? WorkflowUtils.getFailureCallback(context.getTask(), null, null)
                     : WorkflowUtils.getSuccessCallback(context.getTask(), null);
            
            context.setCallback(callback);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Method: writeJsonResponse">
    protected void writeJsonResponse(StatusCode code, String json, HttpServletResponse response)
    {
        // The content type and charset are set before getWriter is called. A charset set
        // afterwards would not apply to the writer.
        response.setContentType("application/json; charset=UTF-8");
        
        try
        {
            // wrap it up
            response.getWriter().print("{\"status\":" + code.getCode() + ",\"data\":" + json + "}");
        }
        catch(IOException ioe)
        {
            throw new RuntimeException("Caught IOException while writing response: " + ioe.getMessage(), ioe);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Property: viewPath">
    public String getViewPath() 
    {
        return mViewPath;
    }

    public void setViewPath(String contextRelativePath) 
    {
        mViewPath = contextRelativePath;
    }
    //</editor-fold>
}
