package com.melvaza.livesite.javascript;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for script engines supported by LiveSite.
 * Subclasses should implement executeScript
 *
 */
public abstract class BaseScriptEngine {

    protected Log log;

    protected BaseScriptEngine() {
        this.log = LogFactory.getLog(this.getClass());
        this.init();
    }

    /**
     * The scriptEngine should be setup before executeScript
     * is called
     */
    public abstract void init();

    public abstract Object executeScript(String script, List<String> libs, Map<String, Object> context);
}
