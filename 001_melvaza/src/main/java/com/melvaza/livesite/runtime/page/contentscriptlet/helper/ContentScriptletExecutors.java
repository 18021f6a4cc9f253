/*
 * Holds two cached thread pools of daemon threads, one for scriptlet monitors and one for running
 * scriptlets; both are created when the class loads and can be replaced through
 * renewExecutorServices. submitScriptlet throttles submissions by polling the scriptlet pool's
 * active thread count and waiting on a shared lock object until a slot frees or a deadline passes,
 * then submits anyway. Both limits come from the submitted callable's configuration parameters.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletCallable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * separate executor services for scriptlet monitors and for scriptlet execution
 */
public final class ContentScriptletExecutors
{
   private static transient Log logger = LogFactory.getLog(ContentScriptletExecutors.class);
   private static ExecutorService executorServiceForMonitors = null;
   public static ExecutorService getExecutorServiceForMonitors() { return executorServiceForMonitors; }
   private static ExecutorService executorServiceForScriptlets = null;
   public static ExecutorService getExecutorServiceForScriptlets() { return executorServiceForScriptlets; }
   /**
    * Lock object handed to LogHelper.wait while a submission waits for a free thread.
    */
   private static Object scriptletSubmitMonitor = new Object();

   // Private constructor prevents instantiation
   private ContentScriptletExecutors()
   {
   }

   static
   {
      renewExecutorServices();
   }
   
   /**
    * The new pools are published before the old ones are shut down, so later calls reach the new
    * pools while shutdown lets tasks already submitted to the old ones finish.
    */
   public static void renewExecutorServices()
   {
      ThreadFactory threadFactoryScriptlets = new ThreadFactory()
      {
         @Override
         public Thread newThread(Runnable r)
         {
            Thread th = new Thread(r, "TeamSite scriptlet thread");
            // Daemon threads do not keep the JVM alive at exit.
            th.setDaemon(true);
            return th;
         }
      };

      ThreadFactory threadFactoryMonitors = new ThreadFactory()
      {
         @Override
         public Thread newThread(Runnable r)
         {
            Thread th = new Thread(r, "TeamSite scriptlet monitor thread");
            th.setDaemon(true);
            return th;
         }
      };

      logger.info((executorServiceForMonitors == null ? "init" : "renew") + " ExecutorServices");

      ExecutorService prevExecutorServiceForMonitors = executorServiceForMonitors;
      ExecutorService prevExecutorServiceForScriptlets = executorServiceForScriptlets;

      executorServiceForMonitors = Executors.newCachedThreadPool(threadFactoryMonitors);
      executorServiceForScriptlets = Executors.newCachedThreadPool(threadFactoryScriptlets);

      try
      {
         // shut down the previous executor services
         if (prevExecutorServiceForScriptlets != null)
         {
            prevExecutorServiceForScriptlets.shutdown();
         }
         if (prevExecutorServiceForMonitors != null)
         {
            prevExecutorServiceForMonitors.shutdown();
         }
      }
      catch (Exception e)
      {
      }
   }

   public static Future<Document> submitScriptlet(ContentScriptletCallable callable, long timeoutSecs)
   {
      // getActiveCount exists only on ThreadPoolExecutor, which Executors.newCachedThreadPool
      // returns; any other service would be submitted to without throttling.
      if (executorServiceForScriptlets instanceof ThreadPoolExecutor)
      {
         long maxActiveThreads = XmlHelper.toPositiveLong(
               callable.getContext().getConfiguration().getConfigurationParams().get("maxExecutorActiveThreads"),
               30);
         // The wait is the larger of the caller's timeout and the configured
         // executorSubmitTimeoutSecs, with 10 as the fallback argument; for example, a 5 s caller
         // timeout with nothing configured gives 10 s, so endTime is now plus 10,000 ms.
         timeoutSecs = Math
               .max(
                     timeoutSecs,
                     XmlHelper.toPositiveLong(
                           callable.getContext().getConfiguration().getConfigurationParams().get("executorSubmitTimeoutSecs"), 10));
         long endTime = System.currentTimeMillis() + timeoutSecs * 1000;

         int activeThreads = ((ThreadPoolExecutor) executorServiceForScriptlets).getActiveCount();
         logger.info("Submit scriptlet callable " + callable + " activeThreads/max=" + activeThreads + "/" + maxActiveThreads);
         // A cached pool has no thread cap of its own, so the configured maximum is enforced here
         // by re-reading the active count after each wait.
         while (activeThreads >= maxActiveThreads)
         {
            if (endTime < System.currentTimeMillis())
            {
               // The logged figure adds the overshoot past endTime back to timeoutSecs, which
               // gives roughly the total seconds waited.
               logger.info("Submit scriptlet callable " + callable + " activeThreads/max=" + activeThreads + "/"
                     + maxActiveThreads + " maxThread wait timed out="
                     + ((System.currentTimeMillis() - endTime) / 1000 + timeoutSecs) + " s");
               // On timeout the loop ends and the callable is still submitted below, even above
               // the maximum.
               break;
            }
            LogHelper.wait(maxActiveThreads, scriptletSubmitMonitor, logger);
            activeThreads = ((ThreadPoolExecutor) executorServiceForScriptlets).getActiveCount();
         }
      }
      Future<Document> future = executorServiceForScriptlets.submit(callable);
      logger.info("Submit scriptlet callable " + callable + " future " + future);
      return future;
   }

}
