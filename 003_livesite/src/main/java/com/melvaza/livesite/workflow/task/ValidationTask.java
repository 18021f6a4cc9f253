package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.ui.teamsite.util.FormsPubUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Test the files attached to the task to see if they contain colliding components. If they are private to workarea then
 * they should not be in issue cycle.
 * Use FBU util method - FormsPubUtils.isValidForm to see if the file contains valid DCR content or not.
 * 
 *
 */
public class ValidationTask extends AbstractHeadlessWebTask {

    /**
     * @see com.melvaza.livesite.workflow.task.AbstractHeadlessWebTask#handleExecutionInternal(com.melvaza.livesite.workflow.task.HeadlessUrlTaskContext)
     */
    @Override
    protected void handleExecutionInternal(HeadlessUrlTaskContext context)
            throws CSException {
        validateFiles(context);
    }

    /**
     * This method tests each of the files attached to the task
     * One by one they are tested to see if they are private to the workarea, if they are locked by another user,
     * if they contain overlapping components, or if the DCR file is incomplete.
     * If any of the above are true then it is removed from the list of files attached to the task. The result for each
     * tested file is added to the response document as well.
     */
    public void validateFiles(final HeadlessUrlTaskContext context) {
        CSTask task = context.getTask();
        Map<String, CSFile> taskFileMap = WorkflowUtils.getTaskFileMap(task, context.getClient());
        List<CSAreaRelativePath> filesToDetach = new ArrayList<>();

        // One response document collects a result element for every validated file under Files.
        Document doc = createBaseResponseDocument(context);

        try {
            Element filesElement = doc.getRootElement().addElement("Files");

            for (CSFile file : taskFileMap.values()) {
                // only simple files are validated
                if (file.getKind() == 1) {
                    boolean valid = true;
                    Element fileElement = CSXmlUtils.toElement(file);
                    filesElement.add(fileElement);

                    // test if file is private to workarea or not...
                    boolean isPrivate = file.isPrivateToWorkarea();
                    fileElement.addAttribute("Private", Boolean.toString(isPrivate));
                    if (isPrivate) {
                        valid = false;
                    }

                    // test to see if the file is locked by another user
                    if (file.isLocked() &&
                            !file.getLockOwner().getFullName().equalsIgnoreCase(context.getWorkflow().getCreator().getFullName())) {
                        valid = false;
                        fileElement.addAttribute("LockedOtherUser", Boolean.toString(true));
                    }

                    // check for page collisions
                    if ("page".equals(fileElement.valueOf("@Type")) &&
                            !"true".equalsIgnoreCase(NodeHelper.getStringEA((CSSimpleFile) file, "TeamSite/LiveSite/IsEstudio"))) {
                        boolean hasCollisions = "true".equalsIgnoreCase(NodeHelper.getStringEA((CSSimpleFile) file, "TeamSite/LiveSite/PageCollisions"));
                        if (hasCollisions) {
                            valid = false;
                            if (mLogger.isWarnEnabled()) {
                                mLogger.warn("validateFiles: page contains overlapping components: " +
                                        file.getVPath().getPathNoServer().toString());
                            }
                        }
                        fileElement.addAttribute("Collisions", Boolean.toString(hasCollisions));
                    }
                    // test if dcr is fully populated or not
                    else if ("dcr".equals(fileElement.valueOf("@Type")) &&
                            !FormsPubUtils.isValidForm(file)) {
                        valid = false;
                        if (mLogger.isWarnEnabled()) {
                            mLogger.warn("validateFiles: dcr is incomplete: " +
                                    file.getVPath().getPathNoServer().toString());
                        }
                    }

                    // if file is invalid, add it to files to be detached
                    fileElement.addAttribute("Valid", Boolean.toString(valid));
                    // A file may fail several checks but is added to the detach list only once.
                    if (!valid) {
                        filesToDetach.add(file.getVPath().getAreaRelativePath());
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("Added to filesToDetach: " + filesToDetach.get(filesToDetach.size() - 1));
                        }
                    }
                }
            }
            // if there are files to detach, then remove them from the task
            detachFiles(context, filesToDetach);
        } catch (CSException e) {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
    }

    /**
     * Detaches files from the task and removes it from the deployable.files workflow variable to prevent it from
     * being deployed.
     */
    public void detachFiles(final TaskContext context, List<CSAreaRelativePath> filesToDetach) {
        CSTask task = context.getTask();
        // A null or empty list leaves both the task and deployable.files untouched.
        if (null != filesToDetach && filesToDetach.size() > 0) {
            int count = filesToDetach.size();
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("detachFiles: detaching " + count + " files from the task.");
            }

            try {
                // remove the file from the deployable.files workflow variable
                Map<String, List> wfFileMap = new HashMap<>();
                // The map is read before detaching. Its keys are deployment targets, each mapped
                // to a list of file paths.
                String jsonWF = WorkflowUtils.getLargeVariable("deployable.files", task.getWorkflow());
                JsonUtils.fromJson(jsonWF, wfFileMap);

                // detach files from the task
                CSPathStatus[] statusArray = task.detachFiles(filesToDetach.toArray(new CSAreaRelativePath[0]));
                for (CSPathStatus status : statusArray) {
                    String relativePath = status.getAreaRelativePath().toString();
                    // A failed detach is only logged; that file stays in deployable.files.
                    if (status.getPrimaryStatusCode() != 0) {
                        if (mLogger.isErrorEnabled()) {
                            mLogger.error("detachFiles: error while detaching file: "
                                    + relativePath
                                    + ", message: "
                                    + status.getStatusMessage());
                        }
                    }
                    else {
                        // remove the file from the deployable files
                        Iterator<String> iter = wfFileMap.keySet().iterator();
                        while (iter.hasNext()) {
                            String deploymentTarget = iter.next();
                            List<String> deploymentTargetFiles = wfFileMap.get(deploymentTarget);
                            List<String> newDeploymentTargetFiles = new ArrayList<>();
                            // Every entry equal to the detached path, ignoring case, is dropped,
                            // duplicates included.
                            for (String fileToExclude : deploymentTargetFiles) {
                                if (!relativePath.toString().equalsIgnoreCase(fileToExclude)) {
                                    newDeploymentTargetFiles.add(fileToExclude);
                                }
                            }
                            // Replacing the value for an existing key changes no keys, so the
                            // keySet iteration can continue.
                            wfFileMap.put(deploymentTarget, newDeploymentTargetFiles);
                        }
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("detachFiles: successfully detached file: " + relativePath);
                        }
                    }
                }
                String jsonWFModel = JsonUtils.toJson(wfFileMap);
                // The map is written back even when every detach failed, which leaves its contents
                // unchanged.
                WorkflowUtils.setLargeVariable("deployable.files", jsonWFModel, task.getWorkflow());
            } catch (CSException e) {
                throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
            }
        }
    }
}
