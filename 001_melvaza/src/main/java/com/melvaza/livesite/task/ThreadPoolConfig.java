/*
 * Holds the settings that TaskService passes to its constructor: core and maximum thread counts,
 * the capacity of the bounded work queue, the idle keep-alive, and the handler for tasks that
 * cannot be accepted.
 */
package com.melvaza.livesite.task;

import java.util.concurrent.RejectedExecutionHandler;

/**
 * Basic config class used to encapsulate the configuration for a ThreadPooledExecutor
 *
 */
public class ThreadPoolConfig
{
    protected int mMinPoolSize;

    protected int mMaxPoolSize;

    /**
     * Used as an ArrayBlockingQueue capacity, so it must be at least 1. Once the queue is full,
     * threads are added up to the maximum, and then tasks go to the rejection handler.
     */
    protected int mQueueSize;

    /**
     * TaskService reads this in seconds. Threads above the minimum pool size end after being idle
     * this long.
     */
    protected long mThreadKeepAliveTime;

    protected RejectedExecutionHandler mRejectedExecutionHandler;

    public int getMinPoolSize()
    {
        return mMinPoolSize;
    }

    public void setMinPoolSize(int minPoolSize)
    {
        mMinPoolSize = minPoolSize;
    }

    public int getMaxPoolSize()
    {
        return mMaxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize)
    {
        mMaxPoolSize = maxPoolSize;
    }

    public int getQueueSize()
    {
        return mQueueSize;
    }

    public void setQueueSize(int queueSize)
    {
        mQueueSize = queueSize;
    }

    public long getThreadKeepAliveTime()
    {
        return mThreadKeepAliveTime;
    }

    public void setThreadKeepAliveTime(long threadKeepAliveTime)
    {
        mThreadKeepAliveTime = threadKeepAliveTime;
    }

    public RejectedExecutionHandler getRejectedExecutionHandler()
    {
        return mRejectedExecutionHandler;
    }

    public void setRejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler)
    {
        mRejectedExecutionHandler = rejectedExecutionHandler;
    }
}
