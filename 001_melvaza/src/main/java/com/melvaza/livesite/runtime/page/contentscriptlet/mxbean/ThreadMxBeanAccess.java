package com.melvaza.livesite.runtime.page.contentscriptlet.mxbean;

import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class introspects threads to determine CPU time and Memory usage.
 * The methods for determining thread CPU time and memory are obtained dynamically
 * at the class loader of the thread to observe.
 * <p/>
 * See ThreadMonitor for usage
 */
public class ThreadMxBeanAccess {
    private static transient Log logger = LogFactory.getLog(ThreadMxBeanAccess.class);

    private final static Class<?>[] NO_PARAMS_SIG = new Class[0];
    private final static Object[] NO_PARAMS = new Object[0];

    private Thread threadToObserve;
    private Object threadMxBean;
    private Method getThreadCpuTime;
    private Method getThreadUserTime;
    private Method getThreadAllocatedBytes;

    /**
     * @return the thread observed
     */
    public Thread getThreadToObserve() {
        return threadToObserve;
    }

    /**
     * Constructs an object to introspect the thread.
     * In case of failure getCpuTime() will return -1 or -2 (see getCpuTime())
     *
     * @param thread Thread to observe, should be the same as the thread instantiating this object
     */
    public ThreadMxBeanAccess(Thread thread) {
        threadToObserve = thread;
        try {
            // load ThreadMXBean from ManagementFactory using the thread class loader
            ClassLoader cl = thread.getContextClassLoader();

            // The bean is obtained by reflection through the observed thread's context class
            // loader. Any failure here, including a null loader, lands in the catch below, leaves
            // all getters null, and makes the getters return -2.
            Class<?> managementFactory = cl.loadClass("java.lang.management.ManagementFactory");

            Method getThreadMxBean = managementFactory.getMethod("getThreadMXBean", NO_PARAMS_SIG);
            // getThreadMXBean is static, so the target passed to invoke is null.
            threadMxBean = getThreadMxBean.invoke(null, NO_PARAMS);

            logger.debug("threadMXBean " + (threadMxBean == null ? "null" : threadMxBean.getClass().getName()) + " for " +
                    LogHelper.getLogString(thread, true));

            // reset result methods
            getThreadCpuTime = null;
            getThreadUserTime = null;
            getThreadAllocatedBytes = null;

            // get the methods
            obtainThreadMxBeanMethods(threadMxBean.getClass(), "");
        } catch (Throwable t) {
            logger.warn("Cannot access ThreadMXBean " + getLogString() + ": " + t);
            logger.warn(LogHelper.getStackTrace(t));
        }
        // These checks also run after a caught failure, because that path leaves the methods null.
        if (getThreadCpuTime == null) {
            logger.warn("Cannot measure Thread CPU time");
        }
        if (getThreadAllocatedBytes == null) {
            logger.warn("Cannot measure Thread memory");
        }
    }

    /**
     * Depth-first scan of the interfaces of clazz and their superinterfaces. Each getter is filled
     * at most once, so the first interface that yields it wins. Returns true once all three are
     * found.
     */
    private boolean obtainThreadMxBeanMethods(Class<?> clazz, String logIndent) {
        if (logIndent.isEmpty()) {
            logger.info("Get ThreadMXBean methods for " + clazz.getName());
        }

        Class<?>[] interfaces = clazz.getInterfaces();
        for (Class<?> iface : interfaces) {
            try {
                logger.debug(logIndent + iface.getName());

                // get methods
                if (getThreadCpuTime == null) {
                    getThreadCpuTime = getAccessibleMethod(iface, "getThreadCpuTime");
                    if (getThreadCpuTime != null) {
                        // Measurement is switched on as soon as the getter is found. If that fails
                        // it is only logged, and later reads may return -1.
                        invoke(iface, "setThreadCpuTimeEnabled");
                        logger.debug(logIndent + "  -> getThreadCpuTime");
                    }
                }

                if (getThreadUserTime == null) {
                    getThreadUserTime = getAccessibleMethod(iface, "getThreadUserTime");
                    if (getThreadUserTime != null) {
                        logger.debug(logIndent + "  -> getThreadUserTime");
                    }
                }

                if (getThreadAllocatedBytes == null) {
                    getThreadAllocatedBytes = getAccessibleMethod(iface, "getThreadAllocatedBytes");
                    if (getThreadAllocatedBytes != null) {
                        invoke(iface, "setThreadAllocatedMemoryEnabled");
                        logger.debug(logIndent + "  -> getThreadAllocatedBytes");
                    }
                }

                // check if we can stop scanning
                if (allMethodsFound()) {
                    // Stops scanning the remaining interfaces at this level once every getter is
                    // set.
                    return true;
                }
            } catch (Throwable t) {
                logger.warn("Cannot access a ThreadMXBean method using class/interface" + iface.getName() + ": " + t);
                logger.warn(LogHelper.getStackTrace(t));
            }

            // next recursive level
            obtainThreadMxBeanMethods(iface, logIndent + "  ");
        }
        return allMethodsFound();
    }

    private boolean allMethodsFound() {
        return getThreadCpuTime != null && getThreadUserTime != null && getThreadAllocatedBytes != null;
    }

    // for given class invoke method with methodName by passing true as parameter, e.g.
    // ManagementFactory.getThreadMxBean().setThreadAllocatedMemoryEnabled(true);
    private void invoke(Class<?> iface, String methodName) {
        try {
            // Only the single boolean overload matches, for example
            // setThreadCpuTimeEnabled(boolean).
            Method m = iface.getMethod(methodName, boolean.class);
            m.setAccessible(true);
            m.invoke(threadMxBean, true);
        } catch (Throwable t) { // continue
            logger.info(LogHelper.getStackTrace(t));
        }
    }

    // get method which has thread id as one long parameter
    private Method getAccessibleMethod(Class<?> iface, String methodName) {
        try {
            // Only the overload taking one long thread id matches. A miss is expected for most
            // interfaces during the scan and yields null.
            Method m = iface.getMethod(methodName, long.class);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) { // method not contained in this interface
            logger.warn("Cannot get method=" + methodName + " in " + iface.getName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * "Returns the total CPU time for the current thread in nanoseconds. The returned value is of nanoseconds precision but not necessarily nanoseconds accuracy."
     * Nanoseconds precision is good enough
     *
     * @return "Returns -1 if the implementation does not measure thread CPU time."
     * To prevent a warning flood only for the first call -1 is returned, then
     * -2 to indicate a disabled mode
     */
    public long getCpuTime() {
        long result = getThreadMxLong(getThreadCpuTime);
        if (result == -1) {
            // After the first -1 the getter is dropped, so every later call returns -2 without
            // invoking again.
            getThreadCpuTime = null; // next time return -2
        }
        return result;
    }

    /**
     * "Returns the CPU time that the current thread has executed in user mode in nanoseconds. The returned value is of nanoseconds precision but not necessarily nanoseconds accuracy."
     * Nanoseconds precision is good enough
     *
     * @return "Returns -1 if the implementation does not measure thread CPU time."
     * To prevent a warning flood only for the first call -1 is returned, then
     * -2 to indicate a disabled mode
     */
    public long getUserTime() {
        long result = getThreadMxLong(getThreadUserTime);
        if (result == -1) {
            getThreadUserTime = null; // next time return -2
        }
        return result;
    }

    /**
     * "Returns an estimate of the total number of bytes of heap memory allocated by the thread since the thread was created
     * and not surrendered. This value may be an approximate and its accuracy is implementation dependent."
     *
     * @return "-1 if the implementation does not support measuring VM resources"
     * To prevent a warning flood only for the first call -1 is returned, then
     * -2 to indicate a disabled mode
     */
    public long getAllocatedBytes() {
        long result = getThreadMxLong(getThreadAllocatedBytes);
        if (result == -1) {
            getThreadAllocatedBytes = null; // next time return -2
        }
        return result;
    }

    // invoke method which returns a long and has one long parameter (thread id)
    private long getThreadMxLong(Method method) {
        // -2 means the getter was never found or was dropped after an earlier -1.
        if (method == null) {
            return -2;
        }
        try {
            // Measures threadToObserve by id, not the calling thread. Any caught failure returns
            // -1, which makes the public getters disable that measurement for good.
            return ((Long) method.invoke(threadMxBean, threadToObserve.getId())).longValue();
        } catch (IllegalAccessException e) {
            logger.warn(LogHelper.getStackTrace(e));
        } catch (IllegalArgumentException e) {
            logger.debug(LogHelper.getStackTrace(e));
        } catch (InvocationTargetException e) {
            logger.debug(LogHelper.getStackTrace(e));
        }
        return -1;
    }


    /**
     * @return String to log the observed thread
     */
    public String getLogString() {
        return getLogString(threadToObserve);
    }

    /**
     * @param threadToLog Thread to log, can be different from threadToObserve
     * @return String to log
     */
    public String getLogString(Thread threadToLog) {
        // A null argument falls back to the observed thread.
        if (threadToLog == null) {
            threadToLog = threadToObserve;
        }
        return LogHelper.getLogString(threadToLog, true);
    }

    /**
     * @param withData if data have to be added
     * @return String to log the observed thread and optionally data
     */
    public String getLogString(boolean withData) {
        StringBuilder sb = new StringBuilder();
        sb.append(getLogString(threadToObserve));
        if (withData) {
            // Reading the data has side effects: a getter returning -1 here switches to -2 for
            // every later caller.
            sb.append(" cpuTime=" + getCpuTime()).append(" userTime=" + getUserTime()).append(" allocatedBytes=" + getAllocatedBytes());
        }
        return sb.toString();
    }

    /**
     * @return information to control some thread execution (quota)
     */
    public ThreadMxInfo getThreadMxInfo() {
        // Each call takes a fresh snapshot with the current wall-clock time and the current thread
        // totals.
        return new ThreadMxInfo(this);
    }

    /**
     * @param tiStart start info to subtract, may be null
     * @return log string for thread MX bean current info (with runtime and data) relative to start info tiStart.
     * Only the difference is printed to compare with quotas
     */
    public String getCurrentInfoLogString(ThreadMxInfo tiStart) {
        ThreadMxInfo ti = getThreadMxInfo();
        if (tiStart != null) {
            // Only the fresh snapshot is changed; tiStart is left as it was.
            ti.subtract(tiStart);
        }
        return ti.getLogString();
    }
}
