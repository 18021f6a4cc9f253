/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import java.util.Date;

/** A comment on a job, a task or a file of a task. */
public class CSComment {

    private final String mCreator;
    private final Date mCreationDate;
    private final String mComment;
    private final int mTaskId;

    public CSComment(String creator, Date creationDate, String comment, int taskId) {
        mCreator = creator;
        mCreationDate = creationDate;
        mComment = comment;
        mTaskId = taskId;
    }

    public String getCreator() {
        return mCreator;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public String getComment() {
        return mComment;
    }

    public int getTaskId() {
        return mTaskId;
    }
}
