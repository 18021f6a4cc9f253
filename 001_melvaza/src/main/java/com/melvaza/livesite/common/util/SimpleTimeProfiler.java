/*
 * Accumulates wall-clock milliseconds under named timers, kept in one name-keyed map shared by
 * start, stop, getInterval and the two reports. The first name started after construction or reset
 * becomes the root timer. The reports use the root as the title or first column, and
 * Timer.compareTo places it after the other timers, which are sorted by ascending total time.
 * While recording is off, start and stop do nothing and both reports return fixed placeholder
 * text, but existing timers keep their totals.
 */
package com.melvaza.livesite.common.util;

import com.melvaza.livesite.common.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleTimeProfiler
{
  /**
   * This raw map goes from timer name to Timer. Entries are created only in start and removed only
   * by reset.
   */
  protected final Map mTimers = new HashMap();
  protected String mRootTimer = null;
  protected boolean mRecording = true;
  
  public boolean isRecording()
  {
    return mRecording;
  }

  public void setRecording(boolean recording)
  {
    mRecording = recording;
  }

  /**
   * Creates the timer on its first start. For example, start("page") on an empty profiler makes
   * "page" the root, and a later start("db") adds a second timer without changing the root.
   */
  public void start(final String timerName)
  {
    if (mRecording)
    {
      Timer timer = (Timer)mTimers.get(timerName);
      if (timer == null)
      {
        timer = new Timer(timerName);
        mTimers.put(timerName, timer);
      }
      if (mRootTimer == null)
      {
        mRootTimer = timerName;
      }
      timer.start();
    }
  }
  
  /**
   * Stopping a name that was never started is silently ignored.
   */
  public void stop(final String timerName)
  {
    if (mRecording)
    {
      final Timer timer = (Timer)mTimers.get(timerName);
      if (null != timer)
      {
        timer.stop();
      }
    }
  }
  
  /**
   * Unlike stop, this throws for an unknown name, and the lookup does not depend on the recording
   * flag.
   */
  public long getInterval(String timerName) 
  {
    final Timer timer = (Timer)mTimers.get(timerName);
    if (null != timer)
    {
      return timer.getInterval();
    }
    else
    {
      throw new RuntimeException("Timer does not exist: " + timerName);
    }
  }
  
  public void reset() 
  {
    mTimers.clear();
    mRootTimer = null; 
  }
  
  protected class Timer implements Comparable
  {
    protected final String mName;
    /**
     * Counts every start call, nested ones included, so the average in toString divides by all of
     * them.
     */
    protected int mRuns = 0;
    /**
     * A value of zero means the timer is not running, and both start and stop use it as the
     * running flag.
     */
    protected long mStartTime = 0;
    protected long mTotalTime = 0;
    /**
     * This is the depth of start calls made while the timer is already running. Each one must be
     * matched by a stop before any time is added.
     */
    protected int mRecursiveCalls = 0;
    
    protected Timer(final String name)
    {
      mName = name;
    }
    
    protected void start()
    {
      ++mRuns;
      if (mStartTime != 0)
      {
        /*
         * If we call start again during our run, ignore it - we don't want 
         * this starting over, and we don't want to return ourselves to 0.
         */
        ++mRecursiveCalls;
      }
      else
      {
        mStartTime = System.currentTimeMillis();
      }
    }
    
    protected void stop()
    {
      // For example, start, start, stop, stop adds time only at the second stop, measured from the
      // first start, and leaves mRuns at 2.
      if (mRecursiveCalls != 0)
      {
        --mRecursiveCalls;
      }
      else if (mStartTime != 0)
      {
        mTotalTime += (System.currentTimeMillis() - mStartTime);
        mStartTime = 0;
      }
    }
    
    public String toString()
    {
      // mRuns is at least 1 here, because timers are only created in start, which increments it
      // first.
      return mName + ":  " + mTotalTime +  " ms (" + mRuns + " runs; average " + (mTotalTime / mRuns) + " ms)";
    }
    
    public String toCsv()
    {
      return StringUtil.toCsv(mName) + "," + mTotalTime + "," + mRuns;
    }
    
    public long getInterval() 
    {
      // Checks the profiler's recording flag. While recording and running, this is the time since
      // this timer's current start; otherwise it is the accumulated total.
      if (mRecording && mStartTime != 0)
      {
        return System.currentTimeMillis() - mStartTime;
      }
      else
      {
        return mTotalTime;
      }
    }

    public int compareTo(final Object o)
    {
      final Timer that = (Timer)o;
      
      // Root comparisons are checked first, so the root always sorts after every other timer
      // whatever the totals are.
      if (this.mName.equals(SimpleTimeProfiler.this.mRootTimer))
      {
        return that.mName.equals(SimpleTimeProfiler.this.mRootTimer) ? 0 : 1;
      }
      else if (that.mName.equals(SimpleTimeProfiler.this.mRootTimer))
      {
        return -1;
      }
      else if (this.mTotalTime > that.mTotalTime)
      {
        return 1;
      }
      else if (this.mTotalTime < that.mTotalTime)
      {
        return -1;
      }
      else
      {
        return 0;
      }

    }
  }

  public String toString()
  {
    // TODO: set initial size based on how many timers we have?
    if(mRecording && mRootTimer != null)
    {
      final StringBuffer buf = new StringBuffer();
      buf.append("Time Profile for ").append(mRootTimer).append(":\r\n[");
      // Sorting works on a copy of the values, so the map is not touched.
      List timers = new ArrayList(mTimers.values());
      Collections.sort(timers);
      Iterator it = timers.iterator();
      while(it.hasNext())
      {
        Timer timer = (Timer)it.next();
        buf.append("\r\n\t").append(timer.toString());
      }
      buf.append("\r\n\tTOTAL: ");
      Timer root = (Timer)mTimers.get(mRootTimer);
      // Splits the root total into minutes, leftover seconds and leftover milliseconds. For
      // example, 125250 ms gives 2 minutes 5 seconds 250 milliseconds.
      buf.append(root.mTotalTime/60000).append(" minutes ");
      buf.append(root.mTotalTime/1000%60).append(" seconds ");
      buf.append(root.mTotalTime%1000).append(" milliseconds ");
      buf.append("\r\n]");
      return buf.toString();
    }
    else
    {
      return ("[Not Recording]");
    }
  }

  /**
   * Returns timing information in CSV format, one row per timer:
   *
   * rootTimer,timerName,totalTimeInMillis,runs
   */
  public String toCsv()
  {
    // TODO: set initial size based on how many timers we have?
    if(mRecording && mRootTimer != null)
    {
      final StringBuffer buf = new StringBuffer();
      String rootLabel = StringUtil.toCsv(mRootTimer) + ",";
      List timers = new ArrayList(mTimers.values());
      Collections.sort(timers);
      Iterator it = timers.iterator();
      while(it.hasNext())
      {
        Timer timer = (Timer)it.next();
        // Each row is prefixed with the root name, so every row has four columns: root, timer,
        // total ms and runs.
        buf.append(rootLabel).append(timer.toCsv()).append("\r\n");
      }
      return buf.toString();
    }
    else
    {
      // This placeholder row keeps the same four-column shape as the real rows.
      return ("Not Recording,Not Recording,0,1");
    }
  }

}
