/*
 * Progress record shared between a running task and its readers. It holds item counts and a total
 * that stays at -1 (UNKNOWN_TOTAL_ITEMS) until set. It also holds start and end times in
 * milliseconds, 0 until TaskService writes them, and a list of errors.
 */
package com.melvaza.livesite.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default Status for long lived tasks
 *
 */
public class DefaultTaskStatus implements Cloneable
{
    public static final long UNKNOWN_TOTAL_ITEMS = -1;

    protected long mID;

    protected long mItemsProcessed = 0;

    protected long mTotalItems = UNKNOWN_TOTAL_ITEMS;

    protected long mStartTime = 0;

    protected long mEndTime = 0;

    protected List<Throwable> mErrors = new ArrayList<Throwable>();

    public DefaultTaskStatus()
    {
    }

    /**
     * The snapshot gets its own errors list, so errors added later do not show up in it; every
     * other field is a primitive and is copied by super.clone().
     */
    protected Object clone() throws CloneNotSupportedException {
    	DefaultTaskStatus dts = (DefaultTaskStatus)super.clone();
    	dts.mErrors=new ArrayList<Throwable>();
    	dts.mErrors.addAll(mErrors);
    	return dts;
      }

    public long getID()
    {
        return mID;
    }

    public void setID(long id)
    {
        mID = id;
    }

    public long getItemsProcessed()
    {
        return mItemsProcessed;
    }

    public synchronized void incrementItemsProcessed()
    {
        mItemsProcessed++;
    }

    public long getTotalItems()
    {
        return mTotalItems;
    }

    public synchronized void setTotalItems(long totalItems)
    {
        mTotalItems = totalItems;
    }

    public long getStartTime()
    {
        return mStartTime;
    }

    public long getEndTime()
    {
        return mEndTime;
    }

    /**
     * This is a read-only view, yet it is backed by the live list and keeps growing as errors are
     * added.
     */
    public List<Throwable> getErrors()
    {
        return Collections.unmodifiableList(mErrors);
    }

    public synchronized void addError(Throwable t)
    {
        mErrors.add(t);
    }

}
