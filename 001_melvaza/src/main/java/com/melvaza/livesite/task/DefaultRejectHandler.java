package com.melvaza.livesite.task;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base default handler for rejected runnables, just logs an error
 */
public class DefaultRejectHandler implements RejectedExecutionHandler
{

    protected final Log mLogger = LogFactory.getLog(this.getClass());

    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
    {
        // tasks submitted through TaskService arrive wrapped in a TaskMonitor
        String name = (r instanceof TaskMonitor) ? ((TaskMonitor) r).getTask().getName()
                : ((BaseCallableTask) r).getName();
        // The task is only logged and dropped, so its future never completes.
        mLogger.error("Rejected task " + name);
    }
}
