/*
 * String constants; as interface fields they are implicitly public, static and final.
 */
package com.melvaza.livesite.ui;

public interface Constants {

	String	CCSTD			= "ccstd";
	String	CCPRO			= "ccpro";

	String	CEILING_PARAM	= "ceiling";
	String CALLBACK_PARAM = "hier_callback";
	String	CURDIR_PARAM_NAME	= "vpath";

	String BEAN_MENU_RESOURCE_BUNDLE = "customerResourceBundle";
}
