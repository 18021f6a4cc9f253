package com.melvaza.livesite.common.util;

/**
 * Times the steps of one piece of work for the info log. set(String) starts a step under that
 * label, closing the one before; reset() closes the last step. toString() lists each step with its
 * milliseconds and the total since the timer was made.
 */
public class EventTimer
{
    protected final String mName;

    protected final long mStart;

    protected long mStepStart;

    protected String mStep = "start";

    protected final StringBuilder mSteps = new StringBuilder();

    public EventTimer(String name)
    {
        mName = name;
        mStart = System.currentTimeMillis();
        mStepStart = mStart;
    }

    /**
     * Closes the running step and starts one named by the label.
     */
    public void set(String label)
    {
        closeStep();
        mStep = label;
    }

    /**
     * Closes the running step; a later set starts a new one.
     */
    public void reset()
    {
        closeStep();
        mStep = null;
    }

    protected void closeStep()
    {
        long now = System.currentTimeMillis();
        if (null != mStep)
        {
            mSteps.append("\n\t").append(mStep).append(": ").append(now - mStepStart).append(" ms");
        }
        mStepStart = now;
    }

    @Override
    public String toString()
    {
        return mName + ": total " + (mStepStart - mStart) + " ms" + mSteps;
    }
}
