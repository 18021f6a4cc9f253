/*
 * Maps each SupportedScriptEngine constant to a single engine instance built once at class load,
 * so all callers of getScriptEngine share the same JavaScriptEngine; getInstance lazily creates
 * the one factory object.
 */
package com.melvaza.livesite.javascript;

import java.util.HashMap;
import java.util.Map;

/**
 * This handles the types of script engines supported by LiveSite.
 * Only JavaScript is registered.
 */
public final class ScriptEngineFactory {

    private static ScriptEngineFactory scriptEngineFactory;

    private static final Map<SupportedScriptEngine, BaseScriptEngine> REGISTERED_SCRIPT_ENGINES = new HashMap<SupportedScriptEngine, BaseScriptEngine>();

    static {
        // The engine is constructed here, so its init() runs during class initialization, not on
        // the first lookup.
        REGISTERED_SCRIPT_ENGINES.put(SupportedScriptEngine.javascript, new JavaScriptEngine());
    }

    private ScriptEngineFactory() {}

    public static ScriptEngineFactory getInstance() {
        if (null == scriptEngineFactory) {
            scriptEngineFactory = new ScriptEngineFactory();
        }
        return scriptEngineFactory;
    }

    /**
     * Returns null for a null key or for a constant with no registered engine.
     */
    public BaseScriptEngine getScriptEngine(SupportedScriptEngine scriptEngine) {
        return REGISTERED_SCRIPT_ENGINES.get(scriptEngine);
    }

    public enum SupportedScriptEngine {
        javascript
    }

}
