/*
 * Checked exception carrying a message, a cause or both; BaseController.createServiceInstance
 * throws it when reflective loading or construction of a service class fails.
 */
package com.melvaza.livesite.component.foundation.external.controller;

public class ComponentConfigurationException extends Exception {
    
    private static final long serialVersionUID = 1L;

    public ComponentConfigurationException(String message) {
        super(message);
    }
    
    /**
     * Throwable sets the message to the cause's toString, or null for a null cause.
     */
    public ComponentConfigurationException(Throwable cause) {
        super(cause);
    }
    
    public ComponentConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
