/* Stand-in for the content optimization engine (a renderer for devices), written from the project's callers. */
package com.opentext.ocde.transform.engine.processor;

public class InvalidDeviceDbException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDeviceDbException(String message) {
        super(message);
    }
}
