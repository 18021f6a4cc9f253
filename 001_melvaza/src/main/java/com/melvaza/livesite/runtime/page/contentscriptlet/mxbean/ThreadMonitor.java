/*
 * Watches another thread from its own thread and acts once when the resource readings of the
 * watched thread, taken since monitoring began, exceed the limits in maxInfo. run() takes a
 * baseline reading, then polls every 50 ms. On a breach, while holding the shared
 * monitorSyncObject lock, it records the breach on the test case, cancels the callable's future,
 * purges the scriptlet executor and interrupts the thread. After a further 200 ms it may
 * force-stop the thread through the reflective Thread.stop handle, but only if configuration
 * allows it. Clearing threadToMonitor through resetThreadToMonitor ends the loop at its next
 * check.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.mxbean;

import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletCallable;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletExecutors;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.TestCaseInfo;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * The type ThreadMonitor. Used to try to stopp a Thread running a stcriptlet execution, if limits are exceeeded.
 */
public class ThreadMonitor implements Runnable {


    private static transient Log logger = LogFactory.getLog(ThreadMonitor.class);
    /**
     * Stays null when the lookup in the static block fails, and then stopMonitoredThreadIfAllowed
     * never stops a thread.
     */
    private static Method stopThreadMethod = null;
    private Thread myThread;
    /**
     * Lock supplied by the caller; limit checks, interrupting and stopping all run while holding
     * it, so code that synchronizes on the same object does not interleave with them.
     */
    private Object monitorSyncObject;
    /**
     * Private object used only for the timed waits; interrupting myThread ends such a wait with an
     * InterruptedException.
     */
    private Object waitMonitor;
    private Thread threadToMonitor;
    private ContentScriptletCallable myCallable;
    private ThreadMxBeanAccess monitoredThreadMxBeanAccess;
    private ThreadMxInfo maxInfo;
    /**
     * Baseline reading taken at the start of run(); every limit check and recorded delta is
     * measured against it.
     */
    private ThreadMxInfo startInfo;
    private boolean started = false;
    private TestCaseInfo testCaseInfo;

    static {
        // prepare stop Method
        try {
            // A null parameter-type array is treated as empty, so this looks up the no-argument
            // stop().
            stopThreadMethod = Thread.class.getMethod("stop", (Class<?>[]) null);
        } catch (Exception ignored) {
            logger.info("Thread class does not have or cannot access the stop() method.");
        }
    }

    /**
     * Gets stop.
     *
     * @return the stop method (if still available) or null.
     */
    public static Method getStop() {
        return stopThreadMethod;
    }

    /**
     * Get log string string.
     *
     * @return the string
     */
    public String getThreadLogString() {
        // myThread is only set once run() starts.
        return LogHelper.getLogString(myThread, true);
    }

    /**
     * Reset thread to monitor on end.
     */
    public void resetThreadToMonitor() {
        this.threadToMonitor = null;
    }

    /**
     * Gets monitored thread mx info.
     *
     * @return the monitored thread mx info
     */
    public ThreadMxInfo getMonitoredThreadMxInfo() {
        // Returns null once run() has finished, because the finally block clears the access
        // object.
        if (this.monitoredThreadMxBeanAccess != null) {
            return this.monitoredThreadMxBeanAccess.getThreadMxInfo();
        }
        return null;
    }

    /**
     * Is started boolean.
     *
     * @return the started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Instantiates a new Thread monitor.
     *
     * @param threadToMonitor   the thread to monitor
     * @param myCallable        the my callable
     * @param monitorSyncObject the monitor sync object
     * @param maxInfo           the max info
     * @param testCaseInfo      the test case info
     */
    public ThreadMonitor(Thread threadToMonitor, ContentScriptletCallable myCallable, Object monitorSyncObject, ThreadMxInfo maxInfo, TestCaseInfo testCaseInfo) {
        this.threadToMonitor = threadToMonitor;
        this.myCallable = myCallable;
        this.monitorSyncObject = monitorSyncObject;
        this.maxInfo = maxInfo;
        this.testCaseInfo = testCaseInfo;
        logger.info("Thread monitor created, myFuture="
                + (myCallable == null ? "" : myCallable.getMyFuture())
                + " boundaries: " + maxInfo.getLogString());
        this.startInfo = null;
        // Bound to the watched thread here, but the baseline is only read when run() starts.
        this.monitoredThreadMxBeanAccess = new ThreadMxBeanAccess(threadToMonitor);
        this.waitMonitor = new Object();
    }

    @Override
    public void run() {
        // Set first, so isStarted() reports true even if run() then fails.
        this.started = true;
        try {
            myThread = Thread.currentThread();
            // NORM_PRIORITY (5) + 3 = 8, below MAX_PRIORITY (10), so the monitor runs at 8 and is
            // scheduled ahead of a busy thread at normal priority.
            myThread.setPriority(Math.min(Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + 3));
            logger.info("Start thread monitor running on"
                    + LogHelper.getLogString(myThread, true)
                    + " for" + LogHelper.getLogString(this.threadToMonitor, true)
            );
            startInfo = this.monitoredThreadMxBeanAccess.getThreadMxInfo();
            // Each pass sleeps for the 50 ms polling interval, then checks the limits.
            while (this.threadToMonitor != null && !myThread.isInterrupted()) {
                LogHelper.wait(getMonitorWaitTime(false), waitMonitor, logger);
                synchronized (this.monitorSyncObject) {
                    // Checked again under the lock, because during the wait the watched thread may
                    // have been reset or this monitor interrupted.
                    if (this.threadToMonitor == null || myThread.isInterrupted()) {
                        break;
                    }
                    ThreadMxInfo exceedingInfo = this.limitExceeded();
                    if (exceedingInfo == null) {
                        // No breach: continue goes back to the loop condition and the next 50 ms
                        // wait.
                        continue;
                    }
                    this.noteExceedingInfoForTestCase(exceedingInfo);
                    Future<Document> myFuture = myCallable == null ? null : myCallable.getMyFuture();
                    logger.error(LogHelper.getLogString(this.threadToMonitor) + " exceeds limits: " + exceedingInfo.getExceedStateLogString(this.maxInfo));
                    logger.error("Interrupt " + LogHelper.getLogString(this.threadToMonitor, true)
                            + " / myFuture=" + (myCallable == null ? "" : myCallable.getMyFuture())
                    );
                    if (myFuture != null) {
                        // cancel(true) interrupts the thread running the future, and purge removes
                        // cancelled tasks from the pool's work queue.
                        myFuture.cancel(true);
                        if (ContentScriptletExecutors.getExecutorServiceForScriptlets() instanceof ThreadPoolExecutor) {
                            ((ThreadPoolExecutor) ContentScriptletExecutors.getExecutorServiceForScriptlets()).purge();
                        }
                    }
                    // The thread is interrupted directly as well, since there may be no future to
                    // cancel.
                    this.threadToMonitor.interrupt();
                }
                // give the interrupted thread some time before stopping it
                synchronized (waitMonitor) {
                    // Waits 200 ms outside monitorSyncObject, so other holders of that lock can
                    // run while the interrupted thread winds down.
                    waitMonitor.wait(getMonitorWaitTime(true));
                }
                this.stopMonitoredThreadIfAllowed();
                // The monitor acts only once; after a breach it ends whether or not a stop was
                // done.
                break;
            }
        } catch (Throwable t) {
            // An InterruptedException is the normal way a wait ends after interrupt() and is not
            // logged.
            if (!(t instanceof InterruptedException)) {
                logger.warn("Exception thread monitor running on"
                        + LogHelper.getLogString(myThread, true)
                        + " for" + LogHelper.getLogString(this.threadToMonitor, true)
                        + ": " + t.getMessage());
                logger.warn(LogHelper.getStackTrace(t));
            }
        } finally {
            logger.info("End thread monitor running on"
                    + LogHelper.getLogString(myThread, true)
                    + " for" + LogHelper.getLogString(this.threadToMonitor, true)
            );
            // After this getMonitoredThreadMxInfo returns null, and isMonitoring(null) returns
            // true.
            this.monitoredThreadMxBeanAccess = null;
            this.threadToMonitor = null;
        }
    }

    private void stopMonitoredThreadIfAllowed() {
        // Only the value 1 allows a stop: toPositiveLong gives 0 for a missing, non-numeric or
        // non-positive parameter, and a value such as 2 is not equal to 1.
        if (stopThreadMethod != null
                && 1 == XmlHelper.toPositiveLong(this.myCallable.getContext().getConfiguration().getParam("scriptletLimitAllowThreadStop"), 0)) {
            synchronized (this.monitorSyncObject) {
                // A thread that has already ended, or has cleared its interrupt flag, is not
                // stopped.
                if (this.threadToMonitor != null && !myThread.isInterrupted()
                        && this.threadToMonitor.isAlive()
                        && this.threadToMonitor.isInterrupted()) {
                    try {
                        Future<Document> myFuture = myCallable == null ? null : myCallable.getMyFuture();
                        logger.error("stop thread because it exceeds limits and may still live after interrupt / myFuture=" + myFuture + " " + LogHelper.getLogString(this.threadToMonitor, true));
                        if (myFuture != null) {
                            myFuture.cancel(true);
                        }
                        noteStopForTestCase();
                    } finally {
                        try {
                            // Sits in finally, so the stop is still attempted if logging,
                            // cancelling or the test case bookkeeping throws.
                            stopThreadMethod.invoke(this.threadToMonitor);
                        } catch (Exception e) {
                            logger.error("Error stopping " + LogHelper.getLogString(this.threadToMonitor, true));
                            logger.error(LogHelper.getStackTrace(e));
                        }
                    }
                }
            }
        }


    }

    private void noteStopForTestCase() {
        if (this.testCaseInfo != null) {
            this.testCaseInfo.setStopped();
            ThreadMxInfo endInfo = getMonitoredThreadMxInfo();
            if (endInfo != null) {
                // Records the usage since the baseline at the moment of the stop.
                ThreadMxInfo deltaInfo = endInfo.subtract(this.startInfo);
                testCaseInfo.setThreadDeltaInfo(deltaInfo);
            }
        }

    }


    private void noteExceedingInfoForTestCase(ThreadMxInfo currentInfo) {
        // When called from run() the breach is already confirmed by limitExceeded, so this test
        // only adds a check that testCaseInfo is present.
        if (testCaseInfo != null && currentInfo.exceeds(this.maxInfo)) {
            testCaseInfo.addInfo("<p>exceeds limits: " + currentInfo.getExceedStateLogString(this.maxInfo) + "</p>");
            testCaseInfo.setExceedsLimits();
            ThreadMxInfo endInfo = getMonitoredThreadMxInfo();
            if (endInfo != null) {
                ThreadMxInfo deltaInfo = endInfo.subtract(this.startInfo);
                testCaseInfo.setThreadDeltaInfo(deltaInfo);
            }
        }
    }

    private ThreadMxInfo limitExceeded() {
        // Current reading minus the baseline; if subtract yields null, no breach is reported.
        ThreadMxInfo currentInfo = this.monitoredThreadMxBeanAccess.getThreadMxInfo().subtract(this.startInfo);
        if (currentInfo != null) {
            logger.debug("thread delta " + currentInfo.getLogString());
            if (currentInfo.exceeds(this.maxInfo)) {
                return currentInfo;
            }
        }
        return null;
    }

    /**
     * Interrupts this monitor if called from the monitored thread.
     */
    public void interrupt() {
        // Has an effect only when called from the watched thread itself; calls from any other
        // thread are ignored.
        if (this.threadToMonitor == Thread.currentThread()) {
            logger.info("Interrupt thread monitor running on"
                    + LogHelper.getLogString(myThread, true)
                    + " for" + LogHelper.getLogString(this.threadToMonitor, true)
            );
            myThread.interrupt();
        }
    }

    /**
     * Get the time to wait.
     *
     * @param afterInterrupt the after interrupt
     * @return the time in millis to wait
     */
    public static long getMonitorWaitTime(boolean afterInterrupt) {
        // 200 ms grace period after an interrupt, 50 ms between polls.
        return afterInterrupt ? 200
                : 50;
    }

    /**
     * Is this monitor monitoring the given thread.
     *
     * @param thread the thread
     * @return true, if is monitoring
     */
    public boolean isMonitoring(Thread thread) {
        // Reference comparison against the thread being watched.
        return this.threadToMonitor == thread;
    }

}
