package com.melvaza.livesite.common.struts;

/**
 * Defines the resource keys for commonly used messages.  All messages within the message resource bundle are accessed
 * by its messages keys.
 */
public class MessageResourceKeys {

    public static final String MESSAGE_RESOURCE_COUNTER_CREATE_DUPLICATE_ERROR = "Optimost.Counter.Error.Duplicate";
    public static final String MESSAGE_RESOURCE_OPTIMOST_AUTH_ERROR = "Optimost.Authentication.Test.Failure";
    public static final String MESSAGE_RESOURCE_INVALID_PATH = "FileSystem.Error.InvalidPath";
    public static final String MESSAGE_RESOURCE_VERBALIZATION_ERROR = "ContentRule.Error.Verbalization";
    
    /**
     * Protected so that it is not instantiated from other packages. The class only holds message
     * key constants.
     */
    protected MessageResourceKeys() { }

}
