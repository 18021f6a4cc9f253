/*
 * Holds the string keys used to look up localized messages: a duplicate counter error, an
 * authentication test failure, an invalid path and a verbalization error. The protected
 * constructor lets subclasses add keys.
 */
package com.melvaza.livesite.common.spring;

public class MessageResourceKeys {

	public static final String	MESSAGE_RESOURCE_COUNTER_CREATE_DUPLICATE_ERROR	= "Optimost.Counter.Error.Duplicate";
	public static final String	MESSAGE_RESOURCE_OPTIMOST_AUTH_ERROR			= "Optimost.Authentication.Test.Failure";
    public static final String  MESSAGE_RESOURCE_INVALID_PATH                   = "FileSystem.Error.InvalidPath";
    public static final String  MESSAGE_RESOURCE_VERBALIZATION_ERROR                            = "ContentRule.Error.Verbalization";
    
	protected MessageResourceKeys() {
		super();
	}

}
