/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.impl.Repository;

/**
 * A task of a job, kept in the job's file as task.&lt;id&gt;.*: name, kind (see KINDS), description, owner, area (the
 * workarea vpath), files (area-relative paths), active (true/false), activationDate (millis), command, immediate,
 * acquireLocks, needsAttention, transitions (names), successors.&lt;transition&gt; (task ids), variable.&lt;name&gt;,
 * and filecomment.&lt;n&gt; = path|user|millis|text.
 */
public class CSTask {

    private static final Log LOG = LogFactory.getLog(CSTask.class);

    /** The kinds by number: 1 usertask, 2 grouptask, 3 externaltask, 4 cgitask, ... */
    static final List<String> KINDS = Arrays.asList("dummytask", "usertask", "grouptask", "externaltask", "cgitask",
            "submittask", "updatetask", "endtask");

    final CSWorkflow mWorkflow;
    private final int mId;

    CSTask(CSWorkflow workflow, int id) {
        mWorkflow = workflow;
        mId = id;
    }

    static CSTask create(CSWorkflow workflow, int id) {
        String kind = workflow.get("task." + id + ".kind");
        if ("externaltask".equals(kind)) {
            return new CSExternalTask(workflow, id);
        } else if ("cgitask".equals(kind)) {
            return new CSCGITask(workflow, id);
        } else if ("usertask".equals(kind) || "grouptask".equals(kind)) {
            return new CSTransitionableTask(workflow, id);
        }
        return new CSTask(workflow, id);
    }

    String get(String key) {
        return mWorkflow.get("task." + mId + "." + key);
    }

    void set(String key, String value) {
        mWorkflow.set("task." + mId + "." + key, value);
    }

    public int getId() {
        return mId;
    }

    public int getWorkflowId() {
        return mWorkflow.getId();
    }

    public CSWorkflow getWorkflow() throws CSException {
        return mWorkflow;
    }

    public String getName() throws CSException {
        return get("name");
    }

    public String getDescription() throws CSException {
        String description = get("description");
        return (description == null) ? "" : description;
    }

    public int getKind() throws CSException {
        return KINDS.indexOf(getKindName());
    }

    public String getKindName() throws CSException {
        return get("kind");
    }

    public CSUser getOwner() throws CSException {
        return (get("owner") == null) ? null : new CSUser(get("owner"));
    }

    public String getNeedsAttention() throws CSException {
        return get("needsAttention");
    }

    public boolean isValid() {
        return get("name") != null;
    }

    public boolean isActive() throws CSException {
        return Boolean.parseBoolean(get("active"));
    }

    public boolean isAcquireLocksSet() throws CSException {
        return Boolean.parseBoolean(get("acquireLocks"));
    }

    public Date getActivationDate() throws CSException {
        return (get("activationDate") == null) ? null : new Date(Long.parseLong(get("activationDate")));
    }

    public CSArea getArea() throws CSException {
        CSNode area = (get("area") == null) ? null : mWorkflow.mClient.getRoot().lookupByVPath(new CSVPath(get("area")));
        return (area instanceof CSArea) ? (CSArea) area : null;
    }

    public String getVariable(String name) throws CSException {
        return get("variable." + name);
    }

    /** The task's variables (all of them; the argument is not used). */
    public CSNameValuePair[] getVariables(Object filter) throws CSException {
        return CSWorkflow.variables(mWorkflow.data(), "task." + mId + ".variable.");
    }

    public CSAreaRelativePath[] getFiles() throws CSException {
        List<CSAreaRelativePath> files = new ArrayList<CSAreaRelativePath>();
        for (String path : Repository.list(get("files"))) {
            files.add(new CSAreaRelativePath(path));
        }
        return files.toArray(new CSAreaRelativePath[0]);
    }

    /** Attaches files of the task's area; a path that names no file there gets status 1. */
    public CSPathStatus[] attachFiles(CSAreaRelativePath[] paths) throws CSException {
        List<String> files = Repository.list(get("files"));
        CSPathStatus[] result = new CSPathStatus[paths.length];
        CSArea area = getArea();
        for (int i = 0; i < paths.length; i++) {
            if (area == null || area.getFile(paths[i]) == null) {
                result[i] = new CSPathStatus(paths[i], 1, 0, "no such file");
            } else {
                if (!files.contains(paths[i].toString())) {
                    files.add(paths[i].toString());
                }
                result[i] = new CSPathStatus(paths[i], 0, 0, "attached");
            }
        }
        set("files", String.join(",", files));
        return result;
    }

    /** Detaches files; a path that is not attached gets status 1. */
    public CSPathStatus[] detachFiles(CSAreaRelativePath[] paths) throws CSException {
        List<String> files = Repository.list(get("files"));
        CSPathStatus[] result = new CSPathStatus[paths.length];
        for (int i = 0; i < paths.length; i++) {
            boolean removed = files.remove(paths[i].toString());
            result[i] = new CSPathStatus(paths[i], removed ? 0 : 1, 0, removed ? "detached" : "not attached");
        }
        set("files", String.join(",", files));
        return result;
    }

    public void addFileComment(CSAreaRelativePath path, String comment) throws CSException {
        mWorkflow.append("task." + mId + ".filecomment",
                path + "|" + mWorkflow.mClient.getCurrentUser().getName() + "|" + System.currentTimeMillis() + "|" + comment);
    }

    public CSComment[] getFileComments(CSFile file) throws CSException {
        List<CSComment> comments = new ArrayList<CSComment>();
        String path = file.getVPath().getAreaRelativePath().toString();
        for (String[] c : mWorkflow.list("task." + mId + ".filecomment")) {
            if (c[0].equals(path)) {
                comments.add(new CSComment(c[1], new Date(Long.parseLong(c[2])), String.join("|", Arrays.copyOfRange(c, 3, c.length)), mId));
            }
        }
        return comments.toArray(new CSComment[0]);
    }

    public CSComment[] getComments() throws CSException {
        return CSWorkflow.comments(mWorkflow.list("comment"), mId);
    }

    /**
     * Ends this task and activates the given successors, with a comment and a TaskTransition event; then, as the
     * content server does, runs the command of each activated external task (a failure is logged, the task stays active).
     */
    void transition(String transition, String comment) {
        set("active", "false");
        mWorkflow.addEvent("TaskTransition", this, transition);
        if (comment != null && !comment.isEmpty()) {
            mWorkflow.addComment(mId, comment);
        }
        List<CSTask> activated = new ArrayList<CSTask>();
        for (String id : Repository.list(get("successors." + transition))) {
            CSTask next = create(mWorkflow, Integer.parseInt(id));
            next.set("active", "true");
            next.set("activationDate", Long.toString(System.currentTimeMillis()));
            mWorkflow.addEvent("TaskGoActive", next);
            activated.add(next);
        }
        for (CSTask next : activated) {
            try {
                if (next instanceof CSExternalTask) {
                    ((CSExternalTask) next).runCommand(new Hashtable<String, String[]>());
                }
            } catch (CSException | RuntimeException e) {
                LOG.error("cannot run external task " + next.getId() + " of job " + getWorkflowId(), e);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CSTask) && ((CSTask) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
