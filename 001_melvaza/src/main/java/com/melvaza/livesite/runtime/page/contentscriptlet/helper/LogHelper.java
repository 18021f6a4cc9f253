package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Text for the log lines of the content scriptlets.
 */
public final class LogHelper
{
   private LogHelper()
   {
   }

   /**
    * @return the text, cut to maxWidth characters with "..." at its end when it is longer
    */
   public static String abbreviate(String text, int maxWidth)
   {
      return StringUtils.abbreviate(text, maxWidth);
   }

   public static String getLogString(Thread thread)
   {
      return getLogString(thread, false);
   }

   /**
    * @return " thread[id,name]", with the thread's state and priority when detailed
    */
   public static String getLogString(Thread thread, boolean detailed)
   {
      StringBuilder sb = new StringBuilder(" thread[").append(thread.getId()).append(',').append(thread.getName());
      if (detailed)
      {
         sb.append(',').append(thread.getState()).append(",priority=").append(thread.getPriority());
      }
      return sb.append(']').toString();
   }

   public static String getStackTrace(Throwable t)
   {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      return sw.toString();
   }

   /**
    * Waits up to the given time on the monitor. An interrupt ends the wait; it is logged and
    * the thread stays interrupted, so that the caller's loop sees it.
    */
   public static void wait(long millis, Object monitor, Log logger)
   {
      synchronized (monitor)
      {
         try
         {
            monitor.wait(millis);
         }
         catch (InterruptedException e)
         {
            logger.info("wait interrupted" + getLogString(Thread.currentThread()));
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * @return the entries of the map ordered by their values (and by key where values are equal)
    */
   public static <K extends Comparable<? super K>, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(
         Map<K, V> map)
   {
      SortedSet<Map.Entry<K, V>> sorted = new TreeSet<Map.Entry<K, V>>(new Comparator<Map.Entry<K, V>>()
      {
         public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2)
         {
            int result = e1.getValue().compareTo(e2.getValue());
            return result != 0 ? result : e1.getKey().compareTo(e2.getKey());
         }
      });
      sorted.addAll(map.entrySet());
      return sorted;
   }
}
