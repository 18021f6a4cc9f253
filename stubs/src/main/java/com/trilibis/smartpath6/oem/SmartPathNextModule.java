/* Stand-in for the SmartPath mobile engine (a renderer for devices), written from the project's callers. */
package com.trilibis.smartpath6.oem;

import com.trilibis.smartpath6.logs.SnowLogManager;

/** The engine's entry points: it logs what it is given and transforms nothing. */
public final class SmartPathNextModule {

    private SmartPathNextModule() {
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void initLogs(SnowLogger logger, SnowLogLevel level) {
        SnowLogManager.setLogger(logger, level);
    }

    public static void init(String key, String path) {
        SnowLogManager.getLogger().info("init: device data " + path);
    }
}
