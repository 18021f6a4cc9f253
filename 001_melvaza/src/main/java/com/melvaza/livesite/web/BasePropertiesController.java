/*
 * Defines the string keys shared by the properties controllers that extend this class, for beans
 * and one error message. It adds no behaviour of its own to LivesiteController, so subclasses
 * inherit its JSON helpers along with these keys.
 */
package com.melvaza.livesite.web;

/**
 * Base controller holding the bean names shared by the properties controllers.
 *
 */
public abstract class BasePropertiesController extends LivesiteController
{
	protected static final String BEAN_IS_AFFINITY_GROUP_ADMIN 	  ="isAffinityGroupAdmin";

	/**
	 * The values mix casing ("closeWindow" against "ReloadPaletteWindow"), so use these constants
	 * rather than retyping the strings.
	 */
	protected static final String BEAN_CLOSE_WINDOW = "closeWindow";
	protected static final String BEAN_RELOAD_PALETTE_WINDOW = "ReloadPaletteWindow";
	protected static final String BEAN_RELOAD_CHILD_WINDOWS = "ReloadChildWindows";

	protected static final String BEAN_PAGE_VARIANT_NAME = "pageVariantName";
	protected static final String BEAN_COMPONENT_NAME = "componentName";
	protected static final String BEAN_COMPONENT_VPATH = "componentVpath";

	protected static final String BEAN_IS_READ_ONLY = "isReadOnly";
	protected static final String BEAN_HAS_CAN_OPTIMIZE_PERMISSION = "hasCanOptimizePermission";
	protected static final String BEAN_IS_TEMPLATE_COMPONENT = "isTemplateComponent";

	protected static final String BEAN_URL_PREFIX = "urlPrefix";

	protected static final String ERROR_NO_PROPERTIES = "noPropertiesAvailable";
}
