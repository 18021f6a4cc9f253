/*
 * Thread pool that runs BaseCallableTask instances and tracks them by task ID so callers can poll
 * their progress. newTaskFor wraps each submitted task in a TaskMonitor. beforeExecute stamps the
 * start time and puts the monitor in the active map. afterExecute stamps the end time and moves
 * the monitor to the finished map. submit returns the task's ID, which getTaskStatusSnapshot takes
 * to return a copy of the status. Both maps are guarded by this service's monitor, while status
 * fields are guarded by the status object.
 */
package com.melvaza.livesite.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Main service that accepts {@link com.melvaza.livesite.task.BaseCallableTask}s and manages
 * execution of them. This class also allows the ability of long running background tasks to
 * report status information back to the submitter.
 */
public class TaskService extends ThreadPoolExecutor
{
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    protected ThreadPoolConfig mConfig;

    /**
     * Keyed by task ID, a task sits here only between beforeExecute and afterExecute, so a task
     * still waiting in the queue is in neither map.
     */
    protected Map<Long, TaskMonitor<DefaultTaskStatus>> mActiveTasks = new HashMap<Long, TaskMonitor<DefaultTaskStatus>>();

    protected Map<Long, TaskMonitor<DefaultTaskStatus>> mFinishedTasks = new HashMap<Long, TaskMonitor<DefaultTaskStatus>>();


    public TaskService(ThreadPoolConfig config)
    {
        super(config.getMinPoolSize(), config.getMaxPoolSize(),
                config.getThreadKeepAliveTime(), TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(config.getQueueSize()), config.getRejectedExecutionHandler());
        mConfig = config;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        // Requires r to be a TaskMonitor, which newTaskFor produces for every callable passed to
        // submit.
        TaskMonitor<DefaultTaskStatus> tm = (TaskMonitor<DefaultTaskStatus>) r;
        // A TaskMonitor is a FutureTask, which captures the task's exceptions, so t is normally
        // null here; an Error it captured is taken from the future and added to the status before
        // the task counts as finished.
        if (t == null && r instanceof Future<?>)
        {
            try
            {
                ((Future<?>) r).get();
            }
            catch (ExecutionException ee)
            {
                if (ee.getCause() instanceof Error)
                {
                    t = ee.getCause();
                    tm.getTask().addError(t);
                }
            }
            catch (CancellationException ce)
            {
                // A cancelled task has no outcome to inspect.
            }
            catch (InterruptedException ie)
            {
                // Restores the interrupt flag that was cleared when get() threw.
                Thread.currentThread().interrupt();
            }
        }
        DefaultTaskStatus dts = tm.getTask().mStatus;
        synchronized (dts)
        {
            dts.mEndTime = System.currentTimeMillis();
        }
        synchronized (this)
        {
            // The move happens under this service's lock, so a snapshot lookup finds the task in
            // one map or the other, never in both.
            mFinishedTasks.put(tm.getTask().getId(), mActiveTasks.remove(tm.getTask().getId()));
        }
        if (t != null)
        {
            mLogger.error("Error during task execution " + tm.getTask().getName(), t);
        }

        super.afterExecute(r, t);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        TaskMonitor<DefaultTaskStatus> tm = (TaskMonitor<DefaultTaskStatus>) r;
        DefaultTaskStatus dts = tm.getTask().mStatus;
        synchronized (dts)
        {
            dts.mStartTime = System.currentTimeMillis();
        }
        synchronized (this)
        {
            mActiveTasks.put(tm.getTask().getId(), tm);
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable)
    {
        // The cast limits submitted callables to BaseCallableTask, which lets the hooks reach each
        // task's status and ID through its monitor.
        return new TaskMonitor((BaseCallableTask) callable);
    }

    /**
     * Looks in the active map first, then removes the task from the finished map, so a finished
     * task's status can be read only once. Returns null for an unknown ID, a queued task, or a
     * finished task that was already read.
     */
    public DefaultTaskStatus getTaskStatusSnapshot(long id)
    {
        synchronized(this)
        {
            DefaultTaskStatus dts = null;
            TaskMonitor<DefaultTaskStatus> tm = mActiveTasks.get(id);
            if (tm == null)
            {
                tm = mFinishedTasks.remove(id);
            }
            if (tm != null)
            {
                dts = tm.getTask().getStatusSnapshot();
            }
            return dts;
        }
    }

    /**
     * The ID is fixed in the task's constructor, so it is known before the task runs. The future
     * is dropped, and progress is read by ID instead.
     */
    public long submit(BaseCallableTask<DefaultTaskStatus> task)
    {
        super.submit(task);
        return task.getId();
    }
}
