/* Stand-in for the SmartPath mobile engine (a renderer for devices), written from the project's callers. */
package com.trilibis.smartpath6.oem;

public enum SnowLogLevel {
    DEBUG, INFO
}
