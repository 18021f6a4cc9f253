package com.melvaza.livesite.runtime;

/**
 * The kinds of application the runtime can serve.
 *
 */

public enum ApplicationType
{	
	/**
	 * Should be set for the .NET site.
	 */
	dotnet,
	
	/**
	 * A Java application.
	 */
	java;
}
