/* Stand-in for the SmartPath mobile engine (a renderer for devices), written from the project's callers. */
package com.trilibis.smartpath6.oem;

/** Where the engine writes its log. */
public interface SnowLogger {

    void debug(String message);
}
