/*
 * Base class for background work run as a Callable. A subclass does its work in run() and reports
 * progress through the protected helpers, which all write to one shared status object. The
 * constructor gives the task and its status the same ID. call() wraps run() so that an Exception
 * is recorded in the status rather than thrown, and it returns the status either way. Every helper
 * and getStatusSnapshot lock on the status object, so a submitter can read a consistent copy while
 * the task's thread updates it.
 */
package com.melvaza.livesite.task;

import com.melvaza.livesite.common.util.UniqueIDGenerator;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseCallableTask<V extends DefaultTaskStatus> implements Callable<V>
{
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    protected V mStatus;

    protected String mName;
    
    protected long mId;
    
    public BaseCallableTask(V status, String name)
    {
        mStatus = status;
        mName = name;
        // The ID from UniqueIDGenerator.newID() is stored both here and in the status, so
        // TaskService can key its maps by getId() and a snapshot carries the same ID.
        mStatus.mID = mId = UniqueIDGenerator.newID();
    }

    
    /**
     * An Exception from run() never reaches the future: it is added to the status errors and
     * logged. An Error is not caught here and still propagates.
     */
    public V call() throws Exception
    {
        try
        {
            run();
        }
        catch(Exception e)
        {
            addError(e);
            mLogger.error("Task Execution error " + mName, e);
        }
        
        return mStatus;
    }

    
    public String getName() {
		return mName;
	}


	/**
     * run the task, this method should do all the work asked
     * for in the task and should be smart enough to update the 
     * status information
     */
    protected abstract void run() throws Exception;

    public long getId()
    {
        return mId;
    }
    
    public V getStatusSnapshot()
    {
        try
        {
            V dts;
            synchronized (mStatus)
            {
                // Cloning under the status lock keeps the copy from mixing fields written before
                // and after a concurrent update.
                dts = (V) mStatus.clone();
            }
            return dts;
        }
        catch (CloneNotSupportedException e)
        {
            //should never happen
            throw new RuntimeException("cannot clone...", e);
        }
    }

    public void setTotalItems(long totalItems)
    {
        synchronized (mStatus)
        {
            mStatus.mTotalItems = totalItems;
        }
    }

    protected void incrementItemsProcessed()
    {
        synchronized (mStatus)
        {
            mStatus.mItemsProcessed++;
        }
    }

    protected void incrementItemsProcessed(int cnt)
    {
        synchronized (mStatus)
        {
            mStatus.mItemsProcessed+=cnt;
        }
    }

    protected void addError(Throwable t)
    {
        synchronized (mStatus)
        {
            mStatus.mErrors.add(t);
        }
    }
    
    protected boolean hasErrors()
    {
    	synchronized (mStatus)
    	{
    		return mStatus.mErrors.size()!=0;
    	}
    }

    /**
     * A failed item is counted as processed in the same locked step, so a reader never sees the
     * error without its count.
     */
    protected void addErrorAndIncrement(Throwable t)
    {
        synchronized (mStatus)
        {
            mStatus.mItemsProcessed++;
            mStatus.mErrors.add(t);
        }
    }
}
