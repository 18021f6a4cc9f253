package com.melvaza.livesite.task;

import java.util.concurrent.FutureTask;

/**
 * FutureTask extension that holds a reference to the status
 * of a {@link BaseCallableTask}, this allows me to see into
 * the internals of the runnable being executed
 * 
 *
 * @param <V> type of DefaultTaskStatus this holds
 */
public class TaskMonitor<V extends DefaultTaskStatus> extends FutureTask<V>
    {
        /**
         * Lets the TaskService hooks reach the task's id, name and status through the Runnable the
         * pool hands them.
         */
        protected BaseCallableTask mTask;

        public TaskMonitor(BaseCallableTask task)
        {
            super(task);
            mTask = task;
        }

        public BaseCallableTask getTask()
        {
            return mTask;
        }
    }
