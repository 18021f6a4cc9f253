/*
 * Runs JavaScript through the JDK scripting API's "nashorn" engine, first loading each library
 * file and then evaluating the caller's script against a fresh set of bindings filled from the
 * context map.
 */
package com.melvaza.livesite.javascript;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Evaluates script of JavaScript using Nashorn
 */
public class JavaScriptEngine extends BaseScriptEngine {

    private static final String NASHORN_ENGINE="nashorn";

    /**
     * Assigned by init(), which the BaseScriptEngine constructor calls before this class's field
     * initializers run, so giving this field an initializer would overwrite the engine with null.
     */
    private ScriptEngine scriptEngine;

    @Override
    public void init() {
        this.scriptEngine = new ScriptEngineManager().getEngineByName(NASHORN_ENGINE);
    }

    @Override
    public Object executeScript(String content, List<String> libs, Map<String, Object> context) {
        // A new Bindings is created for each call, so context entries passed to one call are not
        // visible to the next.
        Bindings bindings = this.scriptEngine.createBindings();

        if (null == context) {
            context = new HashMap<String, Object>();
        }
        bindings.putAll(context);

        // Libraries are prepended as load calls, so they run before the content in the same scope;
        // with libs ["a.js"] and content "x+1", the script is load("a.js");x+1.
        StringBuilder scriptBuilder = new StringBuilder();
        for (String file : libs) {
            scriptBuilder.append("load(\"".concat(file).concat("\");"));
        }

        scriptBuilder.append(content);

        try {
            // The value of the script's last statement is returned; a ScriptException is logged
            // and rethrown unchecked.
            return this.scriptEngine.eval(scriptBuilder.toString(), bindings);
        } catch (ScriptException e) {
            this.log.error("error evaluating javascript, ", e);
            throw new RuntimeException(e);
        }
    }

}
