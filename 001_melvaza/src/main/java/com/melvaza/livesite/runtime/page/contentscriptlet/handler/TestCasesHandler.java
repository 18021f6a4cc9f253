/*
 * Runs declared content-scriptlet test cases on an executor and writes an HTML report of their
 * outcome into the page result. interpretContentScriptletInstance drives the run.
 * submitTestCaseCallables picks test cases from the pool, submits one callable per run and records
 * a TestCaseInfo for each. waitForTestExecution polls until every future has finished or a shared
 * deadline passes, then checkDoneTests reads each result document and updates the matching info.
 * reportTestCases then summarizes all infos. The info map and the futures list are filled in the
 * same loop, and checkDoneTests relies on that shared order to pair them.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.handler;

import com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletCallable;
import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletInstance;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.ContentScriptletConfiguration;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptletTestCase;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletExecutors;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.TestCaseInfo;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.TestState;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.TestStatisticsData;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.Future;

import org.dom4j.Document;
import org.dom4j.Node;

public class TestCasesHandler extends AbstractContentScriptletHandler
{
  /**
   * Parameter name for the timeout in seconds; the overall run falls back to 300 seconds, while
   * each submitted callable reads the same parameter with a fallback of 0.
   */
  private static final String PARAM_TIMEOUT = "timeout";

  /**
   * defines the handler for the given content scriptlet request
   * 
   * @param cr
   *          the carrier to exchange information with the interpret methods of
   *          this content scriptlet handler
   * @param csi
   *          the current content scriptlet instance data structure, with
   *          information on the names and parameters of this content scriptlet in the content
   * @return the corrected currentOffset - the end of the current content scriptlet is remembered
   *         as the start point for the next iteration
   */
  @Override
  public int interpretContentScriptletInstance(HandlerContext cr, ContentScriptletInstance csi, int currentOffset)
  {
    ContentScriptletContext ctx = cr.getScriptletContext();
    // Keyed by test case uuid. Submission fills it, checkDoneTests updates entries by uuid, and
    // the report reads every entry. Entries keep the submission order of the futures.
    Map<String, TestCaseInfo> testCaseInfos = new LinkedHashMap<>();

    try
    {
      int timeoutSecs = XmlHelper.parseToInt(csi.getParameter(PARAM_TIMEOUT), 300);
      // Absolute deadline in milliseconds shared by submission and waiting; with timeout=60 it
      // lies 60000 ms after now.
      long timeoutEndTime = System.currentTimeMillis() + timeoutSecs * 1000;
      logger.info("defined timeout=" + timeoutSecs + " s");
      List<Future<Document>> futures = submitTestCaseCallables(csi, ctx, testCaseInfos, timeoutEndTime);
     
      if (futures != null)
      {
        waitForTestExecution(csi, futures, testCaseInfos, timeoutEndTime);
      }
      StringBuilder sb = reportTestCases(testCaseInfos, csi.getTimedOut());
      cr.appendToResult(sb.toString());
    }
    catch (Throwable t)
    {
      cr.appendToResult("Unexpected error running test cases: " + t.getMessage());
      logger.error("Unexpected error running test cases: " + t.getMessage());
      logger.error(LogHelper.getStackTrace(t));
    }
    // Computed even after an error, so the next iteration resumes after this scriptlet's end
    // instead of reinterpreting it.
    currentOffset = csi.getOffsetEnd() - cr.getRelativeOffset();

    return currentOffset;
  }




  private StringBuilder reportTestCases(Map<String, TestCaseInfo> testCaseInfos, long timedOutSeconds)
  {
    StringBuilder sb = new StringBuilder();
    // One counter per TestState, indexed by getIndex(), so the summary below can print per-state
    // totals in enum order.
    final int[] results = new int[TestState.values().length];

    for (TestCaseInfo info: testCaseInfos.values())
    {
      results[info.getTestState().getIndex()]++;
    }

    sb.append("<hr />");
    sb.append("<h4>Test cases information</h4>").append("<p>Results of " + testCaseInfos.size() + " test case pool " + "executions:");
    if (timedOutSeconds > 0l)
    {
      sb.append("<br />Timed out after " + timedOutSeconds + " s");
    }
    for (TestState ts : TestState.values())
    {
      // States with no test case are left out of the summary.
      if (results[ts.getIndex()] != 0)
      {
        sb.append("</br>" + ts + ": " + results[ts.getIndex()]);
      }
    }
    sb.append("</p><table>");
    // Rows are grouped by name below, so this ordering must place entries with the same test case
    // name next to each other for each group to get a single stats line.
    SortedSet<Map.Entry<String, TestCaseInfo>> sortedTestCaseInfos = LogHelper.entriesSortedByValues(testCaseInfos);
    Calendar calendar = Calendar.getInstance();
    TestStatisticsData stat = new TestStatisticsData();

    TestCaseInfo.appendHeaderLine(sb);
    for (Map.Entry<String, TestCaseInfo> entry: sortedTestCaseInfos)
    {
      TestCaseInfo info = entry.getValue();
      if (info.getTestCase() == null)
      {
        continue;
      }
      /* not the first iteration and a new test case was found */
      if (!stat.getName().isEmpty() && !stat.getName().equals(info.getTestCase().getName()))
      {
        TestCaseInfo.appendStatsLine(sb, stat);
        stat.reset();
      }
      stat.setName(info.getTestCase().getName());
      stat.setCount(stat.getCount() + 1);
      // longOrNow substitutes a value for unset timestamps, so runs still in progress still add a
      // duration rather than being skipped.
      stat.setExcutionDuration(stat.getExcutionDuration() + info.longOrNow(info.getEnded()) - info.longOrNow(info.getStarted()));
      stat.setWaitSubmit2Start(stat.getWaitSubmit2Start() + info.longOrNow(info.getStarted()) - info.longOrNow(info.getSubmitted()));
      stat.setWaitForThreadMonitor(stat.getWaitForThreadMonitor() + info.getWaitForThreadMonitor());
      stat.getTestStateIndexes()[info.getTestState().getIndex()]++;
      if (info.getThreadDeltaInfo() != null)
      {
        stat.setCpuTime(stat.getCpuTime() + info.getThreadDeltaInfo().getThreadCpuTime());
        stat.setBytesAllocated(stat.getBytesAllocated() + info.getThreadDeltaInfo().getThreadAllocatedBytes());
      }
      info.reportAsHtmlRow(sb, calendar);
    }
    // Flushes the stats of the last group, which the name-change check inside the loop never
    // reaches.
    TestCaseInfo.appendStatsLine(sb, stat);
    sb.append("</table>");
    sb.append("<hr />");
    return sb;
  }

  private void waitForTestExecution(ContentScriptletInstance csi, List<Future<Document>> futures, Map<String, TestCaseInfo> testCaseInfos,
      long timeoutEndTime)
  {
    final Object waitMonitor = new Object(); // Monitor used for the timed waits.
    boolean ok=false;
    do
    {

      logger.info("Wait for submitted testcases");
      // The do-while polls at least once, even if the deadline has already passed during
      // submission.
      ok = areAllFuturesDoneOrCancel(futures, waitMonitor);
    }
    while (!ok && timeoutEndTime>=System.currentTimeMillis());

    logger.info("Check results of done test cases");
    int unexpectedResults = checkDoneTests(futures, testCaseInfos);

    int timeoutSecs = XmlHelper.parseToInt(csi.getParameter(PARAM_TIMEOUT), 300);
    // The start time is rebuilt from the deadline and the same timeout parameter, so timeUsed is
    // measured from the start of submission, not from the start of waiting.
    long restoredStartTime = timeoutEndTime-timeoutSecs*1000;
    long timeUsed = (System.currentTimeMillis() - restoredStartTime) / 1000l;
    if (!ok)
    {
      // The elapsed seconds recorded here are what reportTestCases receives through
      // csi.getTimedOut() and prints as "Timed out after".
      csi.setTimedOut(timeUsed);
    }
    logger.info("testContentScriptlets timeUsed=" + timeUsed + " s" + (ok? "done" : "timed out (" + timeoutSecs + " s") + ", unexpectedResults=" + unexpectedResults);
  
  }

  private boolean areAllFuturesDoneOrCancel(List<Future<Document>> futures, final Object waitMonitor)
  {
    boolean ok = false;
    // Pauses on the private monitor before each check, so the caller's loop does not spin.
    LogHelper.wait(300, waitMonitor, logger);
    ok = true;
    logger.info("waitAndCheck loop");
    for (Future<Document> future: futures)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("waitAndCheck done/cancelled=" + future.isDone() + "/" + future.isCancelled() + ": " + future);
      }
      // Returns false at the first unfinished future; an empty list counts as all finished.
      if (!(future.isDone() || future.isCancelled()))
      {
        ok = false;
        break;
      }                  
    }
    return ok;
  }




  private List<Future<Document>> submitTestCaseCallables(ContentScriptletInstance csi, ContentScriptletContext ctx, Map<String, TestCaseInfo> testCaseInfos,
      long timeoutEndTime)
  {
    List<Future<Document>> futures = new ArrayList<Future<Document>>();
    try
    {
      final Object waitMonitor = new Object(); // Monitor used for the timed waits.
      List<DeclaredContentScriptletTestCase> testCasePool = getTestCasePool(csi.getParameter("tests"), ctx.getConfiguration());
      if (testCasePool == null || testCasePool.isEmpty())
      {
        logger.info("Cannot submit test cases: No testcases defined or active.");
      }
      else
      {

        DeclaredContentScriptletTestCase testCase = null;
        // Without a "number" parameter each pool entry runs three times on average, e.g. a pool of
        // 4 gives 12 submissions.
        int numberOfTests = XmlHelper.parseToInt(csi.getParameter("number"), testCasePool.size() * 3);

        logger.info("Testcase pool size=" + testCasePool.size() + ". Submit testcases number=" + numberOfTests);
        for (int i = 0; i < numberOfTests; ++i)
        {
          // The first pool-size submissions take the cases in pool order, so every case runs at
          // least once when enough submissions are requested; later ones are drawn at random.
          testCase = (i < testCasePool.size()) ? testCasePool.get(i) : getRandomTestCase(testCasePool);
          long timeoutSecs  = XmlHelper.parseToLong(csi.getParameter("timeout"), 0l);
          TestCaseInfo testCaseInfo = new TestCaseInfo(testCase, System.currentTimeMillis(), timeoutSecs);
          ContentScriptletContext myContext = ctx.clone(testCase.getContentSnippet());
          myContext.setTestCaseInfo(testCaseInfo);

          // The info is stored before submission so the map order matches the futures order used
          // by checkDoneTests.
          testCaseInfos.put(testCaseInfo.getUuid(), testCaseInfo);
          ContentScriptletCallable myCallable = new ContentScriptletCallable(myContext, testCase.getName());
          logger.info("Submit test to " + ContentScriptletExecutors.getExecutorServiceForScriptlets() + ": " + myCallable);
          Future<Document> callableResult = ContentScriptletExecutors.submitScriptlet(myCallable, timeoutSecs);
          myCallable.setMyFuture(callableResult);
          futures.add(callableResult);
          LogHelper.wait(10, waitMonitor, logger);
          // The deadline is checked after each submission, so at least one case is submitted even
          // when little time is left.
          if (timeoutEndTime< System.currentTimeMillis())
          {
            logger.info("testContentScriptlets timed out, not all tests submitted");
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Failures are only logged; the futures submitted so far are still returned and waited for.
      logger.warn("Exception thrown: " + e + " - " + e.getMessage() + "\n" + LogHelper.getStackTrace(e));
    }
    return futures;
  }




  private List<DeclaredContentScriptletTestCase> getTestCasePool(String tests, ContentScriptletConfiguration configuration)
  {
    List<DeclaredContentScriptletTestCase> testCasePool = null;

    if (tests != null && !tests.isEmpty())
    {
      testCasePool = new ArrayList<DeclaredContentScriptletTestCase>();
      // Names are separated by semicolons; unknown names are skipped and repeated names add the
      // case again, e.g. "a;a;x" with x unknown gives [a, a].
      String[] testNames = tests.split(";");

      for (String testName: testNames)
      {
        DeclaredContentScriptletTestCase testCase = configuration.getTestCase(testName);
        if (testCase != null)
        {
          testCasePool.add(testCase);
        }
      }
    }
    // If the parameter is missing or resolves to no known case, every configured test case forms
    // the pool.
    if (testCasePool == null || testCasePool.isEmpty())
    {
      testCasePool = configuration.getTestCases();
    }
    return testCasePool;
  }




  private int checkDoneTests(List<Future<Document>> futures, Map<String, TestCaseInfo> testCaseInfos)
  {
    int unexpected = 0;
    Iterator<TestCaseInfo> submittedInfos = testCaseInfos.values().iterator();
    for (Future<Document> future: futures)
    {
      // Advances the map iterator in step with the futures, relying on both being filled in the
      // same order; unfinished futures still consume their entry.
      TestCaseInfo submittedInfo = submittedInfos.next();
      if (!(future.isCancelled() || future.isDone()))
      {
        continue;
      }
      TestCaseInfo testCaseInfo = null;
      try
      {
        if (future.isCancelled())
        {
          logger.info("Cancelled: future=" + future);
          // Cancelled runs produce no result document, so only the submitted info's state is
          // updated.
          submittedInfo.setFutureCancelled();
          /* The content is not set by the canceled task execution */
          continue;
        }

        Document doc = future.get();
        Node node = doc.getRootElement().selectSingleNode(TestCaseInfo.getXmlElementName());
        testCaseInfo = new TestCaseInfo(node);
        // The node is parsed only to obtain the uuid; the stored info is then looked up so the
        // update lands on the instance the report reads.
        testCaseInfo = testCaseInfos.get(testCaseInfo.getUuid());

        if (future.isDone())
        {
          logger.info("Done: future=" + future);
          String interpretedContent = XmlHelper.getNodeText(doc.getRootElement(), "content", null);
          testCaseInfo.setFutureDone();
          if (!checkAndLogTestCaseResult(interpretedContent, testCaseInfo))
          {
            unexpected++;
          }
        }
      }
      catch (Throwable t)
      {
        logger.info("Exception when checking the result of a test case:" + t+ " - " + t.getMessage());
        // A run is marked stopped only if the stored info was already looked up when the
        // ThreadDeath occurred; other failures are only logged and leave the info unchanged.
        if (t instanceof ThreadDeath && testCaseInfo!= null)
        {
          testCaseInfo.setStopped();
        }
      }
    }
    return unexpected;
  }




  private boolean checkAndLogTestCaseResult(String interpretedContent, TestCaseInfo testCaseInfo)
  {
    // The interpreted content is stored on the info before its state is read.
    testCaseInfo.setInterpretedContent(interpretedContent);
    TestState state = testCaseInfo.getTestState();
    // Any state other than OK counts as unexpected and logs the snippet, the interpreted content
    // and the expected result side by side.
    if (state != TestState.OK)
    {
      DeclaredContentScriptletTestCase testCase = testCaseInfo.getTestCase();
      if (logger.isInfoEnabled())
      {
        logger.info("Unexpected test result for test case name=" + testCase.getName() + ": " + state);
        logger.info("Content    =[" + testCase.getContentSnippet() + "]");
        logger.info("Interpreted=[" + interpretedContent + "]");
        logger.info("Expected   =[" + testCase.getExpectedResult() + "]");
      }
      return false;
    }
    return true;
  }




  private DeclaredContentScriptletTestCase getRandomTestCase(List<DeclaredContentScriptletTestCase> testCasePool)
  {
    int cases = testCasePool.size();
    // Math.random() is below 1, so the index stays in range: with 4 cases, 0.99 * 4 = 3.96
    // truncates to 3. The pool is never empty here, because this is only called once the index
    // exceeds the pool size.
    int random = (int)(Math.random() * cases);
    logger.info("test case " + random + "/" + (cases - 1));
    return testCasePool.get(random);
  }
}
