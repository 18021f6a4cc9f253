/*
 * Interprets one span of page text by walking the scriptlet instances found in it. Plain text
 * between instances is copied into a result buffer, and each instance's handler writes its own
 * output and returns how far into the text it got. Instance offsets are absolute, and
 * relativeOffset maps them onto this span. Nested contexts made by getInnerContext share the
 * buffer, metadata, instance list and resource list but see only an instance's inner text, so
 * handlers recurse into inner content and write in place. Resources of visited scriptlets are
 * collected once each and rendered by getResourcesCode.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.handler;

import com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletInstance;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptletResource;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletInnerContentType;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;
import com.melvaza.livesite.runtime.page.contentscriptlet.mxbean.ThreadMonitor;
import com.melvaza.livesite.runtime.page.contentscriptlet.mxbean.ThreadMxInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HandlerContext {

    /**
     * Metadata keys: the first may hold a ThreadMonitor, and the second a ThreadMxInfo baseline
     * that is read only when a monitor is present; both only feed the thread delta logging.
     */
    public static final String THREAD_MONITOR = "43945F15-D689-466B-B35A-4724FD73CFC5";
    public static final String THREAD_STARTINFO = "50B938DD-FD32-479B-B9B3-4CA89C56D12C";
    
	/**
	 * When an instance has skip-prefix "true", the text before its tag is not copied; if its
	 * handler then makes no progress, the offset is moved back so that text is copied later after
	 * all.
	 */
	private static final String PARAM_SKIP_PREFIX = "skip-prefix";
	/**
	 * When skip-postfix is "true" on the last instance whose handler advanced, the text left after
	 * the loop is not appended.
	 */
	private static final String PARAM_SKIP_POSTFIX = "skip-postfix"; 
	private static final Object STRING_TRUE = "true";

	private static transient Log logger = LogFactory.getLog(HandlerContext.class);
	private StringBuilder result;
    private Map<String, Object> metadata;
    private String text;
    /**
     * Absolute position of the first character of text; with relativeOffset 100, a tag at absolute
     * 130 sits at text index 30.
     */
    private int relativeOffset;
    private List<ContentScriptletInstance> contentScriptletInstances;
    private String logIndent;
    private List<DeclaredContentScriptletResource> resources;
    private ContentScriptletContext scriptletContext;

    public StringBuilder getResult() { return result; }
    public HandlerContext appendToResult(String textToAppend) { 
        result.append(textToAppend);
        return this;
    }
    public HandlerContext appendToResult(ContentScriptletInstance instance, String textToAppend) { 
        return appendToResult(instance.replaceParameterPlaceholders(textToAppend));
    }
    /**
     * Swaps in an empty builder and returns the previous one, so later appends can be collected
     * apart; contexts copied before the swap keep writing to the old builder.
     */
    public StringBuilder newResult() { 
        StringBuilder oldResult = result;
        result = new StringBuilder();
        return oldResult;
    }
    public Map<String, Object> getMetadata() { return metadata; }
    public String getText() { return text; }
    public int getRelativeOffset() { return relativeOffset; }
    public List<ContentScriptletInstance> getContentScriptletInstances() { return contentScriptletInstances; }
    public List<DeclaredContentScriptletResource> getResources() { return resources; }
    public ContentScriptletContext getScriptletContext() { return scriptletContext; }

    
    /**
     * Arguments are stored as given, not copied; a null resource list becomes a new empty list so
     * resources can always be noted.
     */
    public HandlerContext(ContentScriptletContext scriptletContext, StringBuilder result, Map<String, Object> metadata, String text, int relativeOffset, List<ContentScriptletInstance> contentScriptletInstances, String logIndent, List<DeclaredContentScriptletResource> resources) {
        this.scriptletContext = scriptletContext;
        this.result = result;
        this.metadata = metadata;
        this.text = text;
        this.relativeOffset = relativeOffset;
        this.contentScriptletInstances = contentScriptletInstances;
        this.logIndent = logIndent;
        this.resources = (resources == null ? new ArrayList<DeclaredContentScriptletResource>() : resources);
    }
    
    /**
     * Shallow copy: buffer, metadata, instance list and resources stay shared, while
     * getInnerContext reassigns text, relativeOffset and logIndent on the copy without touching
     * this context.
     */
    private HandlerContext copy() {
        return new HandlerContext(this.scriptletContext, this.result, this.metadata, this.text, this.relativeOffset, this.contentScriptletInstances, this.logIndent, this.resources);
    }
    
    public void interpretContentScriptlets() {
        logger.info(logIndent + "interpretContentScriptlets relativeOffset=" + relativeOffset + "/" + (relativeOffset + text.length()) + " text=" + LogHelper.abbreviate(text, 100));
        int currentOffset = 0;
        ThreadMonitor threadMonitor = (ThreadMonitor)metadata.get(THREAD_MONITOR);
        ThreadMxInfo startInfo = null;
        if (threadMonitor != null)
            startInfo = (ThreadMxInfo)metadata.get(THREAD_STARTINFO);
        
        // Holds the skip-postfix decision of the last instance that reached handler lookup; it is
        // reset when that handler is missing or makes no progress.
        boolean skipPostfix = false;
        for(ContentScriptletInstance instance : contentScriptletInstances) {
            // Instances starting before currentOffset were passed over by an earlier handler, for
            // example nested inside a handled scriptlet, and are skipped like those beyond the
            // text.
            int textOffsetStartTag = instance.getOffsetStartTag() - relativeOffset;
            // skip instances outside the remaining text
            if (textOffsetStartTag < currentOffset || textOffsetStartTag >= text.length()) {
                continue;
            }
            // find handler
            DeclaredContentScriptletHandler contentScriptletHandler = getContentScriptletHandler(instance);
            // Without a handler the offset is left where it is, so the tag's text is copied as
            // part of the next prefix or the postfix; its resources are still noted below.
            if (contentScriptletHandler == null) {
                logger.warn(logIndent + "Cannot find content scriptlet handler=" + instance.getDeclaredContentScriptlet().getHandlerName() + " . Must be declared in contentscriptlets declaration file, or provided in the class path.");
                skipPostfix = false;
            } else {
            
            ThreadMxInfo instanceStartInfo = (threadMonitor == null ? null : threadMonitor.getMonitoredThreadMxInfo());
            logger.info(logIndent + "relativeOffset=" + relativeOffset + " " + instance.getLogString());
            if (!contentScriptletHandler.isDefault())
                logger.info(logIndent + "ContentScriptletHandler: " + contentScriptletHandler.getHandlerClassInstance().getClass().getSimpleName()); 
            
            // append / replace text data
            int prefixCurrentOffset = currentOffset;
            // With currentOffset 10 and a tag at 30, text[10,30) is appended before the handler
            // runs, and prefixCurrentOffset keeps 10 for a possible rollback.
            if (currentOffset < textOffsetStartTag) {
                if (!STRING_TRUE.equals(instance.getParameter(PARAM_SKIP_PREFIX)) && currentOffset > -1) {
                String prefix = text.substring(currentOffset, textOffsetStartTag);
                logger.info(logIndent + "append prefix=" + LogHelper.abbreviate(prefix,80));
                result.append(prefix);
                }
                currentOffset = textOffsetStartTag;
            }
            
            // interpret contentscriptlet
            int preInterpretCurrentOffset = currentOffset;
            // The handler receives this context and returns the new offset into text; on an
            // interrupted thread it is not called, so the offset stays put.
            if (!Thread.currentThread().isInterrupted())
            	currentOffset = contentScriptletHandler.getHandlerClassInstance().interpretContentScriptletInstance(this, instance, currentOffset);
            // An unchanged offset means the handler consumed nothing; with skip-prefix the offset
            // goes back to prefixCurrentOffset so the withheld prefix is copied later.
            if (preInterpretCurrentOffset == currentOffset || Thread.currentThread().isInterrupted()) {
            	if (STRING_TRUE.equals(instance.getParameter(PARAM_SKIP_PREFIX)))
            		currentOffset = prefixCurrentOffset;
                skipPostfix = false;
            } else {
            	skipPostfix = STRING_TRUE.equals(instance.getParameter(PARAM_SKIP_POSTFIX));
            }

            // An interrupt ends the loop before this instance's resources are noted; skipPostfix
            // is false then, so the remaining text is still appended after the loop.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }


            if (threadMonitor != null && logger.isInfoEnabled()) {
                logger.info("thread delta instance " + (instance.getDeclaredContentScriptlet() == null ? "???" : instance.getDeclaredContentScriptlet().getName()) + ": " + (threadMonitor.getMonitoredThreadMxInfo() == null ? " - " : threadMonitor.getMonitoredThreadMxInfo().subtract(instanceStartInfo).getLogString()));
                logger.info("thread delta cumulated: " + (threadMonitor.getMonitoredThreadMxInfo() == null ? " - " : threadMonitor.getMonitoredThreadMxInfo().subtract(startInfo).getLogString()));
            }
            }
                
            // referenced resources?
            for(DeclaredContentScriptletResource resource : instance.getDeclaredContentScriptlet().getResources()) {
                // Resources are de-duplicated by comparing script text with every noted resource,
                // keeping first-seen order in the list shared with nested contexts.
                boolean exists = false;
                for(DeclaredContentScriptletResource notedResource : resources) {
                    if (notedResource.getResourceScript().equals(resource.getResourceScript())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    logger.debug("note content scriptlet resources script=" + resource.getResourceScript());
                    resources.add(resource);
                }
            }
            
            // An offset past the end of text stops the loop and also rules out the postfix; an
            // offset equal to the length continues, but later instances are then skipped.
            if (currentOffset > text.length()) {
                logger.debug(logIndent + "relativeOffset=" + relativeOffset + ": " + instance.getLogString());
                break;
            }
        }
        
        // At least one character must remain: with length 10, the postfix is appended only when
        // currentOffset is 9 or less.
        if (currentOffset < text.length() && currentOffset > -1 && !skipPostfix) {
            String postfix = text.substring(currentOffset);
            logger.info(logIndent + "append postfix=" + LogHelper.abbreviate(postfix,200));
            result.append(postfix);        
        }
        
    }
    
    /**
     * Returns without output when the instance has no end tag (offset -1) or declares no inner
     * content; otherwise its inner text is interpreted in a nested context.
     */
    public void interpretContentScriptlets(ContentScriptletInstance instance) {
        if (instance.getOffsetEndTag() == -1 || instance.getDeclaredContentScriptlet().getInnerContentType() == ContentScriptletInnerContentType.none) {
            // nothing to do
            return;
        }
        getInnerContext(instance).interpretContentScriptlets();
    }

    
    /**
     * Looks the handler up in three steps: by name in the configured handler map, then by a
     * declared handler whose class path equals the name, then by instantiating the named class and
     * caching it in the shared map under that name, so later lookups succeed at the first step.
     * Returns null when all three fail.
     */
    private DeclaredContentScriptletHandler getContentScriptletHandler(ContentScriptletInstance instance) {
        String handlerName = instance.getDeclaredContentScriptlet().getHandlerName();
        logger.debug(logIndent + "getContentScriptletHandler name=" + handlerName);
        ConcurrentMap<String, DeclaredContentScriptletHandler> contentScriptletHandlers = scriptletContext.getConfiguration().getContentScriptletHandlers();
        DeclaredContentScriptletHandler contentScriptletHandler = scriptletContext.getConfiguration().getContentScriptletHandlers().get(handlerName);
        if (contentScriptletHandler == null) {
            EXISTING_HANDLER:
            for(DeclaredContentScriptletHandler declaredHandler : contentScriptletHandlers.values()) {
                if (handlerName.equals(declaredHandler.getClassPath())) {
                    contentScriptletHandler = declaredHandler;
                    break EXISTING_HANDLER;
                }
            }
            if (contentScriptletHandler == null) {
                logger.debug(logIndent + "Try to get content scriptlet handler instance: " + handlerName);
                AbstractContentScriptletHandler handlerClassInstance = DeclaredContentScriptletHandler.getHandlerClassInstance(handlerName);
                if (handlerClassInstance != null) {
                	contentScriptletHandler = new DeclaredContentScriptletHandler(handlerName, handlerClassInstance);
                    contentScriptletHandlers.put(handlerName, contentScriptletHandler);
                }
            }
        }
        return contentScriptletHandler;
    }

    /**
     * Narrows text to an instance's inner content, from the end of its start tag to the start of
     * its end tag. With relativeOffset 100, text length 50, start tag ending at 110 and end tag at
     * 140, begin is 10 and end 40, giving text[10,40) and relativeOffset 110; an end tag at 160
     * gives end 60, so the text runs to its end; a begin outside the text gives empty text and
     * leaves relativeOffset unchanged.
     */
    public HandlerContext getInnerContext(ContentScriptletInstance instance) {
        HandlerContext innerContext = copy();
        // adjust text data 
        int begin = instance.getOffsetStartEnd() - innerContext.relativeOffset;
        int textLen = innerContext.text.length();
        if (begin < 0 || begin >= textLen) {
            // inner context empty
            innerContext.text = "";
        } else {
            int end = instance.getOffsetEndTag() - innerContext.relativeOffset;
            if (end > begin) {
                if (end > textLen) {
                    // text doesn't even contain the whole inner content
                    innerContext.text = innerContext.text.substring(begin);
                } else {
                    // inner context text
                    innerContext.text = innerContext.text.substring(begin, end);
                }
            } else {
                // inner context empty
                innerContext.text = "";
            }
            // adjust relative offset
            innerContext.relativeOffset += begin;
        }
        // increase logging indent
        innerContext.logIndent += "  ";
        return innerContext;
    }

    /**
     * Renders every noted resource script, one per line, inside a single script element; with no
     * resources the element is empty, so it gives full output only after interpretation has filled
     * the list.
     */
    public String getResourcesCode() {
        logger.info("getResourcesCode");
        StringBuilder sb = new StringBuilder();
        sb.append("<script type=\"text/javascript\">\n");
        for(DeclaredContentScriptletResource resource : resources) {
            logger.debug("getResourcesCode script=" + resource.getResourceScript());
            sb.append(resource.getResourceScript()).append("\n");
        }
        sb.append("</script>");
        return sb.toString();
    }
}
