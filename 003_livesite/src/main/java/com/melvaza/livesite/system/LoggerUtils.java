/*
 * Changes a named commons-logging logger's level at runtime, and succeeds only when that logger is
 * a Log4J-backed wrapper.
 */
package com.melvaza.livesite.system;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Level;

public final class LoggerUtils {

    private LoggerUtils() {
    }

    public static boolean setLoggerLevel(final String loggerName, final Level level) {
        boolean flag = false;
        Log logger = LogFactory.getFactory().getInstance(loggerName);
        // Loggers from any other backend are left untouched, and the method returns false.
        if (Log4JLogger.class.isAssignableFrom(logger.getClass())) {
            Log4JLogger log4jLogger = (Log4JLogger) logger;
            (log4jLogger.getLogger()).setLevel(level);
            flag = true;
        }
        return flag;
    }
}
