package com.melvaza.livesite.web;

/**
 * The common action supertype for all component properties dialog
 * actions.
 *
 */
public abstract class BasePropertiesAction extends LivesiteAction {
	
    /** Bean containing true if current user is a affinity group admin */
    protected static final String BEAN_IS_AFFINITY_GROUP_ADMIN = "isAffinityGroupAdmin";

    /** Bean containing true if page submission should cause the dialog
        window to be closed */
    protected static final String BEAN_CLOSE_WINDOW = "closeWindow";
    
    /** Bean containing true if page submission should cause the palette window to be reloaded */
    protected static final String BEAN_RELOAD_PALETTE_WINDOW = "ReloadPaletteWindow";
    
    /** Bean containing true if page submission should cause the detail and heirarchy windows to be reloaded */
    protected static final String BEAN_RELOAD_CHILD_WINDOWS = "ReloadChildWindows";

    /** Bean containing displayable name */
    protected static final String BEAN_COMPONENT_NAME = "componentName";

    /** Bean containing component vpath */
    protected static final String BEAN_COMPONENT_VPATH = "componentVpath";

    /** Bean containing boolean indicating readonly status */
    protected static final String BEAN_IS_READ_ONLY = "isReadOnly";

    /** Bean containing boolean indicating Template Options status */
    protected static final String BEAN_HAS_CAN_OPTIMIZE_PERMISSION = "hasCanOptimizePermission";

    /** Bean containing context-name of component, if it is a
        template */
    protected static final String BEAN_IS_TEMPLATE_COMPONENT = "isTemplateComponent";

    /** Bean containing URL prefix (context path) */
    protected static final String BEAN_URL_PREFIX = "urlPrefix";

    /** Error code for no properties (either no model or
        configuration) */
    protected static final String ERROR_NO_PROPERTIES = "noPropertiesAvailable";

}
