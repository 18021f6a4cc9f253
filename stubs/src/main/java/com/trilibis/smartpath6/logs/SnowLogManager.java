/* Stand-in for the SmartPath mobile engine (a renderer for devices), written from the project's callers. */
package com.trilibis.smartpath6.logs;

import com.trilibis.smartpath6.oem.SnowLogLevel;
import com.trilibis.smartpath6.oem.SnowLogger;

public final class SnowLogManager {

    /** Writes to the logger handed to SmartPathNextModule.initLogs. */
    public static final class Log {

        public void info(String message) {
            if (sLogger != null) {
                sLogger.debug(message);
            }
        }
    }

    private static SnowLogger sLogger;
    private static final Log LOG = new Log();

    private SnowLogManager() {
    }

    public static void setLogger(SnowLogger logger, SnowLogLevel level) {
        sLogger = logger;
    }

    public static Log getLogger() {
        return LOG;
    }
}
