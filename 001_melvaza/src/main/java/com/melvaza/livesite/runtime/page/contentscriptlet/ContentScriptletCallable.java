/*
 * Runs content scriptlet interpretation for one page as a task that returns a dom4j Document.
 * call() renames the worker thread and starts a ThreadMonitor on a separate executor. It then
 * finds each declared scriptlet's start and end tags in the content and hands the sorted instances
 * to a HandlerContext. Finally it writes the message, content and scripts into the root element of
 * the context document. monitorSyncObject is passed to the monitor, so creating the monitor and
 * later detaching and interrupting it happen under one shared lock. waitMonitor is created in
 * call() and must exist before createAndStartThreadMonitor waits on it.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet;

import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptlet;
import com.melvaza.livesite.runtime.page.contentscriptlet.handler.HandlerContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletExecutors;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletInnerContentType;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.TestCaseInfo;
import com.melvaza.livesite.runtime.page.contentscriptlet.mxbean.ThreadMonitor;
import com.melvaza.livesite.runtime.page.contentscriptlet.mxbean.ThreadMxInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class ContentScriptletCallable implements Callable<Document>{
	private static transient Log logger = LogFactory.getLog(ContentScriptletCallable.class);
	
	private ContentScriptletContext context;

	/**
	 * Suffix of the thread name used while call() runs.
	 */
	private String postfixForThreadName;
	
	private ThreadMonitor threadMonitor;
	
	private Object monitorSyncObject;
	
	private Future<Document> myFuture;
	
	/**
	 * Stays null until call() starts; the polling loop in createAndStartThreadMonitor waits on it.
	 */
	private Object waitMonitor;
	
	public ContentScriptletContext getContext() {
		return context;
	}

	public Future<Document> getMyFuture() {
		return myFuture;
	}

	public void setMyFuture(Future<Document> myFuture) {
		// Only a call made while the field is still null takes effect; later calls keep the stored
		// future and log nothing.
		if (this.myFuture == null){
			this.myFuture = myFuture;
			logger.info(this + " setMyFuture=" + myFuture 
					+ ((context != null 
							&& context.getTestCaseInfo() != null
							&& context.getTestCaseInfo().getTestCase() != null)?
									" testCase=" + context.getTestCaseInfo().getTestCase().getName():""));				
		}
	}

	public ContentScriptletCallable(
			ContentScriptletContext context,
			String postfixForThreadName
			) {
		super();
		this.context = context;
		// With no postfix, the page name is used, so a page named home gives the thread name
		// scriptlets-page-home.
		this.postfixForThreadName = postfixForThreadName==null?
				"page-" + context.getPageName():postfixForThreadName;
		this.myFuture = null;
		threadMonitor = null;
		monitorSyncObject = new Object();
		waitMonitor = null;
	}

	@Override
	public Document call() throws ThreadDeath {
		Thread currentThread = Thread.currentThread();
		waitMonitor = new Object();
		LogHelper.wait(5L, waitMonitor, logger);
		ThreadMxInfo startInfo = null;
		TestCaseInfo testCaseInfo = context.getTestCaseInfo();
		
		if (testCaseInfo != null){
			testCaseInfo.setStarted();
			testCaseInfo.setThreadId(currentThread.getId());
		}
		// Kept outside the try so the finally block can restore the original thread name.
		String orgThreadName = null;
		try {
		  logger.info("start " + this + " running on" 
				+ LogHelper.getLogString(currentThread, true)
				+ " / myFuture=" + getMyFuture()		
				+ " os.name=" + System.getProperty("os.name"));
		  
		  orgThreadName = currentThread.getName();
		  currentThread.setName("scriptlets-"+this.postfixForThreadName);
		  long t = System.currentTimeMillis();
		  // Assigned under the lock that the monitor and the finally block also use.
		  synchronized(monitorSyncObject){
			threadMonitor = createAndStartThreadMonitor(testCaseInfo);
		  }
		  // The monitor is null when it could not be started; there is then no start info and no
		  // monitor metadata.
		  if (threadMonitor != null){
			  startInfo = threadMonitor.getMonitoredThreadMxInfo();
		  }

		  if (testCaseInfo!=null){
			  // Records how long starting the monitor took.
			  testCaseInfo.setWaitForThreadMonitor(System.currentTimeMillis() - t);
		  }
		  
		  // Scans the tags first, then interprets them; the handler result and resource code
		  // become CDATA children next to the message "ok".
		  List<ContentScriptletInstance> contentScriptletInstances = 
				  getContentScriptletInstances(context.getContent());
		  HandlerContext handlerContext =
				  interpretScriptlets(startInfo, contentScriptletInstances);
		  Element resultElement = context.getDoc().getRootElement();

		  resultElement.addElement(ContentScriptletInterpreter.getParamNameMessage()).
			addCDATA("ok");
		  resultElement.addElement(ContentScriptletInterpreter.getParamNameContent()).
			addCDATA(handlerContext.getResult().toString());
		  resultElement.addElement(ContentScriptletInterpreter.getParamNameScripts()).
			addCDATA(handlerContext.getResourcesCode());
		  
		  if (testCaseInfo!=null){
			  testCaseInfo.setRunToEnd();
		  }
		} catch (Throwable e) {
		  logger.warn("Exception in ContentScriptletCallable " + this
				+ " " + LogHelper.getLogString(currentThread, true)
				+ ": "
				+ e
				+ " - "
				+ e.getMessage());			
		  Element resultElement = context.getDoc().getRootElement();
		  resultElement.addElement(ContentScriptletInterpreter.getParamNameMessage()).
			addCDATA("Exception thrown: " + e.getMessage());
		  logger.warn(LogHelper.getStackTrace(e));   
		  // Only ThreadDeath is re-thrown, after the test case is marked stopped. Any other
		  // Throwable leaves just the error message and the document is still returned.
		  if (e instanceof ThreadDeath){
			  if (testCaseInfo!=null){
				  testCaseInfo.setStopped();
			  }
			  throw (ThreadDeath) e;
		  } 
		} finally{
			  logger.info("end   ContentScriptletCallable " + this 
					  + " running on" 
					  + LogHelper.getLogString(currentThread, true) 
					  + " monitor=" + (threadMonitor == null ? "null" : threadMonitor.getThreadLogString()));			  
			  try {
				  synchronized(monitorSyncObject){
					  // The CPU/MX delta is logged and stored only if the monitor still watches
					  // this thread. After that the monitor is reset, interrupted and cleared so
					  // it stops watching.
					  if (threadMonitor != null && threadMonitor.isMonitoring(Thread.currentThread())){
						  ThreadMxInfo endInfo = threadMonitor.getMonitoredThreadMxInfo();
						  if (endInfo != null){
							  ThreadMxInfo deltaInfo = endInfo.subtract(startInfo);
							  logger.info("end ContentScriptletCallable used " 
								+ deltaInfo.getLogString());
							  if (testCaseInfo!=null){
								  testCaseInfo.setThreadDeltaInfo(deltaInfo);
							  }
						  }				  
						  threadMonitor.resetThreadToMonitor();
						  threadMonitor.interrupt();
						  threadMonitor = null;
					  }
				  }
			  }catch (Throwable e){					  
			  } finally{
				  // Runs on every exit path. It stamps the end time, appends the test case info to
				  // the result, and puts back the thread name.
				  if (testCaseInfo != null){
					  testCaseInfo.setEnded(System.currentTimeMillis());
					  Element resultElement = context.getDoc().getRootElement();
					  testCaseInfo.addToElement(resultElement);
				  }
				  currentThread.setName(orgThreadName);
			  }
		}
		return context.getDoc();
	}

	private HandlerContext interpretScriptlets(
			ThreadMxInfo startInfo,
			List<ContentScriptletInstance> contentScriptletInstances) {
		Map<String, Object> metadata = new HashMap<String, Object>();
		// Both entries are added only when a monitor runs, so a lookup of these keys in metadata
		// returns null otherwise.
		if (threadMonitor != null){
			metadata.put("43945F15-D689-466B-B35A-4724FD73CFC5", threadMonitor);
			metadata.put("50B938DD-FD32-479B-B9B3-4CA89C56D12C", startInfo);
		}		
		// The output buffer starts at twice the content length. For example, 1000 characters of
		// content reserve 2000.
		HandlerContext handlerContext = new HandlerContext(context,
				  new StringBuilder(context.getContent().length() * 2),
				  metadata, 
				  context.getContent(),
				  0,
				  contentScriptletInstances,
				  "", 
				  null
				  );
		  handlerContext.interpretContentScriptlets();
		return handlerContext;
	}

	private ThreadMonitor createAndStartThreadMonitor(TestCaseInfo testCaseInfo) {
		ThreadMxInfo maxInfo = ThreadMxInfo.getDefaultMaxInfo(getContext().getConfiguration());
		// A test case timeout replaces the run-time limit with an absolute deadline. For example,
		// 30 seconds gives now + 30000.
		if (testCaseInfo != null && testCaseInfo.getTimeoutSecs() != 0L){
			maxInfo.setRunTime(testCaseInfo.getTimeoutSecs() * 1000L + System.currentTimeMillis());
		}
		ThreadMonitor myThreadMonitor = new ThreadMonitor(Thread.currentThread(), this, monitorSyncObject, maxInfo, testCaseInfo);
		logger.info("Submit monitor to " 
				+ ContentScriptletExecutors.getExecutorServiceForMonitors()
				+ ": " + myThreadMonitor);
		Future<?> monitor = null;
		long startTime = System.currentTimeMillis();
		try {
			// submit may throw RejectedExecutionException; that case is logged and handled by the
			// same not-started path in finally.
			monitor = ContentScriptletExecutors.getExecutorServiceForMonitors().submit(myThreadMonitor);				
			// Polls up to 300 times. The wait argument starts at 10 and grows by one every 10
			// tries, up to 39, so the arguments add up to 7350 at most.
			int loops = 300;
			int wait = 10;
			int relStep = 10;
			for (int i = 0;i < loops;++i){
				try {
					if (myThreadMonitor.isStarted()){
						break;
					}
					LogHelper.wait(wait+i/relStep,waitMonitor, logger);
				}catch (Throwable e){}
			}
		} catch (RejectedExecutionException e) {
			logger.warn("Exception thrown: " + e + " - " + e.getMessage() + "\n" + LogHelper.getStackTrace(e));
		} finally{
			// If the monitor never started, the method returns null. The queued task is cancelled,
			// and on a ThreadPoolExecutor, purge drops cancelled tasks from its queue.
			if (!myThreadMonitor.isStarted()){
				logger.info("Thread monitor can't be started in reasonable time ("
						+ (System.currentTimeMillis() - startTime)
						+ " ms) for thread id=" + Thread.currentThread().getId());
				myThreadMonitor = null;					
				if (monitor != null){
					monitor.cancel(true);
					if (ContentScriptletExecutors.getExecutorServiceForMonitors() instanceof ThreadPoolExecutor){
						((ThreadPoolExecutor)ContentScriptletExecutors.getExecutorServiceForMonitors()).purge();
					}
				}
			}
		}
		return myThreadMonitor;
	}

	private List<ContentScriptletInstance> getContentScriptletInstances(String content) {
		List<ContentScriptletInstance> contentScriptletInstances =
				new ArrayList<ContentScriptletInstance>();
		for (DeclaredContentScriptlet contentScriptlet:context.getConfiguration().getDeclaredContentScriptlets().values()){
			List<ContentScriptletInstance> myContentScriptletInstances =
					new ArrayList<ContentScriptletInstance>();
			// Start tag: "[" then the name, followed by one or more of "]", "&" or whitespace. For
			// example, "x [teaser]" matches at offset 2.
			String patternString = "\\["+ contentScriptlet.getName() +"[\\]&\\s]+";
			Pattern contentScriptletPattern = Pattern.compile(patternString);
			Matcher m = contentScriptletPattern.matcher(content);
			while (m.find()){
				MatchResult r = m.toMatchResult();
				ContentScriptletInstance instance = new ContentScriptletInstance(
						contentScriptlet, content, r.start(), context);
				if (logger.isDebugEnabled()){
					logger.debug("add offset="
						+ instance.getOffsetStartTag() + "/" + instance.getLenStartTag()
						+ " instance=" + instance.getDeclaredContentScriptlet().getName());
				}
				// A start tag whose length comes out as 0 is logged and left out.
				if (instance.getLenStartTag() > 0){
					myContentScriptletInstances.add(instance);
				}else{
					logger.info(
						"Check your content for possibly non-ending content scriptlet tag for "
						+ instance.getLogString());
				}
			}
			if (contentScriptlet.getInnerContentType()!=ContentScriptletInnerContentType.none){
				// Closing tag: "[/" then the name, optional whitespace and "]". Closing tags are
				// only searched for scriptlets whose inner content type is not none.
				patternString = "\\[\\/"+ contentScriptlet.getName() +"\\s*]";
				contentScriptletPattern = Pattern.compile(patternString);
				m = contentScriptletPattern.matcher(content);
				while (m.find()){
					MatchResult r = m.toMatchResult();
					int end = r.start();
					ContentScriptletInstance matchingInstance = null;
					// The last unclosed opening at or before the closing tag wins. So in
					// "[a]..[a]..[/a]..[/a]", the first closing pairs with the opening at 5, and
					// the second with the one at 0.
					for (ContentScriptletInstance instance:myContentScriptletInstances){
						if (instance.getOffsetStartTag() <= end
								&& instance.getOffsetEndTag() <= -1){
							matchingInstance = instance;
						}
					}
					if (matchingInstance != null){
						matchingInstance.setOffsetEndTag(content,end);
					}
				}
			}
			// Iterates backwards so that remove(i) does not shift entries still to be visited.
			for (int i = myContentScriptletInstances.size() - 1;i >= 0;--i){
				ContentScriptletInstance instance = myContentScriptletInstances.get(i);
				if (instance.getOffsetEndTag() == -1){
					if (instance.getDeclaredContentScriptlet().getInnerContentType()!=ContentScriptletInnerContentType.none){
						logger.info("no closing content scriptlet tag found for " + instance.getLogString());
					}
					// An unclosed instance is dropped if inner content is required. Otherwise its
					// end is set to getOffsetStartEnd().
					if (instance.getDeclaredContentScriptlet().getInnerContentType()==ContentScriptletInnerContentType.required){
						myContentScriptletInstances.remove(i);
					}else{
						instance.setOffsetEnd(instance.getOffsetStartEnd());
					}
				}
			}
			contentScriptletInstances.addAll(myContentScriptletInstances);
		}
		// Merges the per-scriptlet lists into the order given by ContentScriptletInstance's
		// compareTo.
		Collections.sort(contentScriptletInstances);
		logger.info("Content scriptlet instances found in content:");
		for (ContentScriptletInstance instance:contentScriptletInstances){
			logger.info(instance.getLogString());
		}
		return contentScriptletInstances;
	}
}
