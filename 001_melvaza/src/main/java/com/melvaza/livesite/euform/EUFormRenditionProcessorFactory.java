/*
 * Each call returns a new EUFormRenditionProcessorImpl bound to the given client; the private
 * constructor blocks instantiation.
 */
package com.melvaza.livesite.euform;

import com.melvaza.cssdk.common.CSClient;

/**
 * EUForm rendition processor Factory class
 *
 */
public final  class EUFormRenditionProcessorFactory {
	// Private constructor
	private EUFormRenditionProcessorFactory(){}
	
	public static EUFormRenditionProcessor getInstance (CSClient csClient){
		return new EUFormRenditionProcessorImpl(csClient);
	}

}
