package com.melvaza.livesite.runtime.page.contentscriptlet.mxbean;

import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.ContentScriptletConfiguration;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import org.apache.commons.logging.Log;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class is a holder for information obtained via Thread MX bean.
 * It is used in many use cases to set a quota, perform delta,
 * prepare output of scriptlet activity for debugging and statistics, etc.
 */
public class ThreadMxInfo {

    // xml element name when written as xml
    private static String xmlElementName = "threadinfo";

    /**
     * Convert nanoseconds to milliseconds (which is the default common time unit)
     */
    public final static long NANO_TO_MILLI = 1000000L;

    /**
     * Convert bytes to kilobytes
     */
    public final static long BYTE_TO_KB = 1024L;

    private final static String NODE_RUN_TIME = "runTime";
    private final static String NODE_CPU_TIME = "cpuTime";
    private final static String NODE_USER_TIME = "userTime";
    private final static String NODE_ALOOCATED_BYTES = "allocatedBytes";

    /**
     * Holds an absolute timestamp when taken from the bean, an absolute deadline when built by
     * getDefaultMaxInfo, or a duration after subtract.
     */
    private long runTime;        // run time in milliseconds, see System.currentTimeMillis()
    private long  cpuTime;        // CPU time in nanoseconds
    private long  userTime;       // user time in nanoseconds
    private long  allocatedBytes;
    private Thread thread;        // optional; only the creator knows which thread it applies to

    /**
     * @return xml element name to write in xml files
     */
    public static String getXmlElementName(){
        return xmlElementName;
    }
    public long getRunTime()             { return runTime; }
    public void setRunTime(long runTime) { this.runTime=runTime; }
    public long getThreadCpuTime() { return cpuTime; }
    public long getThreadUserTime() { return userTime; }
    public long getThreadAllocatedBytes() { return allocatedBytes; }
    public void setThread(Thread thread) { this.thread=thread; }

    /**
     * Constructs object with all fields
     * @param runTime        run time in milliseconds, see System.currentTimeMillis()
     * @param cpuTime        CPU time in nanoseconds
     * @param userTime       user time in nanoseconds
     * @param allocatedBytes             memory bytes allocated by the thread in bytes
     */
    public ThreadMxInfo(long runTime, long cpuTime, long userTime, long allocatedBytes) {
        this.runTime=runTime;
        this.cpuTime=cpuTime;
        this.userTime=userTime;
        this.allocatedBytes=allocatedBytes;
        this.thread=null;
    }

    /**
     * Constructs object based on ThreadMxBean
     * @param beanAccess   access to thread MX bean
     */
    public ThreadMxInfo(ThreadMxBeanAccess beanAccess) {
        // Values taken from the bean may be the sentinels -1 or -2 when measurement is
        // unavailable.
        this( System.currentTimeMillis(),
              beanAccess.getCpuTime(),
              beanAccess.getUserTime(),
              beanAccess.getAllocatedBytes());
        this.thread=beanAccess.getThreadToObserve();
    }

    /**
     * Constructs ThreadMxInfo from info written as xml
     * @param node node containing the info
     */
    public ThreadMxInfo(Node node){
        // Missing elements read as 0, which matches addToElement leaving out zero fields, so a
        // round trip keeps the values.
        this.runTime        = XmlHelper.getNodeTextAsLong(node,NODE_RUN_TIME,0);
        this.cpuTime        = XmlHelper.getNodeTextAsLong(node,NODE_CPU_TIME,0);
        this.userTime       = XmlHelper.getNodeTextAsLong(node,NODE_USER_TIME,0);
        this.allocatedBytes = XmlHelper.getNodeTextAsLong(node,NODE_ALOOCATED_BYTES,0);
        this.thread=null;
    }

    /**
     * Updated ThreadMxInfo to remove sub information for delta
     * @param sub  ThreadMxInfo to be subtracted
     * @return this
     */
    public ThreadMxInfo subtract(ThreadMxInfo sub){
        if( sub!=null ) {
            // usual use: this is more recent than sub

            this.runTime        -= sub.runTime;
            this.cpuTime        -= sub.cpuTime;
            this.userTime       -= sub.userTime;
            this.allocatedBytes -= sub.allocatedBytes;
        }
        return this;
    }

    /**
     * @param ref ThreadMxInfo to check boundaries
     * @return true if this exceeds boundary defined by ref
     */
    public boolean exceeds( ThreadMxInfo ref ) {
        // Reaching a limit counts as exceeding it, and one field is enough. For runTime this
        // compares times directly. With ref from getDefaultMaxInfo, this must hold an absolute
        // time, not a delta, for the check to act as a timeout.
        return ref==null ||  // no boundary information counts as exceeded
               this.runTime>=ref.runTime ||
               this.cpuTime>=ref.cpuTime ||
               this.userTime>=ref.userTime ||
               this.allocatedBytes>=ref.allocatedBytes;
    }

    /**
     * @return string to write in log statements
     */
    public String getLogString() {
        // Integer division truncates, for example 1,999,999 ns gives 1 ms and 1023 bytes gives 0
        // KB.
        return "cpuTime="+(cpuTime/NANO_TO_MILLI)+" ms"+
               " run="+runTime+" ms"+
               " user="+(userTime/NANO_TO_MILLI)+" ms"+
               " bytesAllocated="+(allocatedBytes/BYTE_TO_KB)+" KB"+
                (thread==null ? "" : LogHelper.getLogString(thread,true));
    }

    /**
     * This gets parameters from the configuration and returns a ThreadMxInfo containing threshold values
     * "scriptletRunTimeOutSecs", "scriptletLimitCpuTimeMillis" and "scriptletLimitMemoryMB"
     * which should apply for every instance.
     * The run time limit is absolute (current time plus time out), the user time limit equals the CPU time limit.
     *
     * @param configuration scriptlet configuration containing parameter values
     * @return Default quotas
     */
    public static ThreadMxInfo getDefaultMaxInfo( ContentScriptletConfiguration configuration ) {
        // With the fallback values: 20 s is 20,000 ms, 2000 ms is 2,000,000,000 ns, and 100 MB is
        // 104,857,600 bytes.
        long runTime        = XmlHelper.toPositiveLong( configuration.getParam("scriptletRunTimeOutSecs")    , 20    )*1000;          // in millisecond
        long cpuTime        = XmlHelper.toPositiveLong( configuration.getParam("scriptletLimitCpuTimeMillis")    , 2000  )*NANO_TO_MILLI; // in nanoseconds
        long allocatedBytes = XmlHelper.toPositiveLong( configuration.getParam("scriptletLimitMemoryMB")      , 100   )*1024*1024;     // in bytes
        // The deadline is fixed at call time, for example now + 20,000 ms. The user time limit
        // reuses the CPU limit, since user time is part of CPU time.
        return new ThreadMxInfo(runTime+System.currentTimeMillis(), cpuTime, cpuTime, allocatedBytes);
    }

    /**
     * @param maxInfo contains boundary values
     * @return String to log current exceed state in log format
     */
    public String getExceedStateLogString( ThreadMxInfo maxInfo ) {
        // Each part starts with a space so the parts concatenate cleanly. User time is tested
        // against the CPU limit and reported only when CPU time has not already been reported.
        return maxInfo==null ? " no boundary information" :
               ( cpuTime    >=maxInfo.cpuTime        ? " cpuTime time "   +(cpuTime/NANO_TO_MILLI)+" >= "+(maxInfo.cpuTime   /NANO_TO_MILLI)+" ms" : "" )+
               ( runTime    >=maxInfo.runTime                             ? " run time "      +  runTime                        +" >= "+ maxInfo.runTime           +" ms" : "" )+
               ( userTime   >=maxInfo.cpuTime && cpuTime<maxInfo.cpuTime ? " user time "     +(userTime /NANO_TO_MILLI)+" >= "+(maxInfo.userTime  /NANO_TO_MILLI)+" ms" : "" )+
               ( allocatedBytes>=maxInfo.allocatedBytes                  ? " memory "         +(allocatedBytes /BYTE_TO_KB)+" >= "+(maxInfo.allocatedBytes/BYTE_TO_KB)+" KB" : "" );
    }

    /**
     * @param infoElement to which an xml element representing this object is added
     */
    public void addToElement( Element infoElement ) {
         Element myElement = infoElement.addElement(xmlElementName);
         // Zero fields are omitted. The Node constructor reads them back as 0.
         if( runTime!=0        ) myElement.addElement(NODE_RUN_TIME).addCDATA(""+runTime);
         if( cpuTime!=0        ) myElement.addElement(NODE_CPU_TIME).addCDATA(""+cpuTime);
        if( userTime!=0       ) myElement.addElement(NODE_USER_TIME).addCDATA(""+userTime);
        if( allocatedBytes!=0 ) myElement.addElement(NODE_ALOOCATED_BYTES).addCDATA(""+ allocatedBytes);
    }

    /**
     * Get current thread MX Info and log the delta with startInfo.
     * This relies on threadMonitor services
     * @param logger the logger, optional, if null or not in info nothing is logged
     * @param text introduction text for logger
     * @param threadMonitor the threadMonitor
     * @param startInfo the start information, to obtain a delta. If null, startInfo only reflects current status
     * @return the current thread information, to become startInfo in next round
     */
    public static ThreadMxInfo getCurrentThreadMxInfoAndLogDelta( Log logger, String text, ThreadMonitor threadMonitor, ThreadMxInfo startInfo) {
        // Without a monitor nothing is logged and startInfo is returned unchanged.
        if( threadMonitor==null ) {
            return startInfo;
        } else {
            if( logger!=null && logger.isInfoEnabled()) {
                // This snapshot is used only for the log, because subtract changes it in place.
                ThreadMxInfo currentInfo = threadMonitor.getMonitoredThreadMxInfo();
                logger.info(text + "thread delta: " + (currentInfo==null ? "???" : currentInfo.subtract(startInfo).getLogString()));
            }
            // A second fresh snapshot is returned, so it stays absolute and can serve as the next
            // startInfo.
            return threadMonitor.getMonitoredThreadMxInfo();
        }
    }
}
