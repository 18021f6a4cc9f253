/* Stand-in for the maker's registry service client, written from the project's callers. */
package com.melvaza.wcm.service.iwovregistry.common;

public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
