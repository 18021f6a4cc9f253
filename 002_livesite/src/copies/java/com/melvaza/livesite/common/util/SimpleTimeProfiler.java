package com.melvaza.livesite.common.util;

import com.melvaza.livesite.common.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maintains time-based profiling measurements for long-running
 * and other code segments (including processing loops and other code recursions)
 * which can be flagged to indicate whether profiling is on/off.  The profiler
 * provides a simple measurement view of a system's performance through the use of
 * named timers that tag profiling points.  Each timer stops,
 * starts, and accumulates elapsed time and returns the cumulative totals when asked
 * for the results, allowing multiple events at the same measurement point to be
 * accumulated as well as a calculation of the average number and overall time of
 * responses:
 * <p>
 * Include the simple time profiler as follows in any code segment
 * which is to be individually measured; for example:
 * <code>public void measuredMethod()
 * {
 *   mTimeProfiler.start( "measuredMethod().soloSegment" );
 *   ...
 *   mTimeProfiler.stop( "measuredMethod().soloSegment" );
 * }
 * </code>
 * To profile activities that operate in a recursive or iterative fashion,
 * wrap the entire processing block:
 * <code>
 *   mTimeProfiler.start( "measuredMethod().largerSegment" );
 *   ...
 *   for( i = 0 ; i < length; i++ )
 *   {
 *     mTimeProfiler.start( "measuredMethod().largerSegment.INNER" );
 *     ...
 *     measuredMethod();
 *     ...
 *     mTimeProfiler.stop( "measuredMethod().largerSegment.INNER" );
 *   }
 *   ...
 *   mTimeProfiler.stop( "measuredMethod().largerSegment" );
 * }
 * </code>
 */
public class SimpleTimeProfiler
{
   /** Collections of timers under measurement/tracking. */
   protected final Map mTimers = new HashMap();
   
   /** First name timer added as the master time to be totaled. */
   protected String mRootTimer = null;
   
   /** Whether recording is on. */
   protected boolean mRecording = true;

   public boolean isRecording()
   {
      return mRecording;
   }

   /** Set whether recording is enabled. */
   public void setRecording( boolean recording )
   {
      mRecording = recording;
   }

   /** 
    * Start the timer with the specified name.  
    * A new timer will be created if this
    * is the first time this name has been used.
    */
   public void start( String timerName )
   {
      // Starts made while recording is off are dropped entirely: no timer is created and no root
      // is chosen.
      if( mRecording )
      {
         // go for a look-a-like first...
         Timer timer = (Timer) mTimers.get( timerName ); 
         if( timer == null ) // create and add to maps
         {
            timer = new Timer( timerName );
            mTimers.put( timerName, timer );
         }

         // if first timer, remember as the root timer
         if( mRootTimer == null )
         {
            // The first name ever started becomes the root: its total is the TOTAL line and its
            // name leads every CSV line, until reset().
            mRootTimer = timerName;
         }

         timer.start();
      }
   }

   /**
    * Stop the timer with the specified name.  Unknown timers are ignored.
    */
   public void stop( String timerName )
   {
      // A timer started while recording and stopped after recording is turned off stays running.
      if( mRecording )
      {
         Timer timer = (Timer) mTimers.get( timerName );

         if( null != timer )  // silently ignore (simply do not know about timer)
         {
            timer.stop();
         }
      }
   }

   /**
    * Return the accumulated interval for the timer with
    * the specified name.  The timer must already exist.
    * @param timerName timer to measure
    * @return interval in ms
    */
   public long getInterval( String timerName )
   {
      Timer timer = (Timer) mTimers.get( timerName );

      if( null == timer )
      {
         throw new RuntimeException( "Timer does not exist: " + timerName );
      }
      else
      {
         return timer.getInterval();
      }
   }

   /** Clear timers. */
   public void reset()
   {
      mTimers.clear();
      // Clearing the root lets the next start() choose a new one.
      mRootTimer = null;
   }

   /**
    * A profiling timer given a name.
    */
   protected class Timer implements Comparable
   {
      /** Name of the timer. */
      protected final String mName;
      
      /** Number of runs measured. */
      protected int mRuns = 0;
      
      /** First time the timer was started, if more then once ignore till stopped */
      protected long mStartTime = 0L;
      
      /** Running total in ms. */
      protected long mTotalTime = 0L;

      /** Number of starts made while the timer was already running. */
      protected int mRecursiveCalls = 0;

      /**
       * Constructor.
       * @param name name of the timer
       */
      protected Timer( String name )
      {
         mName = name;
      }

      /** 
       * Start the time-based measurement.  If the timer is already started
       * then continue to run the timer and count the nested start.
       */
      protected void start()
      {
         // Nested starts also count as runs, so the average is total time over all starts: start,
         // start, stop, stop over 100 ms gives 2 runs, 100 ms, average 50 ms.
         mRuns++;
         // A start time of 0 marks an idle timer; a nested start only raises the depth and keeps
         // the outer start time.
         if( mStartTime != 0L )
         {
            mRecursiveCalls++;
         }
         else
         {
            mStartTime = System.currentTimeMillis();
         }
      }

      /** 
       * Stop this timer and add the elapsed time to the total time recorded so far.
       * If the timer is running more than once, don't stop the timer till all nested
       * starts have been matched by a stop.
       */
      protected void stop()
      {
         // Each stop first undoes one nested start; only the outermost stop adds elapsed time. A
         // stop on an idle timer changes nothing.
         if( mRecursiveCalls != 0 )
         {
            mRecursiveCalls--;
         }

         // always be folded into the parent measurement amount in ms
         else if( mStartTime != 0L )
         {
            mTotalTime += System.currentTimeMillis() - mStartTime;
            mStartTime = 0L;
         }
      }

      /** {@inheritDoc} */
      public String toString()
      {
         // Timers are only created through start(), so mRuns is at least 1. The average truncates:
         // 250 ms over 3 runs shows 83.
         return mName + ":  " + mTotalTime + " ms (" + mRuns + " runs; average " +
            (mTotalTime/mRuns) + " ms)";
      }

      /** Return a comma-separated-value string that shows the timer data. */
      public String toCsv()
      {
         return StringUtil.toCsv(mName) + "," + mTotalTime + "," + mRuns;
      }

      /** Return the amount of time that has elapsed for this measurement. */
      public long getInterval()
      {
         // This reads the profiler's recording flag. While recording and running it is the time
         // since the outermost start, not the accumulated total; otherwise it is the accumulated
         // total.
         if( mRecording && mStartTime != 0L )  // return the interval up to this point
         {
            return System.currentTimeMillis() - mStartTime;
         }
         else  // return the cumulative time measured for this timer
         {
            return mTotalTime;
         }
      }

      /** Compare this timer to another by length */
      public int compareTo( Object o )
      {
         Timer t = (Timer) o;

         // Root timer is the biggest
         if( mName.equals( mRootTimer ) )
         {
            // The root timer always compares as greatest, so it sorts last.
            return t.mName.equals( mRootTimer ) ? 0 : 1;
         }
         if( t.mName.equals( mRootTimer ) )
         {
            return -1;
         }
         if( mTotalTime > t.mTotalTime )
         {
            return 1;
         }
         else if( mTotalTime < t.mTotalTime )
         {
            return -1;
         }

         return 0;
      }
   }

   /**
    * Return a formatted string which shows the collection of
    * active timers recorded.
    */
   public String toString()
   {
      if( mRecording && mRootTimer != null )
      {
         StringBuffer   buf = new StringBuffer();
         
         buf.append("Time Profile for ").append( mRootTimer ).append(":\r\n[");

         List   timers = new ArrayList( mTimers.values() );
         Collections.sort( timers );

         Iterator itr = timers.iterator();
         Timer    timer;

         while( itr.hasNext() )
         {
            timer = (Timer) itr.next();
            buf.append( "\r\n\t" ).append( timer.toString() );
         }

         buf.append( "\r\n\tTOTAL: " );

         Timer   root = (Timer) mTimers.get( mRootTimer );
         // Example: 125340 ms prints as 2 minutes 5 seconds 340 milliseconds.
         buf.append( root.mTotalTime / 1000 / 60 ).append( " minutes " );
         buf.append( root.mTotalTime / 1000 % 60).append( " seconds "  );
         buf.append( root.mTotalTime % 1000 ).append( " milliseconds " );
         buf.append( "\r\n]" );

         return buf.toString();
      }
      else // (!mRecording || mRootTimer == null)
      {
         return "[Not Recording]";
      }
   }

   /**
    * Return a comma-separated string of the accumulated timer data.
    * @return CSV lines, one per timer
    */
   public String toCsv()
   {
      if( mRecording && mRootTimer != null )
      {
         StringBuffer   buf = new StringBuffer();
         String         rootCsvLine = StringUtil.toCsv(mRootTimer) + ",";

         // build a Sorted list
         List   timers = new ArrayList( mTimers.values() );
         Collections.sort( timers );

         // append each timer's data to the string buffer
         Iterator itr = timers.iterator();
         Timer    timer;

         while( itr.hasNext() )
         {
            timer = (Timer) itr.next();
            // Each line holds root name, timer name, total ms and run count, in ascending order of
            // total with the root last.
            buf.append( rootCsvLine ).append( timer.toCsv() ).append( "\r\n" );
         }

         return buf.toString();
      }
      else
      {
         // The placeholder keeps the same four-field shape as a real line.
         return "Not Recording,Not Recording,0,1";
      }
   }
}
