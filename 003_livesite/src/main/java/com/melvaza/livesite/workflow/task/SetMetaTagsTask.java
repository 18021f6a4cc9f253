package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.metadata.MetaTag;
import com.melvaza.livesite.metadata.MetadataService;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * SetMetaTagsTask is responsible for setting file meta tags on ALL 
 * files attached to the current task.
 */
public class SetMetaTagsTask extends AbstractHeadlessWebTask {
    
    /**
     * Attribute name for the required tags only flag.
     */
    public static final String REQUIRED_TAGS_ONLY_ATTR = "SetMetaTagsWebTask.requiredTagsOnly";
    
    /**
     * Holds the name of the task variable that carries the flag, not the flag itself.
     */
    private String mRequiredTagsOnlyVariable;
    
    private MetadataService mMetadataService;
    
    /**
     * Sets the meta tags on the files attached to the current task.
     * @throws CSException if an error occurs while communicating with the TeamSite server.
     */
    protected void handleExecutionInternal(HeadlessUrlTaskContext context) throws CSException {
        setTags(context);
    }

    /**
     * Sets tag values on all files attached to the current task.
     * Only required tags are set unless the configured required tags 
     * only variable is set to a value other than "true".
     * @param context the task context.
     */
    public void setTags(TaskContext context) {
        CSTask task = context.getTask();
        try {
            String tmp = task.getVariable(mRequiredTagsOnlyVariable);
            // A missing or blank value, or "true" in any letter case, means required tags only.
            // Any other value sets all tags.
            boolean requiredOnly = tmp == null || "".equals(tmp.trim()) || "true".equalsIgnoreCase(tmp);
            Map<String, CSFile> files = WorkflowUtils.getTaskFileMap(task, context.getClient());
            //primary key - required (need to populate the payload).
            MetadataService svc = getMetadataService();
            // The id tag is always retagged first, whatever the flag, before the other tags are
            // set.
            MetaTag primaryKeyTag = svc.getTagByName("TeamSite/LiveSite/Id");
            Collection<MetaTag> pkTags = new ArrayList<MetaTag>(1);
            pkTags.add(primaryKeyTag);
            svc.retagFiles(files.values(), pkTags);
            //other tags
            svc.tagFiles(files.values(), requiredOnly);
        } catch (CSException cse) {
            // CSException leaves as an unchecked RuntimeException, not through the declared
            // CSException.
            throw new RuntimeException(
                    "Error while communicating with TeamSite: " + 
                    cse.getMessage(), cse);
        }
    }
    
    /**
     * Returns whether only required tags should be set for the given task.<br>
     * NOTE: Defaults to true if the required tags only variable is not set.
     * @param task the task for which to get the required tags only value for.
     * @return true unless the required tags only variable is set to a value other than "true".
     */
    public boolean isRequiredTagsOnly(CSTask task) {
        String tmp = WorkflowUtils.findVariable(task, mRequiredTagsOnlyVariable);
        return tmp == null || "".equals(tmp.trim()) || "true".equalsIgnoreCase(tmp);
    }

    /**
     * Returns the required tags only variable name used by this task.
     * @return the required tags only variable name used by this task.
     */
    public String getRequiredTagsOnlyVariable() {
        return mRequiredTagsOnlyVariable;
    }

    /**
     * Sets the required tags only variable name used by this task.
     * @param name the required tags only variable name used by this task.
     */
    public void setRequiredTagsOnlyVariable(String name) {
        mRequiredTagsOnlyVariable = name;
    }

    /**
     * Returns the metadata service used for tagging.
     * @return the metadata service used for tagging.
     */
    public MetadataService getMetadataService() {
        return mMetadataService;
    }

    /**
     * Sets the metadata service used for tagging.
     * @param service the metadata service used for tagging.
     */
    public void setMetadataService(MetadataService service) {
        mMetadataService = service;
    }

}
