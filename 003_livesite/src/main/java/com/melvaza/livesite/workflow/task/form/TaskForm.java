/*
 * Holds a task's numeric id and name as a mutable bean; until set, the id is zero and the name is
 * null.
 */
package com.melvaza.livesite.workflow.task.form;

public class TaskForm {

    private int mTaskId;
    private String mTaskName;

    public TaskForm()
    {
        super();
    }

    public int getTaskId() {
        return(mTaskId);
    }

    public void setTaskId(int id) {
        mTaskId = id;
    }

    public String getTaskName() {
        return mTaskName;
    }

    public void setTaskName(String taskName) {
        mTaskName = taskName;
    }
}
