/*
 * Shared string constants with no behaviour. Most are keys of extended attributes under the
 * "TeamSite/LiveSite/" prefix, such as private flag, type, id, master site id, checksum,
 * description and dependent URIs. Others are plain values such as page, template, component,
 * module and site, a viewport meta tag for mobile pages, and lower-case action names for
 * transaction types. The class is final and its constructor is not public, so it is meant to be
 * used only through its static fields.
 */
package com.melvaza.livesite.system;

public final class BusinessConstants {

	public static final String EA_LIVESITE_PRIVATE = "TeamSite/LiveSite/Private";
	public static final String EA_LIVESITE_TYPE = "TeamSite/LiveSite/Type";
	public static final String EA_LIVESITE_ID = "TeamSite/LiveSite/Id";
	public static final String EA_MASTER_SITE_ID = "TeamSite/LiveSite/MasterSiteId";
	public static final String EA_PAGE_COLLISIONS = "TeamSite/LiveSite/PageCollisions";
	public static final String EA_PAGE_CHECKSUM = "TeamSite/LiveSite/Checksum";
	public static final String EA_DESCRIPTION = "TeamSite/LiveSite/Description";
	public static final String EA_ESTUDIO = "TeamSite/LiveSite/IsEstudio";
	public static final String EA_DCR_CATEGORY_TYPE = "DCR_CATEGORY_TYPE";
	/**
	 * A full attribute key path, unlike the bare name in the constant above it.
	 */
	public static final String EA_DCR_CATEGORY_TYPE_KEY = "TeamSite/Templating/DCR/Type";
	public static final String EA_DEPENDENT_URIS = "TeamSite/LiveSite/DependentURIs";
	/**
	 * These are values, not keys: short lower-case words, unlike the slash-separated attribute
	 * paths around them.
	 */
	public static final String PAGE_EA_VALUE = "page";
	public static final String TEMPLATE_EA_VALUE = "template";
	public static final String COMPONENT_EA_VALUE = "component";
	public static final String MODULE_EA_VALUE = "module";
	public static final String EA_MODULE_ROOT_PATH = "TeamSite/LiveSite/ModuleRootPath";
	public static final String SITE_EA_VALUE = "site";
	public static final String EA_CONTENT_TYPE = "TeamSite/ContentType";
	public static final String ATTR_THUMBNAIL = "thumbnail";
	public static final String ATTR_TEMPLATES_FOLDER = "/templates/";

	public static final String MOBILE_PAGE_METATAG_VIEWPORT_NAME     = "viewport";
	/**
	 * Content for the meta tag whose name is given by MOBILE_PAGE_METATAG_VIEWPORT_NAME.
	 */
	public static final String MOBILE_PAGE_METATAG_VIEWPORT_CONTENT = "width=device-width, initial-scale=1.0, maximum-scale=1.0";

	// transaction types
	public static final String ACTION_MOVE = "move";
	public static final String ACTION_CHANGE_AREA = "changearea";
	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_EDIT_LAYOUT = "editlayout";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_COPY_PASTE = "copypaste";
	public static final String ACTION_CUT_PASTE = "cutpaste";
	public static final String ACTION_VERSION = "version";
	public static final String ACTION_RENAME = "rename";
	public static final String ACTION_UNKNOWN = "unknown";

	/**
	 * Protected on a final class, so no subclass can use it; only code in this package could
	 * create an instance.
	 */
	protected BusinessConstants()
	{
	}
}
