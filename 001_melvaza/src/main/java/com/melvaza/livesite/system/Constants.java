/*
 * Collects shared constants used across the runtime: encodings, request suffixes, placeholder
 * patterns, store and directory names, file suffixes, XML element and attribute names, and content
 * type labels. Being an interface, every field is implicitly public static final, and a class that
 * implements it can use the names unqualified. TRUE, FALSE and UNKNOWN_LOCALE are built by a call
 * or constructor when the interface is initialized rather than written as literals.
 */
package com.melvaza.livesite.system;

import java.util.Locale;

/**
 * This class contains useful constants.
 *
 */
public interface Constants {

   public final static String DEFAULT_ENCODING = "UTF-8";

   /**
    * The value ends at "charset=" so the encoding is appended, e.g. CONTENT_TYPE_TEXT +
    * DEFAULT_ENCODING gives "text/xml; charset=UTF-8".
    */
   public final static String CONTENT_TYPE_TEXT = "text/xml; charset=";

   /**
    * The name of the variable that holds the pathname in a VPath group.
    */
   public static final String V_PATH = "vpath";

   /**
    * Null numeric value.
    */
   public static final long NUMERIC_NULL = -1;

   /**
    * Useful string representation of <code>true</code>
    */
   public static final String TRUE = Boolean.TRUE.toString();

   /**
    * Useful string representation of <code>false</code>
    */
   public static final String FALSE = Boolean.FALSE.toString();

   /**
    * Same value as VPATH_SEPARATOR; the two are separate constants, so changing one leaves the
    * other as it is.
    */
   public static final String PATH_DELIMITER = "/";

   /**
    * The key equals the fully qualified name of the servlet Session class, which implements
    * HttpSessionBindingListener, so storing one under this key in an HttpSession makes the
    * container call its valueBound and valueUnbound methods.
    */
   public static final String SESSION_OBJECT_KEY = "com.melvaza.livesite.servlet.Session";

   public static final String MAIL_SERVER_KEY = "mail.server";

   public static final String SYSTEM_PID_KEY = "pid";

   public static final String ATTRIBUTE_ADMIN_MODE = "Admin";

   /**
    * Lower case, unlike HEADER_USER_AGENT; HttpServletRequest.getHeader treats header names
    * case-insensitively, so both read the same header.
    */
   public static final String REQUEST_HEADER_USER_AGENT = "user-agent";

   /**
    * Browser type codes start at 1, so neither collides with NUMERIC_NULL (-1).
    */
   public static final long BROWSER_TYPE_DEFAULT = 1;

   public static final long BROWSER_TYPE_NETSCAPE = 2;

   public static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";

   public static final String FUNCTION_FRAME_NAME = "Function_Frame";

   //
   // These variables are used as place holders to map properties to runtime values
   //
   public static final String URL_PREFIX_REGEX = "\\$URL_PREFIX";

   /**
    * The dollar sign is escaped because an unescaped $ is an end-of-input anchor; with
    * String.replaceAll, "\\$LOGOUT_URL" replaces the literal text $LOGOUT_URL.
    */
   public static final String LOGOUT_URL_REGEX = "\\$LOGOUT_URL";

   public static final String AJAX_URL_REGEX = "\\$AJAX_URL";

   /**
    * Request suffixes include the leading dot, so path.endsWith(AJAX_SERVLET_SUFFIX) is true for
    * "/page.ajax" but false for "/pageajax".
    */
   public static final String AJAX_SERVLET_SUFFIX = ".ajax";

   //async servlet url suffix
   public static final String ASYNC_SERVLET_SUFFIX = ".async";

   //parameter name of async client's request data format
   public static final String ASYNC_FORMAT_PARAM_NAME = "format";

   //async client's request data format: json
   public static final String ASYNC_JSON_FORMAT = "json";

   //async client's request data format: xml
   public static final String ASYNC_XML_FORMAT = "xml";

   //async client's request data format: html
   public static final String HTML_FORMAT = "html";

   //
   // Placeholder for the edit live page link
   //
   public static final String EDIT_LIVE_PAGE_REGEX = "\\$EDIT_LIVE_PAGE";

   public static final String LOGIN_SERVLET_SUFFIX = ".login";

   public static final String LOGOUT_SERVLET_SUFFIX = ".logout";

   public static final String TEAMSITE_PUBLIC_SHARE = "IWServer";

   public static final String LIVESITE_CACHE_DIR = "livesite.cache";

   //
   // Name of livesite store
   //
   public static final String LIVESITE_STORE = "livesite";

   public static final String ADMIN_STORE = "iwadmin";

   public static final String TEMPLATE_DATA_DIR = "templatedata";

   public static final String TEMPLATES_DIR = "templates";

   public static final String PRESENTATION_DIR = "presentation";

   public static final String DCR_DATA_DIR = "data";

   public static final String FILE_SUFFIX_COMPONENT = ".component";

   public static final String FILE_SUFFIX_PAGE = ".page";

   public static final String FILE_SUFFIX_TEMPLATE = ".template";

   public static final String FILE_SUFFIX_MODULE = ".module";

   public static final String FILE_SUFFIX_END_USER_FORM = ".form";

   public static final String FILE_SUFFIX_END_USER_FORM_MESSAGES = ".messages";

   public static final String FILE_SUFFIX_DD = ".dd";

   public static final String FILE_SUFFIX_PROVIDER = ".provider";

   public static final String FILE_NAME_SITE = "default.site";

   public static final String FILE_NAME_SITE_MAP = "default.sitemap";

   public static final String FILE_NAME_SITE_OT_WINNER_META = "optimost-winner.metadata";

   public static final String FILE_NAME_TRACKER_MAP = ".trackermap";

   public static final String FILE_NAME_DATA_CAPTURE_CFG = "datacapture.cfg";

   public static final String FILE_NAME_FURL_MAP = "ci-furl.mapping";

   public static final String CI_QUERY_PARAM_NAME = "ciPath";

   public static final String DCR_ENTRY_ELEMENT = "DCR";

   public static final String DCR_ENTRY_PATH_ATTRIBUTE = "path";

   public static final String DCR_ENTRY_FURL_ATTRIBUTE = "furl";

   public static final String EA_FURL = "TeamSite/LiveSite/FURL";

   public static final String FILE_NAME_PAGE_ALIAS = "default.pagealias";

   public static final String FILE_NAME_TAXONOMY = "branch.taxonomies";

   /**
    * These four directory names are read from RulesFileType rather than written here, so they
    * follow whatever that type defines.
    */
   public final static String DIR_NAME_RULES = RulesFileType.RULE.DIR_NAME;

   public final static String DIR_NAME_CONDITIONS = RulesFileType.CONDITION.DIR_NAME;

   public final static String DIR_NAME_ACTIONS = RulesFileType.ACTION.DIR_NAME;

   public final static String DIR_NAME_SEGMENTS = RulesFileType.SEGMENT.DIR_NAME;

   public final static String DIR_NAME_SITES = "sites";

   public final static String DIR_NAME_TAXONOMY = "taxonomy";

   public final static String DIR_NAME_DATABASE = "database";

   public final static String DIR_NAME_FIXED_LAYOUT = "fixed-layout";

   /**
    * Unlike the other directory names this one spans two levels and already contains a
    * PATH_DELIMITER.
    */
   public final static String DIR_NAME_AREA_DATA = "iw/config";

   public final static String DIR_NAME_AREA_RESOURCES = "iwov-resources";

   public final static String DIR_NAME_GRID_RESOURCES = "grid";

   /**
    * Same string as BusinessConstants.EA_DCR_CATEGORY_TYPE_KEY.
    */
   public static final String EA_DCR_TYPE = "TeamSite/Templating/DCR/Type";

   public static final String DCR_ACTION_LIST = "dcr_action_list:";

   public static final String DCR_TYPE_SELECT = "dcr:type:";

   //
   // These names map to iwconfig entries for external linked view/edit/new screens for DCR properties
   //
   public static final String CONFIG_NAME_CLEAR_DCR_LINK = "iw.livesite.datum_property_clear_dcr.link";

   public static final String CONFIG_NAME_CHOOSE_DCR_LINK = "iw.livesite.datum_property_choose_dcr.link";

   public static final String CONFIG_NAME_FIND_DCR_LINK = "iw.livesite.datum_property_find_dcr.link";

   public static final String CONFIG_NAME_EDIT_DCR_LINK = "iw.livesite.datum_property_edit_dcr.link";

   public static final String CONFIG_NAME_NEW_DCR_LINK = "iw.livesite.datum_property_new_dcr.link";

   public static final String CONFIG_NAME_VIEW_DCR_LINK = "iw.livesite.datum_property_view_dcr.link";

   /**
    * The leading underscore keeps the appended suffix apart from the id, e.g. "body" becomes
    * "body_lastModifiedDate".
    */
   public static final String CONFIG_NAME_DCR_LAST_MODIFIED_DATE_PROPERTY_ID_SUFFIX = "_lastModifiedDate";

   /**
    * "MD5" is the standard algorithm name accepted by MessageDigest.getInstance.
    */
   public static final String ALGORITHM_MD5 = "MD5";

   public static final String CC_WEB_CONTEXT = "CC_WEB_CONTEXT";

   /**
    * Literal form of the placeholder that URL_PREFIX_REGEX matches; use it with String.replace or
    * indexOf, where $ has no special meaning, and the regex form with replaceAll.
    */
   public static final String URL_PREFIX = "$URL_PREFIX";

   public static final String SRCTAG_PREFIX = "src=";

   /**
    * Neither prefix includes a quote, so text following "src=" or "url(" may still begin with one.
    */
   public static final String URLTAG_PREFIX = "url(";

   /**
    * A constructed marker locale whose toString() is "xx_XX_unknown"; Locale.equals compares
    * language, country and variant, so only a locale with all three matching equals it.
    */
   public static final Locale UNKNOWN_LOCALE = new Locale("xx", "XX", "unknown");

   /**
    * Dots are escaped so they match only literal dots; group 1 holds everything after the custom
    * path segment and may be empty.
    */
   public static final String CUSTOM_ROOT_REGEX = "http://www\\.melvaza\\.com/custom/(.*)?";

   /**
    * Image extensions
    */
   public final static String IMAGE_JPG = ".jpg";

   /**
    * Extensions carry the leading dot and are lower case, so a name ending in ".JPG" needs
    * lower-casing before an endsWith test.
    */
   public final static String IMAGE_GIF = ".gif";

   public final static String IMAGE_JPEG = ".jpeg";

   public final static String IMAGE_TIFF = ".tiff";

   public final static String IMAGE_PNG = ".png";

   public final static String IMAGE_BMP = ".bmp";

   public static final String FORM_EA_PROJECTS_KEY = "Projects";

   public static final String ROOT_CONTAINER = "root-container";

   public static final String ELEMENT_ITEM = "item";

   public static final String ELEMENT_LABEL = "label";

   public static final String ATTR_NAME = "name";

   public static final String ATTR_TYPE = "type";

   public static final String ATTR_PATH_ID = "pathid";

   public static final String EC_CACHE_ATTRKEY = "ecCacheMap";

   public static final String EUFORM_FOLDER_KRY = "_iwformdata_v";

   public static final String EC_ENTITYCACHE_KEY = "ecEntityCacheMap";

   /**
    * Same value as FILE_NAME_TRACKER_MAP.
    */
   public static final String EC_TRACKER_FILE_EXTENSION = ".trackermap";

   /**
    * As a whole-string match it accepts a name without whitespace ending in ".trackermap"; (?i)
    * sits after the dot, so only the extension ignores case, e.g. "site.TRACKERMAP" matches and
    * "my site.trackermap" does not.
    */
   public static final String ECFILE_PATTERN = "([^\\s]+(\\.(?i)(trackermap))$)";

   public static final String START_ERROR_TAG = "<b style='color:red'>";

   public static final String END_ERROR_TAG = "</b>";

   public static final String FORM_SHARE_ERROR_NAME = "form_share_error_name";

   public static final String FORM_SHARE_ERROR_ID = "form_share_error_id";

   public static final String TYPE_TEXT = "text";

   public static final String PARAMETER_LAYOUT_ID = "paramLayoutId";

   public static final String EUFORM_PREVIEW_DEFAULT_LAYOUT_ID = "embedded-layout";

   public static final String EUFORM_PREVIEW_DEFAULT_PAGETYPE_ID = "html5";

   public static final String PARAMETER_PAGETYPE_ID = "paramPageTypeId";

   public static final String CONTENT = "content";

   /**
    * NAME, ATTR_NAME and PAGE_ATTRIBUTE_NAME all hold "name", as DCR and FILE equal
    * CONTENT_TYPE_DCR and CONTENT_TYPE_FILE; each can be changed separately.
    */
   public static final String NAME = "name";

   public static final String FORM_NOT_SHARED_KEY = "Component.EUForm.NotSharedToLocalProject";

   public static final String FORM_DELETION_KEY = "Component.EUForm.FormDeleted";

   public static final String FORM_TAG = "form";

   public static final String VPATH_SEPARATOR = "/";

   public static final String EC_TRACKING_ATTR = "ecentity";

   public static final String IMAGE = "Image";

   public static final String DCR = "DCR";

   public static final String PATH = "Path";

   public static final String DATUM = "Datum";

   public static final String GROUP = "Group";

   public static final String FILE = "File";

   public static final String OPTION_ELEMENT = "Option";

   public static final String SELECTED_ELEMENT = "Selected";

   public static final String VALUE_ELEMENT = "Value";

   public static final String DYNAMIC_DCR_COMPONENT_PATH = "Melvaza/Marketing/Content/Dynamic Content Item.component";

   public static final String CI_LIST_COMPONENT_NAME = "Content Item List";

   public static final String CI_LIST_SOURCE_ID = "OOTB_CIList_Dcr";

   public static final String DYNAMIC_CI_COMPONENT_NAME = "Dynamic Content Item";

   public static final String DEFAULT_SKIN = "Default";

   public static final String STYLESHEET_ELEMENT = "Stylesheet";

   public static final String NAME_ELEMENT = "Name";

   public static final String INVALID_CONTENT_TYPE = "invalid.content.type";

   public static final String NOT_CONFIGURED_TO_PAGE = "invalid.page.type.configure";

   /**
    * Slashes on both sides limit a contains() test to a whole path segment, so "/WORKAREA/" is not
    * found in "/WORKAREAS/".
    */
   public static final String WORKAREA_CONSTANT = "/WORKAREA/";

   /**
    * The possessive class consumes each run of braces, equal signs, commas and spaces as one
    * delimiter; splitting "{a=1, b=2}" gives ["", "a", "1", "b", "2"], the empty first entry
    * coming from the opening brace, and keys or values containing those characters break the
    * alternation.
    */
   public static final String STRING_TO_HASHMAP_REGEX = "[\\{\\}\\=\\, ]++";

   public static final String PAGE_ALIAS_NODES_ELEMENT = "nodes";

   public static final String PAGE_ALIAS_NODE_ELEMENT = "node";

   public static final String NODE_ATTRIBUTE_ID = "id";

   public static final String PAGE_ALIAS_PAGE_ELEMENT = "page";

   public static final String PAGE_ATTRIBUTE_NAME = "name";

   public static final String PAGE_ATTRIBUTE_PATH = "path";

   public static final String EA_ATTRIBUTE_PAGE_ALIAS = "TeamSite/LiveSite/PageAlias";

   public static final String EA_ATTRIBUTE_CANONICAL_URL = "TeamSite/LiveSite/CanonicalURL";

   public static final String SUMMARY_CATEGORY = "Summary";

   public static final String SUMMARY_TYPE = "SmartContent";

   public static final String SUMMARY_SOURCE_PATH = "summary:sourcePath:";

   public static final String SUMMARY_SOURCE_PATH_LABEL = "summary:sourcePathLabel:";

   public static final String SUMMARY_RENDER_SOURCE_NEW_WINDOW = "summary:renderSourceInNewWindow:";

   public static final String PERL_TEMPLATE = "tpl";

   public static final String XSL_TEMPLATE = "xsl";

   public static final String LOCALE = "locale";

   public static final String DEFAULT_EMPTY_SKIN = "Default Empty Skin";

   public static final String IS_ECTRACKED = "isECTracker";

   public static final String PREVIEW = "preview";

   public static final String ECTRACKER_EDIT_DISABLED = "estudio.trackerjson.edit_disable";

   public static final String HEADER_USER_AGENT = "User-Agent";

   public static final String HEADER_CONTENT_TYPE = "Content-Type";

   public static final String METADATA_SERVICE_ID = "teamsite.metadata.MetadataService";

   public static final String DAO_FACTORY_ID = "dao.DataAccessObjectFactory";

   public static final String PAGE_TYPE = "html5";

   public static final String CSS = "css";

   public static final String DELIMITTER = "#";

   public static final String EA_OT_WINNER_TMP_PAGE = "OptimostWinnerTmpPage";

   /**
    * Labels are capitalized and two contain a space, unlike the lower-case kind names in
    * BusinessConstants, so "Page".equals("page") is false.
    */
   public static final String CONTENT_TYPE_PAGE = "Page";

   public static final String CONTENT_TYPE_TEMPLATE = "Template";

   public static final String CONTENT_TYPE_COMPONENT = "Component";

   public static final String CONTENT_TYPE_SITE = "Site";

   public static final String CONTENT_TYPE_SITEMAP = "Sitemap";

   public static final String CONTENT_TYPE_DCR = "DCR";

   public static final String CONTENT_TYPE_TAXONOMY = "Taxonomy";

   public static final String CONTENT_TYPE_RULE = "Rule";

   public static final String CONTENT_TYPE_SEGMENT = "Segment";

   public static final String CONTENT_TYPE_GLOBALSEGMENT = "Global Segment";

   public static final String CONTENT_TYPE_FORM_MESSAGE = "Form Message";

   public static final String CONTENT_TYPE_FORM = "Form";

   public static final String CONTENT_TYPE_FILE = "File";

   public static final String CONTENT_TYPE_MODULE = "Module";

}
