/* Stand-in for the content optimization engine (a renderer for devices), written from the project's callers. */
package com.opentext.ocde.transform.engine.processor;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plain stand-in: knows no devices and hands the HTML back unchanged. init(path, ...) wants an
 * existing device database file or folder.
 */
public final class ContentOptimizationProcessor {

    private static boolean sInitialized;

    private ContentOptimizationProcessor() {
    }

    public static void init() throws InvalidDeviceDbException {
        sInitialized = true;
    }

    public static void init(String deviceDbPath, boolean reload) throws InvalidDeviceDbException {
        if (deviceDbPath == null || !new File(deviceDbPath).exists()) {
            throw new InvalidDeviceDbException("No device database at " + deviceDbPath);
        }
        sInitialized = true;
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static String processHtml(HttpServletRequest request, HttpServletResponse response, String html) {
        if (!sInitialized) {
            throw new IllegalStateException("ContentOptimizationProcessor is not initialized");
        }
        return html;
    }
}
