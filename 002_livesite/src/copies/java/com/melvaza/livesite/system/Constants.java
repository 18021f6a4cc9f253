/*
 * Shared fixed values for the application: character encoding, session, request and resource keys,
 * browser-type flags, page placeholder patterns, servlet suffixes, store and directory names, file
 * suffixes, link property names and image extensions. Classes that implement the interface can use
 * these names unqualified. The four rule directory names are read from RulesFileType, so they
 * always match the paths that enum builds.
 */
package com.melvaza.livesite.system;

import java.util.Locale;

/**
 * Interface fields are implicitly public static final, and the literal String and long ones are
 * compile-time constants copied into callers, so changing one needs those callers recompiled; the
 * RulesFileType-based ones are not inlined.
 */
public interface Constants
{
	public static final String DEFAULT_ENCODING = "UTF-8";

	public static final long NUMERIC_NULL = -1;

	/**
	 * Boolean.toString yields "true" and "false", so these two match Boolean.parseBoolean output
	 * exactly.
	 */
	public static final String TRUE = Boolean.TRUE.toString();

	public static final String FALSE = Boolean.FALSE.toString();

	public static final String SESSION_OBJECT_KEY = "com.melvaza.livesite.servlet.Session";

	public static final String MAIL_SERVER_KEY = "mail.server";

	public static final String SYSTEM_PID_KEY = "pid";

	public static final String ATTRIBUTE_ADMIN_MODE = "Admin";

	public static final String REQUEST_HEADER_USER_AGENT = "user-agent";

	/**
	 * Each browser type is a separate bit, so types can be combined with bitwise OR into one long;
	 * another type would take 0x4.
	 */
	public static final long BROWSER_TYPE_DEFAULT = 0x1;

	public static final long BROWSER_TYPE_NETSCAPE = 0x2;

	public static final String MESSAGE_RESOURCE_OBJECT_KEY = "org.apache.struts.action.MESSAGE";

	public static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";

	public static final String FUNCTION_FRAME_NAME = "Function_Frame";

	/**
	 * The dollar is escaped because a bare $ means end of input in a regex; this pattern matches
	 * the literal text held in URL_PREFIX.
	 */
	public static final String URL_PREFIX_REGEX = "\\$URL_PREFIX";

	public static final String LOGOUT_URL_REGEX = "\\$LOGOUT_URL";

	public static final String AJAX_URL_REGEX = "\\$AJAX_URL";
	
	/**
	 * Servlet suffixes keep their leading dot, so they can be appended straight to a base name.
	 */
	public static final String AJAX_SERVLET_SUFFIX = ".ajax";

	public static final String EDIT_LIVE_PAGE_REGEX = "\\$EDIT_LIVE_PAGE";
	
	public static final String LOGIN_SERVLET_SUFFIX = ".login";

	public static final String LOGOUT_SERVLET_SUFFIX = ".logout";

	public static final String TEAMSITE_PUBLIC_SHARE = "IWServer";

	public static final String LIVESITE_CACHE_DIR = "livesite.cache";

	public static final String LIVESITE_STORE = "livesite";

	public static final String ADMIN_STORE = "iwadmin";

	public static final String TEMPLATE_DATA_DIR = "templatedata";

	public static final String DCR_DATA_DIR = "data";

	public static final String FILE_SUFFIX_COMPONENT = ".component";

	public static final String FILE_SUFFIX_PAGE = ".page";

	public static final String FILE_SUFFIX_TEMPLATE = ".template";

	public static final String FILE_SUFFIX_DD = ".dd";
	
	public static final String FILE_SUFFIX_PROVIDER = ".provider";

	public static final String FILE_NAME_SITE = "default.site";

	public static final String FILE_NAME_SITE_MAP = "default.sitemap";

	public static final String FILE_NAME_TAXONOMY = "branch.taxonomies";

	/**
	 * RulesFileType appends "s" to its type, so these four are "rules", "conditions", "actions"
	 * and "segments".
	 */
	public static final String DIR_NAME_RULES = RulesFileType.RULE.DIR_NAME;

	public static final String DIR_NAME_CONDITIONS = RulesFileType.CONDITION.DIR_NAME;

	public static final String DIR_NAME_ACTIONS = RulesFileType.ACTION.DIR_NAME;

	public static final String DIR_NAME_SEGMENTS = RulesFileType.SEGMENT.DIR_NAME;

	public static final String DIR_NAME_SITES = "sites";

	public static final String DIR_NAME_TAXONOMY = "taxonomy";

	public static final String DIR_NAME_DATABASE = "database";

	public static final String DIR_NAME_FIXED_LAYOUT = "fixed-layout";

	public static final String DIR_NAME_AREA_DATA = "iw/config";

	/**
	 * Same text as RulesFileType.DIR_NAME_RULES_RESOURCES, the parent of the rule directories, so
	 * both must change together.
	 */
	public static final String DIR_NAME_AREA_RESOURCES = "iwov-resources";

	public static final String EA_DCR_TYPE = "TeamSite/Templating/DCR/Type";

	public static final String DCR_ACTION_LIST = "dcr_action_list:";

	public static final String DCR_TYPE_SELECT = "dcr:type:";

	public static final String CONFIG_NAME_CLEAR_DCR_LINK = "iw.livesite.datum_property_clear_dcr.link";

	public static final String CONFIG_NAME_CHOOSE_DCR_LINK = "iw.livesite.datum_property_choose_dcr.link";

	public static final String CONFIG_NAME_FIND_DCR_LINK = "iw.livesite.datum_property_find_dcr.link";

	public static final String CONFIG_NAME_EDIT_DCR_LINK = "iw.livesite.datum_property_edit_dcr.link";

	public static final String CONFIG_NAME_NEW_DCR_LINK = "iw.livesite.datum_property_new_dcr.link";

	public static final String CONFIG_NAME_DCR_LAST_MODIFIED_DATE_PROPERTY_ID_SUFFIX = "_lastModifiedDate";

	public static final String ALGORITHM_MD5 = "MD5";
	
	public static final String CC_WEB_CONTEXT = "CC_WEB_CONTEXT";
	
	public static final String URL_PREFIX = "$URL_PREFIX";
	
	/**
	 * Locale.equals compares language, country and variant, so a locale equals this one only when
	 * all three parts match.
	 */
	public static final Locale UNKNOWN_LOCALE = new Locale("xx", "XX", "unknown");
	
	/**
	 * Extensions are lower case with the dot, so a case-sensitive endsWith test misses ".JPG".
	 */
	public static final String IMAGE_JPG = ".jpg";
	
	public static final String IMAGE_GIF = ".gif";

	public static final String IMAGE_JPEG = ".jpeg";
	
	public static final String IMAGE_TIFF = ".tiff";
	
	public static final String IMAGE_PNG = ".png";
	
	public static final String IMAGE_BMP = ".bmp";
}
