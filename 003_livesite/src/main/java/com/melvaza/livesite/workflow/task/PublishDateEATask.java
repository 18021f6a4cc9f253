package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.util.Calendar;

/**
 * This tasks sets the TeamSite extended attribute 
 * TeamSite/LiveSite/PublishDate (a long value in milliseconds) 
 * on the files attached to the task.
 */
public class PublishDateEATask extends AbstractUrlExternalTask {

    /**
     * Extended attribute name to be set on the published files
     */
    private static final String PUBLISH_DATE_EA = "TeamSite/LiveSite/PublishDate";

    @Override
    /**
     * Handles task execution
     * @param context the task context
     * @throws CSException declared by the task contract; failures are reported through the callback
     * 
     */
    protected void handleExecution(TaskContext context) throws CSException {

        // Any exception fails the whole task, but files handled before it keep their new
        // attribute.
        try {
            CSAreaRelativePath[] files = context.getTask().getFiles();

            if (null != files && files.length > 0) {
                // Each file gets its own timestamp at the moment it is set, so values can differ
                // slightly across files.
                for (CSAreaRelativePath path : files) {
                    CSFile file = context.getClient().getFile(
                            context.getTask().getArea().getVPath().concat(path.toString()));

                    // Holes and directories are logged and skipped; other CSFile types are skipped
                    // without logging.
                    if (file instanceof CSSimpleFile) {
                        setPublishDateEA((CSSimpleFile) file);
                    } else if(file instanceof CSHole) {
                        mLogger.info("PublishDateEATask: The file with path " + path +
                                " is a hole. Ignoring it and moving on");
                    } else if(file instanceof CSDir) {
                        mLogger.info("PublishDateEATask: The file with path " + path +
                                " is a CSDir. Ignoring it and moving on");
                    }
                }
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("PublishDateEATask: Successfully set the Publish Date EAs. " +
                    "Transitioning to the next task");
            }

            // The callback is only stored on the context, with a null message.
            context.setCallback(WorkflowUtils.getSuccessCallback(context.getTask(), null));

        } catch (Exception e) {
            context.setCallback(WorkflowUtils.getFailureCallback(context.getTask(), null, null));
            // The error is logged rather than rethrown, so the method returns normally after a
            // failure.
            mLogger.error("PublishDateEATask: Error setting the publish date extended attribute " +
                    "on the attached files", e);
        }

    }

    /**
     * Sets the Extended Attribute on the file
     * @param simpleFile the file to set the EA on
     * @throws CSException thrown by TS SDK
     * 
     */
    private void setPublishDateEA(CSSimpleFile simpleFile) throws CSException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting Publish Date EA on file :" + simpleFile.getVPath());
        }
        if (null != simpleFile) {
            // The value is the current time in epoch milliseconds as a decimal string.
            CSExtendedAttribute[] attrs = new CSExtendedAttribute[1];
            // Set publish date to current date
            attrs[0] = new CSExtendedAttribute(PUBLISH_DATE_EA, Long.toString(Calendar.getInstance()
                    .getTime().getTime()));
            simpleFile.setExtendedAttributes(attrs);
        } else {
            mLogger.info("PublishDateEATask: SimpleFile passed was null. Ignoring it and moving on");
        }
    }

}
