/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import java.util.Date;
import java.util.List;

/** Something that happened in a job: a task was activated, a transition was chosen, a job was terminated. */
public class CSWorkflowEvent {

    private final String mName;
    private final Date mDate;
    private final int mTaskId;
    private final String mTaskName;
    private final List<String> mArgs;

    public CSWorkflowEvent(String name, Date date, int taskId, String taskName, List<String> args) {
        mName = name;
        mDate = date;
        mTaskId = taskId;
        mTaskName = taskName;
        mArgs = args;
    }

    public String getName() {
        return mName;
    }

    public Date getDate() {
        return mDate;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public String getTaskName() {
        return mTaskName;
    }

    public List<String> getArgs() {
        return mArgs;
    }
}
