/*
 * Records one test-case execution of a scriptlet: when it was submitted, started and ended, its
 * thread and resource deltas, the content it produced, and flags for done, cancelled, over-limit
 * and stopped. Setters fill the record, addToElement writes it as dom4j XML, and the Node
 * constructor reads it back. getTestState derives a single outcome from the flags and from a
 * comparison with the test case's expected result. The static HTML helpers build a report table: a
 * header row, an averaged stats row per test name, and hidden per-run rows that the stats row
 * toggles.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptletTestCase;
import com.melvaza.livesite.runtime.page.contentscriptlet.mxbean.ThreadMxInfo;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * report elements for test cases (each has an own test case object)
 * 
 */
public class TestCaseInfo implements Comparable<TestCaseInfo>
{
   private static final String NODE_UUID = "uuid";
   private static final String NODE_SUBMITTED = "submitted";
   private static final String NODE_TIMEOUTSECS = "timeoutSecs";
   private static final String NODE_THREAD_ID = "threadId";
   private static final String NODE_STARTED = "started";
   private static final String NODE_ENDED = "ended";
   private static final String NODE_WAIT_FOR_THREAMONITOR = "threadMonitor";
   private static final String NODE_INTERPRETED_CONTENT = "interpretedContent";
   private static final String NODE_FUTURE_DONE = "futureDone";
   private static final String NODE_RUN_TO_END = "runToEnd";
   private static final String NODE_EXCEEDS_LIMITS = "exceedsLimits";
   private static final String NODE_STOPPED = "stopped";
   private static final String NODE_INFO = "info";

   public static String getXmlElementName()
   {
      return xmlElementName;
   }
   /**
    * Element name under which addToElement writes each record.
    */
   private static String xmlElementName = "testCaseInfo"; 

   public String getUuid()
   {
      return uuid;
   }
   public DeclaredContentScriptletTestCase getTestCase()
   {
      return testCase;
   }
   public long getSubmitted()
   {
      return submitted;
   }
   public long getTimeoutSecs()
   {
      return timeoutSecs;
   }

   public void setThreadId(long threadId)
   {
      this.threadId = threadId;
   }
   public long getThreadId()
   {
      return threadId;
   }
   public long getStarted()
   {
      return started;
   }
   /**
    * Stamps the current wall-clock time instead of taking an argument, unlike setEnded.
    */
   public void setStarted()
   {
      this.started = System.currentTimeMillis();
   }
   public long getEnded()
   {
      return ended;
   }
   public void setEnded(long ended)
   {
      this.ended = ended;
   }
   public void setThreadDeltaInfo(ThreadMxInfo threadDeltaInfo)
   {
      this.threadDeltaInfo = threadDeltaInfo;
   }
   public ThreadMxInfo getThreadDeltaInfo()
   {
      return threadDeltaInfo;
   }
   public void setInterpretedContent(String interpretedContent)
   {
      this.interpretedContent = interpretedContent;
   }
   public String getInterpretedContent()
   {
      return interpretedContent;
   }
   public void setFutureDone()
   {
      this.futureDone = true;
   }
   public boolean isFutureDone()
   {
      return futureDone;
   }
   public void setRunToEnd()
   {
      this.runToEnd = true;
   }
   public boolean isRunToEnd()
   {
      return runToEnd;
   }
   public void setWaitForThreadMonitor(long waitForThreadMonitor)
   {
      this.waitForThreadMonitor = waitForThreadMonitor;
   }

   public long getWaitForThreadMonitor()
   {
      return waitForThreadMonitor;
   }
   public void setFutureCancelled()
   {
      futureCancelled = true;
   }
   public boolean isFutureCancelled()
   {
      return futureCancelled;
   }
   public void setExceedsLimits()
   {
      exceedsLimits = true;
   }
   public boolean isExceedsLimits()
   {
      return exceedsLimits;
   }
   public void setStopped()
   {
      stopped = true;
   }
   public boolean isStopped()
   {
      return stopped;
   }
   public void addInfo(String myInfo)
   {
      // Appends rather than replaces, so repeated calls accumulate text onto the initial empty
      // string.
      info += myInfo;
   }
   public String getInfo()
   {
      return info;
   }

   /**
    * Zero, false and null mean unset: addToElement omits such fields and the Node constructor
    * restores them as these defaults.
    */
   private String uuid = null;
   private DeclaredContentScriptletTestCase testCase = null;
   private long submitted = 0;
   private long timeoutSecs = 0;
   private long threadId = 0;
   private long started = 0;
   private long ended = 0;
   private ThreadMxInfo threadDeltaInfo = null; 
   private String interpretedContent = null;
   private boolean futureDone = false;
   private boolean runToEnd = false;
   private long waitForThreadMonitor = 0;
   private boolean futureCancelled;
   private boolean exceedsLimits = false;
   private boolean stopped = false;
   private String info = "";


   public TestCaseInfo(DeclaredContentScriptletTestCase testCase, long submitted, long timeoutSecs)
   {
      this();
      // Each newly submitted record gets a random UUID, while records rebuilt from XML keep the
      // stored one or null.
      uuid = UUID.randomUUID().toString();
      this.testCase = testCase;
      this.submitted = submitted;
      this.timeoutSecs = timeoutSecs;
   }
   private TestCaseInfo()
   {
      this.timeoutSecs = 0;
   }
   
   /**
    * Reads the child elements written by addToElement and uses 0, false or null for any that are
    * absent; the nested test case and thread delta are rebuilt only when their elements exist.
    */
   public TestCaseInfo(Node node)
   {
      this();
      this.uuid = XmlHelper.getNodeText(node, NODE_UUID, null);
      this.submitted = XmlHelper.getNodeTextAsLong(node, NODE_SUBMITTED, 0);
      this.timeoutSecs = XmlHelper.getNodeTextAsLong(node, NODE_TIMEOUTSECS, 0);
      this.threadId = XmlHelper.getNodeTextAsLong(node, NODE_THREAD_ID, 0);
      this.started = XmlHelper.getNodeTextAsLong(node, NODE_STARTED, 0);
      this.ended = XmlHelper.getNodeTextAsLong(node, NODE_ENDED, 0);
      this.waitForThreadMonitor = XmlHelper.getNodeTextAsLong(node, NODE_WAIT_FOR_THREAMONITOR, 0);
      this.interpretedContent = XmlHelper.getNodeText(node, NODE_INTERPRETED_CONTENT, null);
      this.futureDone = XmlHelper.getNodeTextAsBoolean(node, NODE_FUTURE_DONE, false);
      this.runToEnd = XmlHelper.getNodeTextAsBoolean(node, NODE_RUN_TO_END, false);
      this.exceedsLimits = XmlHelper.getNodeTextAsBoolean(node, NODE_EXCEEDS_LIMITS, false);
      this.stopped = XmlHelper.getNodeTextAsBoolean(node, NODE_STOPPED, false);
      this.info = XmlHelper.getNodeText(node, NODE_INFO, null);
      
      Node subnode = node.selectSingleNode(DeclaredContentScriptletTestCase.getXmlElementName());
      if (subnode != null)
      {
         testCase = new DeclaredContentScriptletTestCase(subnode, null);
      }

      subnode = node.selectSingleNode(ThreadMxInfo.getXmlElementName());
      if (subnode != null)
      {
         threadDeltaInfo = new ThreadMxInfo(subnode);
      }
   }

   /**
    * Writes only fields that differ from their unset defaults, with numbers as decimal text and
    * set flags as "1"; the nested test case and thread delta elements come last.
    */
   public void addToElement(Element parentElement)
   {
      Element infoElement = parentElement.addElement(xmlElementName);
      if (this.uuid != null)
      {
         infoElement.addElement(NODE_UUID).addCDATA(uuid);
      }
      if (this.submitted != 0)
      {
         infoElement.addElement(NODE_SUBMITTED).addCDATA(submitted + "");
      }
      if (this.timeoutSecs != 0)
      {
         infoElement.addElement(NODE_TIMEOUTSECS).addCDATA(timeoutSecs + "");
      }
      if (this.threadId != 0)
      {
         infoElement.addElement(NODE_THREAD_ID).addCDATA(threadId + "");
      }
      if (this.started != 0)
      {
         infoElement.addElement(NODE_STARTED).addCDATA(started + "");
      }
      if (this.ended != 0)
      {
         infoElement.addElement(NODE_ENDED).addCDATA(ended + "");
      }
      if (this.waitForThreadMonitor != 0)
      {
         infoElement.addElement(NODE_WAIT_FOR_THREAMONITOR).addCDATA(waitForThreadMonitor + "");
      }
      if (this.interpretedContent != null)
      {
         infoElement.addElement(NODE_INTERPRETED_CONTENT).addCDATA(interpretedContent);
      }
      if (this.futureDone)
      {
         infoElement.addElement(NODE_FUTURE_DONE).addCDATA("1");
      }
      if (this.runToEnd)
      {
         infoElement.addElement(NODE_RUN_TO_END).addCDATA("1");
      }
      if (this.exceedsLimits)
      {
         infoElement.addElement(NODE_EXCEEDS_LIMITS).addCDATA("1");
      }
      if (this.stopped)
      {
         infoElement.addElement(TestCaseInfo.NODE_STOPPED).addCDATA("1");
      }
      if (this.info != null)
      {
         infoElement.addElement(NODE_INFO).addCDATA(info);
      }
      if (testCase != null)
      {
         testCase.addToElement(infoElement);
      }
      if (threadDeltaInfo != null)
      {
         threadDeltaInfo.addToElement(infoElement);
      }
   }

   /**
    * test ok or not ok
    * 
    * @return NOT_DONE if test is not done
    */
   public TestState getTestState()
   {
      // Checks run in priority order: stopped, then over limit, then cancelled, then not done, so
      // a stopped run that also exceeded limits reports STOPPED. Only a done run reaches the
      // content comparison.
      if (this.isStopped())
         return TestState.STOPPED;
      if (this.exceedsLimits)
         return TestState.LIMIT_EXCEED;
      if (futureCancelled)
         return TestState.CANCELLED;
      if (!this.futureDone)
         return TestState.NOT_DONE;

      String expectedResult = getTestCase() != null ? getTestCase().getExpectedResult() : null;
      if (this.interpretedContent != null && expectedResult != null)
      {
         // Accepts an exact match or a whole-string regular-expression match against the expected
         // result; for example, an expected "Total: \d+" accepts "Total: 42". A missing expected
         // result or missing content falls through to NOT_OK.
         if (this.interpretedContent.equals(expectedResult) || this.interpretedContent.matches(expectedResult))
         {
            return TestState.OK;
         }
      }

      return TestState.NOT_OK;
   }

   /**
    * Writes eleven header cells; reportAsHtmlRow writes eleven cells in the same order, with the
    * completion status under Info and the info text plus content under Content.
    */
   public static void appendHeaderLine(StringBuilder sb)
   {
      sb.append("<tr>");
      appendTdEm(sb, "Name");
      appendTdEm(sb, "State");
      appendTdEm(sb, "Time ms");
      appendTdEm(sb, "Cpu Time ms");
      appendTdEm(sb, "Allocation KB");
      appendTdEm(sb, "Waits ms/ms");
      appendTdEm(sb, "Start");
      appendTdEm(sb, "End");
      appendTdEm(sb, "Thread");
      appendTdEm(sb, "Info");
      appendTdEm(sb, "Content");
      sb.append("</tr>");
   }

   /**
    * Each column averages over stat.getCount(). The cpu column then divides by a million to give
    * the header's ms, and allocation divides by 1024 for KB; for example, 3 runs totalling
    * 45,000,000 cpu units show 15.
    */
   public static void appendStatsLine(StringBuilder sb, TestStatisticsData stat)
   {
      sb.append("<tr>");
      // Clicking the name cell toggles every per-run row whose type attribute is testcase-<name>,
      // which matches the hidden rows that reportAsHtmlRow writes.
      sb.append("<td onclick=\"jQuery('tr[type=&quot;testcase-" + stat.getName()
            + "&quot;]').toggle();\"><b>" + stat.getName() + " (avg)</b></td>");
      appendTdEm(sb, "" + stat.getStatesString());
      appendTdEm(sb, (stat.getExcutionDuration() / stat.getCount()) + "");
      appendTdEm(sb, (stat.getCpuTime() / stat.getCount() / 1000000) + "");
      appendTdEm(sb, (stat.getBytesAllocated() / stat.getCount() / 1024) + "");
      appendTdEm(
            sb,
            (stat.getWaitSubmit2Start() / stat.getCount()) + " / "
                  + (stat.getWaitForThreadMonitor() / stat.getCount()));

      sb.append("</tr>");
      sb.append("<tr></tr>");
   }

   public void reportAsHtmlRow(StringBuilder sb, Calendar calendar)
   {
      String name = testCase != null ? testCase.getName() : " -no name- ";
      // Rows start hidden and share a type attribute with their stats row, so the jQuery toggle
      // there can show them.
      sb.append("<tr type=\"testcase-" + name + "\" style=\"display: none;\">");

      appendTd(sb, name);
      appendTd(sb, (getTestState() == TestState.OK) ? "OK" : "<b>" + getTestState() + "</b>");
      // Unset times count as now, so a run still going shows the time so far; for example, started
      // at 1000, not ended, and now 1500 gives 500.
      appendTd(sb, (longOrNow(this.ended) - longOrNow(this.started)) + "");
      if (threadDeltaInfo != null)
      {
         appendTd(sb, threadDeltaInfo.getThreadCpuTime() / 1000000 + "");
         appendTd(sb, threadDeltaInfo.getThreadAllocatedBytes() / 1024 + "");
      }
      else
      {
         appendTd(sb, "???");
         appendTd(sb, "???");
      }
      // Shows the submit-to-start delay and then the stored thread-monitor wait, matching the two
      // figures of the Waits column.
      appendTd(sb, (longOrNow(this.started) - longOrNow(this.submitted)) + " / " + this.waitForThreadMonitor);
      appendTd(sb, (this.started != 0) ? getDateString(calendar, this.started) : "NOT STARTED");
      appendTd(sb, (this.ended != 0) ? getDateString(calendar, this.ended) : "NOT ENDED");
      appendTd(sb, "" + this.threadId);
      // A done run leaves this cell empty; an unfinished one shows CANCELLED if its future was
      // cancelled, otherwise NOT FINISHED.
      appendTd(sb, this.futureDone ? "" : (futureCancelled ? "CANCELLED" : "NOT FINISHED"));

      // Content appears only for runs that are not OK. It is HTML-encoded through the sanitizing
      // method named forHtml when XmlHelper finds one, and the raw content is used if that method
      // is absent or the call throws.
      if (getTestState() != TestState.OK)
      {
         String result;
         Method method = XmlHelper.getSanitizingMethod("forHtml");
         try
         {
            result = method == null ? this.interpretedContent : (String) method.invoke(null, this.interpretedContent);
         }
         catch (Exception e)
         {
            result = this.interpretedContent;
         }
         appendTd(sb, this.info + result);
      }
      else
      {
         appendTd(sb, this.info);
      }

      sb.append("</tr>");
   }

   /**
    * Treats 0 as not yet recorded and substitutes the current time in ms.
    */
   public long longOrNow(long value)
   {
      return value != 0 ? value : System.currentTimeMillis();
   }

   /**
    * Writes no zero padding, so 9:05:03.007 appears as 9:5:3.7, and it mutates the calendar passed
    * in.
    */
   private String getDateString(Calendar calendar, long millis)
   {
      calendar.setTimeInMillis(millis);
      return calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":"
            + calendar.get(Calendar.SECOND)
            + "." + calendar.get(Calendar.MILLISECOND);
   }

   private static void appendTd(StringBuilder sb, String text)
   {
      sb.append("<td>").append(text).append("</td>");
   }

   private static void appendTdEm(StringBuilder sb, String text)
   {
      sb.append("<td><b>").append(text).append("</b></td>");
   }
   @Override
   public int compareTo(TestCaseInfo other)
   {
      // orders by test case name, then by submit time; missing names compare as equal
      if (this.testCase != null)
      {
         // When names tie, submit time decides; for example, two runs named "a" submitted at 100
         // and 200 put the one at 100 first.
         if (this.testCase.getName() != null && other.testCase != null && other.testCase.getName() != null)
         {
            int result = this.testCase.getName().compareTo(other.testCase.getName());
            if (result == 0)
            {
               return this.submitted == other.submitted ? 0 : (this.submitted > other.submitted ? 1 : -1);
            }
            else
            {
               return result;
            }
         }
         else
         {
            return 0;
         }
      }
      else
      {
         return 0;
      }
   }
}
