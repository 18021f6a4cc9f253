package com.melvaza.livesite.workflow;

import com.melvaza.livesite.common.error.BaseLiveSiteError;

import org.dom4j.Element;

/**
 * This class is a helper class that you can use to store error information
 * about a job and a task, along with an error message.
 *
 * Synopsis:
 * <pre>
 *    &lt;Error Type="workflow"&gt;
 *       &lt;Job Id="job id"/&gt;
 *       &lt;Task Id="task id"/&gt;
 *    &lt;/Error&gt;
 * </pre>
 *
 */
public class WorkflowError extends BaseLiveSiteError {

    public static final String ELEMENT_JOB = "Job";
    public static final String ELEMENT_TASK = "Task";
    public static final String ATTR_ID = "Id";
    public static final String ATTR_TYPE = "Type";
    public static final String WORKFLOW_TYPE = "workflow";

    /**
     * Both ids stay 0 when the no-arg constructor is used and parse finds no Job or Task Id.
     */
    private long mTaskId;
    private long mJobId;

    /**
     * Constructor
     */
    public WorkflowError() {
    }

    /**
     * Constructor
     * @param jobId the workflow identifier
     * @param taskId the task identifier of the allied workflow
     * @param message the user message
     */
    public WorkflowError(long jobId, long taskId, String message) {
        super(message);
        mJobId = jobId;
        mTaskId = taskId;
    }
    
    /**
     * Constructor
     * @param jobId the workflow identifier
     * @param taskId the task identifier of the allied workflow
     * @param message the user message
     * @param throwable the cause of the error
     */
    public WorkflowError(long jobId, long taskId, String message, Throwable throwable) {
        super(message, throwable);
        mJobId = jobId;
        mTaskId = taskId;
    }

    public long getTaskId() {
        return mTaskId;
    }

    public void setTaskId(long taskId) {
        mTaskId = taskId;
    }

    public long getJobId() {
        return mJobId;
    }

    public void setJobId(long jobId) {
        mJobId = jobId;
    }

    @Override
    public Element toElement() {
        return super.toElement();
    }

    @Override
    public Element toElement(String elementName) {
        Element error = super.toElement(elementName);
        // The Type attribute and the Job and Task children written here are what parse reads back,
        // via the Job/@Id and Task/@Id paths.
        error.addAttribute(ATTR_TYPE, WORKFLOW_TYPE);
        // save the job and task elements
        error.addElement(ELEMENT_JOB).addAttribute(ATTR_ID, Long.toString(mJobId));
        error.addElement(ELEMENT_TASK).addAttribute(ATTR_ID, Long.toString(mTaskId));
        return error;
    }

    @Override
    public void parse(Element base) {
        super.parse(base);
        // valueOf yields an empty string when the node is missing
        String jobId = base.valueOf("Job/@Id");
        // An empty value leaves the current id unchanged, so a missing Job element keeps the
        // earlier id. A non-numeric Id makes Long.parseLong throw NumberFormatException.
        if (jobId != null && jobId.length() > 0) {
            mJobId = Long.parseLong(jobId);
        }
        String taskId = base.valueOf("Task/@Id");
        if (taskId != null && taskId.length() > 0) {
            mTaskId = Long.parseLong(taskId);
        }
    }
}
