package com.melvaza.livesite.runtime.page.contentscriptlet.handler;

import com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletInstance;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptlet;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptletExtendedScript;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletExecutors;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletInnerContentType;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.NashornClassFilter;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.Pair;
import com.melvaza.livesite.runtime.page.contentscriptlet.mxbean.ThreadMonitor;
import com.melvaza.livesite.runtime.page.contentscriptlet.mxbean.ThreadMxInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;

/**
 * Content Scriptlet Handler running JavaScript declarations.
 */
public class ScriptletHandler
extends AbstractContentScriptletHandler
{
    private static final String PARAM_EXPOSED_CLASSES = "exposed-classes";

    protected static Log logger = LogFactory.getLog(ScriptletHandler.class);

    /**
     * Definition of parameter js-code to be added to the scriptlet javascript code.
     */
    private static final String PARAM_JS_CODE = "js-code";

    /**
     * Definition of parameter js-default-innercontent to be used if there are inner content entries.
     */
    private static final String PARAM_DEFAULT_INNERCONTENT = "js-default-innercontent";

    /**
     * Definition of parameter js-default-tagonly to be used when the tag has no inner content.
     */
    private static final String PARAM_JS_DEFAULT_TAGONLY = "js-default-tagonly";


    /*
     * static ScriptEngine (used through compiledScripts)
     */
    private static NashornScriptEngineFactory scriptEngineFactory = new NashornScriptEngineFactory();
    private static ScriptEngine scriptletEngine = null;
    private static Object engineMonitor = new Object();


    /*
     * Mapping between javascript content scriptlets and their compiled scripts.
     * The key is "content scriptlet name##extended script name", the value pairs
     * the compile time with the compiled script.
     */
    private static Map<String, Pair<Long, CompiledScript>> compiledScripts =
            new ConcurrentHashMap<String, Pair<Long, CompiledScript>>();


    @Override
    public int interpretContentScriptletInstance(
            HandlerContext context,
            ContentScriptletInstance instance,
            int currentOffset)
    {
        // if we have a Monitor context, take note of thread information
        ThreadMonitor threadMonitor =
                (ThreadMonitor) context.getMetadata().get("43945F15-D689-466B-B35A-4724FD73CFC5");
        ThreadMxInfo startInfo = null;
        if (threadMonitor != null) {
            startInfo = threadMonitor.getMonitoredThreadMxInfo();
        }

        // if parameter resetEngines's value is "1", force new executors and recreate script engine
        if (instance.getParameterAsLong("resetEngines", 0l) == 1l) {
            ContentScriptletExecutors.renewExecutorServices();
            DeclaredContentScriptletHandler declaredContentScriptletHandler =
                    instance.getDeclaredContentScriptlet().getDeclaredContentScriptletHandler();
            forceScriptletEngine(declaredContentScriptletHandler.getParameterAsString(PARAM_EXPOSED_CLASSES), true);
        }

        // get first extended script that applies (if at least one - otherwise null)
        DeclaredContentScriptletExtendedScript extendedScript = instance.getFirstMatchingExtendedScript(true);
        if (extendedScript == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No declared extended script applies, just replace tags: content scriptlet name=" +
                        instance.getDeclaredContentScriptlet().getName());
            }

            // interpret inner content recursively
            currentOffset = interpretReplaceOnlyScriptletInstance(context, instance);
        }
        else {
            // get the compiled script (an element of compiledScripts) for this identifier
            CompiledScript compiledScript = getCompiledScript(
                    instance.getDeclaredContentScriptlet(),
                    extendedScript,
                    context.getScriptletContext().getConfiguration().getReadTime());
            startInfo = ThreadMxInfo.getCurrentThreadMxInfoAndLogDelta(logger,
                    "getCompiledScript ", threadMonitor, startInfo);
            try {
                if (compiledScript != null) {
                    // each evaluation gets its own bindings, so the shared compiled script can run in parallel threads
                    Bindings bindings = compiledScript.getEngine().createBindings();
                    bindings.put("logger", logger);
                    bindings.put("context", context);
                    bindings.put("instance", instance);
                    bindings.put("currentOffset", currentOffset);
                    bindings.put("extendedScript", extendedScript);
                    startInfo = ThreadMxInfo.getCurrentThreadMxInfoAndLogDelta(logger,
                            "createBindings ", threadMonitor, startInfo);

                    compiledScript.eval(bindings);
                    bindings = null;
                    ThreadMxInfo.getCurrentThreadMxInfoAndLogDelta(logger,
                            "eval script ", threadMonitor, startInfo);

                    currentOffset = instance.getOffsetEnd() - context.getRelativeOffset();
                }
                else {
                    logger.warn("No compiled script for content scriptlet name=" +
                            instance.getDeclaredContentScriptlet().getName());
                }
            }
            catch (Throwable t) {
                logger.warn("Exception when trying to evaluate content scriptlet instance " +
                        instance.getDeclaredContentScriptlet().getName() + LogHelper.getLogString(Thread.currentThread()) +
                        ": " + t + " - " + t.getMessage() + "\n" + LogHelper.getStackTrace(t));
            }
        }
        return currentOffset;
    }


    /**
     * For the special case of content scriptlet instances that no extended script applies to,
     * this method replaces scriptlet tag instances by a replace-starttag parameter's value, then interprets
     * their inner content, then replaces closing tag instances by a replace-endtag parameter's value.
     *
     * @param context the context the handler's work on the page.
     * @param instance a content scriptlet instance matched earlier on the page.
     * @return the offset off the end of this instance.
     */
    private int interpretReplaceOnlyScriptletInstance(
            HandlerContext context,
            ContentScriptletInstance instance)
    {
        // replace start tags by replace-starttag parameter's value
        logger.info("interpretReplaceOnlyScriptletInstance " + LogHelper.getLogString(Thread.currentThread(), false));
        String tagtext = instance.replaceParameterPlaceholders(instance.getParameter("replace-starttag"));
        context.appendToResult(instance, tagtext);

        // interpret inner content recursively
        logger.info("interpretReplaceOnlyScriptletInstance innerContent");
        context.interpretContentScriptlets(instance);
        logger.info("interpretReplaceOnlyScriptletInstance innerContent done");

        // replace end tags by replace-endtag parameter's value
        tagtext = instance.replaceParameterPlaceholders(instance.getParameter("replace-endtag"));
        context.appendToResult(instance, tagtext);
        logger.info("interpretReplaceOnlyScriptletInstance return=" + (instance.getOffsetEnd() - context.getRelativeOffset()));
        return instance.getOffsetEnd() - context.getRelativeOffset();
    }


    /**
     * Get a compiled script that can be evaluated (for the content scriptlet identified
     * by declaredScriptlet element) when cached one is not stale.
     *
     * @param declaredScriptlet The declared content scriptlet for which we seek a script to evaluate.
     * @param extendedScript an extended script declaration that applies to the Xml document being processed.
     * @param cacheStaleTime the oldest time for cached own code compile to be reused.
     * @return a compiled script (the caller is expected to call .eval() on it) for this script, or null if cannot compile.
     */
    private CompiledScript getCompiledScript(
            DeclaredContentScriptlet declaredScriptlet,
            DeclaredContentScriptletExtendedScript extendedScript,
            long cacheStaleTime)
    {
        String contentScriptletName = declaredScriptlet.getName();

        if (logger.isDebugEnabled()) {
            logger.debug("get    compiledScript for " + contentScriptletName);
            logger.debug("compiledScripts entries=" + compiledScripts.size());
        }
        String extendedScriptName = extendedScript.getName();

        String key = contentScriptletName + "##" + extendedScriptName;


        // look for compiledContentScriptlet for this element
        Pair<Long, CompiledScript> timedScript = compiledScripts.get(key);

        // check that there is such a compiledScript and it's not stale
        if (timedScript != null && timedScript.getFirstValue() >= cacheStaleTime) {

            logger.debug("cached compiledScript=" + timedScript.getSecondValue());

            // if there is such a compiled script, return it
            return timedScript.getSecondValue();
        }

        String jsCode = getJsCode(declaredScriptlet, extendedScript);

        String exposedClasses = declaredScriptlet.getDeclaredContentScriptletHandler().
                getParameterAsString(PARAM_EXPOSED_CLASSES);
        ScriptEngine engine;
        synchronized(engineMonitor) {
            forceScriptletEngine(exposedClasses, false);
            engine = scriptletEngine;
        }

        // we need to create a new compiled script
        try {
            CompiledScript compiledScript = ((Compilable)engine).compile(jsCode);
            compiledScripts.put(key, new Pair<Long, CompiledScript>(cacheStaleTime, compiledScript));
            logger.info("new    compiledScript for " + contentScriptletName + ": " + compiledScript);
            return compiledScript;
        }
        catch (ScriptException e) {
            logger.warn("ScriptException compiling code declared for content scriptlet=" + contentScriptletName, e);
        }
        catch (Throwable t) {
            logger.warn("error  compiledScript for " + contentScriptletName, t);
            if (logger.isDebugEnabled()) {
                logger.debug(LogHelper.getStackTrace(t));
            }
        }
        return null;
    }


    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler#init()
     */
    @Override
    public void init() {
        resetScriptEngine();
    }


    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler#configurationChanged()
     */
    @Override
    public void configurationChanged() {
        init();
    }


    /**
     * Reset the static (i.e. shared by all instances of this handler) script engine
     */
    public static void resetScriptEngine() {
        logger.info("Reset script engine for handler=" + ScriptletHandler.class.getName());
        synchronized(engineMonitor) {
            scriptletEngine = null;
            compiledScripts.clear();
        }
    }


    /**
     * Make sure scriptletEngine is initialized.
     *
     * @param exposedClassesString a comma-separated list of Java class name.
     * @param renew true for recreating even when scripletEngine has been allocated already (because we want to free memory)
     */
    private static void forceScriptletEngine(String exposedClassesString, boolean renew) {

        if ((scriptletEngine == null) || renew) {
            synchronized(engineMonitor) {
                if (scriptletEngine == null || renew) {
                    boolean isRenew = scriptletEngine != null;
                    ClassFilter classFilter = new NashornClassFilter(exposedClassesString);
                    logger.info((isRenew ? "Renew" : "Create") + " script engine Exposed-classes=" + exposedClassesString);
                    scriptletEngine = scriptEngineFactory.getScriptEngine(classFilter);
                    compiledScripts.clear();
                    if (isRenew) {
                        System.gc();
                    }
                }
            }
        }
    }


    /**
     * Get the javascript code that needs to be added to a content scriptlet.
     *
     * This is the mandatory global sanitizing js code plus
     * the code of the content scriptlet's handler,
     * plus one of the following:
     * - the value of &lt;js-code&gt; contained by instance extended script's code,
     * - the value of js-default-innercontent parameter of this scriptletInstance's handler,
     * - the value of js-default-tagonly parameter of this scriptletInstance's handler,
     * depending on whether the extended script gives code and whether the scriptlet has inner content.
     *
     * @param declaredScriptlet a content scriptlet declaration.
     * @param extendedScript an extended script declaration that applies for this declaredScriptlet.
     * @return the javascript code to be added to a content scriptlet tag's declaration.
     */
    private String getJsCode(
            DeclaredContentScriptlet declaredScriptlet,
            DeclaredContentScriptletExtendedScript extendedScript)
    {
        DeclaredContentScriptletHandler declaredContentScriptletHandler = declaredScriptlet.getDeclaredContentScriptletHandler();
        logger.info("handler=" + declaredContentScriptletHandler.getClassPath());
        String jsCode = mandatoryGlobalSanitizingJavaScript +
                (declaredContentScriptletHandler != null ?
                        declaredContentScriptletHandler.getParameterAsString(PARAM_JS_CODE) : "");
        logger.debug("handler level js-code:\n" + jsCode);

        Node jsCodeNode = null;
        if (extendedScript.getDeclarationNode() != null) {
            jsCodeNode = extendedScript.getDeclarationNode().selectSingleNode("js-code");
        }

        String myJsCode = "";
        if (jsCodeNode != null) {
            myJsCode = jsCodeNode.getText();
            logger.info("extendedScript level js-code:\n" + myJsCode);
        }
        if ((myJsCode == null) || myJsCode.isEmpty()) {
            if (declaredScriptlet.getInnerContentType() != ContentScriptletInnerContentType.none) {
                myJsCode = declaredContentScriptletHandler.getParameterAsString(PARAM_DEFAULT_INNERCONTENT);
            }
            else {
                myJsCode = declaredContentScriptletHandler.getParameterAsString(PARAM_JS_DEFAULT_TAGONLY);
            }
            if (myJsCode == null) {
                myJsCode = "";
            }
            logger.info("default js-code:\n" + myJsCode);
        }
        jsCode += (myJsCode == null ? "" : myJsCode);

        return jsCode;
    }


    /**
     * Set to undefined a few functions that we don't allow content themers to use in javascript code running on servers.
     *
     * This is mandatory, and part of all compiled scripts.
     */
    private static String mandatoryGlobalSanitizingJavaScript =
            "quit = undefined;\n" +
            "exit = undefined;\n" +
            "print = undefined;\n" +
            "echo = undefined;\n" +
            "readLine = undefined;\n" +
            "readFully = undefined;\n" +
            "load = undefined;\n" +
            "loadWithNewGlobal = undefined;\n";

    /**
     * @return partial javascript code included in any content scriptlet script.
     */
    public static String getMandatoryGlobalSanitizingJavaScript() {
        return mandatoryGlobalSanitizingJavaScript;
    }


}
