package com.melvaza.livesite.system;

import java.util.Locale;

/**
 * This interface contains the constants used throughout the system. 
 */
public interface Constants {

	/**
	 * The default encoding for reading and writing files that are not encoded
	 * in a language-specific encoding (e.g., ShiftJIS or GB2312 for Japanese
	 * and Simplified Chinese, respectively). Currently the default encoding is
	 * UTF-8 (<tt>UTF-8</tt>). 
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Marks an unset long, because a primitive long cannot hold null. Any real value of -1 would
	 * be read as unset.
	 */
	public static final long NUMERIC_NULL = -1;

  /**
   * These are "true" and "false", taken from Boolean so they match Boolean.toString and what
   * Boolean.parseBoolean accepts.
   */
  public static final String TRUE = Boolean.TRUE.toString();

  public static final String FALSE = Boolean.FALSE.toString();
  
  /**
   * Key used to store session object in HttpSession container. 
   */
  public static final String SESSION_OBJECT_KEY = "com.melvaza.livesite.servlet.Session";

  /**
   * Key used to extract mail server from session context. 
   */
  public static final String MAIL_SERVER_KEY = "mail.server";

  /**
   * Key used to extract current PID from session context. 
   */
  public static final String SYSTEM_PID_KEY = "pid";

  /**
   * Attribute names are case-sensitive, so lookups must use "Admin" exactly. In the patterns
   * below, '$' is escaped because it is the end-of-input anchor in java.util.regex. The source
   * text "\\$URL_PREFIX" is the pattern \$URL_PREFIX, which matches the literal token. The
   * user-agent name can stay lowercase because HttpServletRequest.getHeader ignores case.
   * BROWSER_TYPE_DEFAULT and BROWSER_TYPE_NETSCAPE are distinct single bits, 0x1 and 0x2.
   */
  public static final String ATTRIBUTE_ADMIN_MODE = "Admin";

  /**
   * http header - user agent
   */
  public static final String REQUEST_HEADER_USER_AGENT = "user-agent";

  /**
   * Unknown Browser Type
   */
  public static final long BROWSER_TYPE_DEFAULT = 0x00000001;

  /**
   * Netscape Browser Type 
   */
  public static final long BROWSER_TYPE_NETSCAPE = 0x00000002;

  /**
   * Struts message resource key
   */
  public static final String MESSAGE_RESOURCE_OBJECT_KEY = "org.apache.struts.action.MESSAGE";

  /**
   * LiveSite resource bundle
   */
  public static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";

  /**
   * function frame name
   */
  public static final String FUNCTION_FRAME_NAME = "Function_Frame";
	
  /**
   * url prefix regex
   */
  public static final String URL_PREFIX_REGEX = "\\$URL_PREFIX";

  /**
   * logout url regex
   */
  public static final String LOGOUT_URL_REGEX = "\\$LOGOUT_URL";

  /**
   * ajax url regex
   */
  public static final String AJAX_URL_REGEX = "\\$AJAX_URL";

  /**
   * ajax url suffix like *.ajax
   */
  public static final String AJAX_SERVLET_SUFFIX = ".ajax";

  /**
   * edit live page regex
   */
  public static final String EDIT_LIVE_PAGE_REGEX = "\\$EDIT_LIVE_PAGE";

  /**
   * login url suffix like *.login
   */
  public static final String LOGIN_SERVLET_SUFFIX = ".login";

  /**
   * Logout url suffix like *.logout
   */
  public static final String LOGOUT_SERVLET_SUFFIX = ".logout";

  /**
   * The public share for teamsite.
   */
  public static final String TEAMSITE_PUBLIC_SHARE = "IWServer";

  /**
   * The location in teamsite for livesite cache data.
   */
  public static final String LIVESITE_CACHE_DIR = "livesite.cache";

  /**
   * The location in teamsite for the livesite data store.
   */
  public static final String LIVESITE_STORE = "livesite";
	
  /**
   * The location in teamsite for the administrative data store.
   */
  public static final String ADMIN_STORE = "iwadmin";

	/**
   * The location in teamsite of the template data.
   */
  public static final String TEMPLATE_DATA_DIR = "templatedata";

  /**
   * The location in teamsite of the dcr data directory.
   */
  public static final String DCR_DATA_DIR = "data";

  /**
   * The file extension indicating it is a component file.
   */
  public static final String FILE_SUFFIX_COMPONENT = ".component";

  /**
   * The file extension indicating it is a page file.
   */
  public static final String FILE_SUFFIX_PAGE = ".page";

  /**
   * The file extension indicating it is a template file.
   */
  public static final String FILE_SUFFIX_TEMPLATE = ".template";

  /**
   * The file extension indicating it is a module file.
   */
  public static final String FILE_SUFFIX_MODULE = ".module";

  /**
   * The file extension indicating it is a file containing dictionaries.
   */
  public static final String FILE_SUFFIX_DD = ".dd";

  /**
   * The file extension indicating it is a data provider configuration file.
   */
  public static final String FILE_SUFFIX_PROVIDER = ".provider";

  /**
   * The name of the file that contains the site configurations.
   */
  public static final String FILE_NAME_SITE = "default.site";

  /**
   * The name of the file that contains the sitemap configurations.
   */
  public static final String FILE_NAME_SITE_MAP= "default.sitemap";

	/**
   * The name of the file that contains the taxonomies.
   */
  public static final String FILE_NAME_TAXONOMY= "branch.taxonomies";

   /**
   * The name of the directory that contains the rules.
   */
  public static final String DIR_NAME_RULES = RulesFileType.RULE.DIR_NAME;

   /**
   * The name of the directory that contains the conditions.
   */
  public static final String DIR_NAME_CONDITIONS = RulesFileType.CONDITION.DIR_NAME;

   /**
   * The name of the directory that contains the actions.
   */
  public static final String DIR_NAME_ACTIONS = RulesFileType.ACTION.DIR_NAME;

   /**
   * The name of the directory that contains the segments.
   */
  public static final String DIR_NAME_SEGMENTS = RulesFileType.SEGMENT.DIR_NAME;

  /**
   * The name of the directory that contains the site information.
   */
  public static final String DIR_NAME_SITES = "sites";

  /**
   * The name of the directory that contains the taxonomy data.
   */
  public static final String DIR_NAME_TAXONOMY = "taxonomy";

  /**
   * The name of the directory that contains the ds data.
   */
  public static final String DIR_NAME_DATABASE = "database";
		
  /**
   * The name of the directory that contains the fixed layout data.
   */
  public static final String DIR_NAME_FIXED_LAYOUT = "fixed-layout";
	
	/**
   * The name of the directory as part of the default area that hold livesite data
   */
  public static final String DIR_NAME_AREA_DATA = "iw/config";

  /**
   * The name of the directory as part of the default area that hold livesite resources
   */
  public static final String DIR_NAME_AREA_RESOURCES = "iwov-resources";
 
  /**
   * The Extended Attribute for the template type of the DCR data.
   */
  public static final String EA_DCR_TYPE = "TeamSite/Templating/DCR/Type";
	
	/**
	 * The prefix for DCR methods that are filled by the datum properties
	 */
  public static final String DCR_ACTION_LIST = "dcr_action_list:";
	
	/**
	 * The prefix for a datum property that should be filled with the current DCR's type
	 */
  public static final String DCR_TYPE_SELECT = "dcr:type:";
  
  /**
   * config name of clear DCR
   */
	public static final String CONFIG_NAME_CLEAR_DCR_LINK = "iw.livesite.datum_property_clear_dcr.link";

  /**
   * config name of choose DCR
   */
	public static final String CONFIG_NAME_CHOOSE_DCR_LINK = "iw.livesite.datum_property_choose_dcr.link";

  /**
   * config name of find DCR
   */
	public static final String CONFIG_NAME_FIND_DCR_LINK = "iw.livesite.datum_property_find_dcr.link";

	/**
	 * config name of edit DCR
	 */
	public static final String CONFIG_NAME_EDIT_DCR_LINK = "iw.livesite.datum_property_edit_dcr.link";

	/**
	 * config name of new DCR
	 */
	public static final String CONFIG_NAME_NEW_DCR_LINK = "iw.livesite.datum_property_new_dcr.link";

  /**
   * config name of view DCR
   */
	public static final String CONFIG_NAME_VIEW_DCR_LINK = "iw.livesite.datum_property_view_dcr.link";

	/**
	 * The DatumProperty definition ID suffix for the hidden link for the last modified date
	 */
  public static final String CONFIG_NAME_DCR_LAST_MODIFIED_DATE_PROPERTY_ID_SUFFIX = "_lastModifiedDate";

	/**
	 * The algorithm used to generate the cache id.
	 */
	public static final String ALGORITHM_MD5 = "MD5";
  
	/**
	 * URL_PREFIX below must stay equal to PageTokenVariableUrlPrefix.TOKEN. CUSTOM_ROOT_REGEX
	 * escapes its dots so they match only '.', and its group 1 captures the rest of the path,
	 * which may be empty. Locale.equals compares language, country and variant, so UNKNOWN_LOCALE
	 * equals only a locale with all three the same.
	 */
	public static final String CC_WEB_CONTEXT = "CC_WEB_CONTEXT";


	/**
	 * url prefix string
	 */
	public static final String URL_PREFIX = "$URL_PREFIX";

	/**
	 * constant src tag keyword prefix string
	 */
	public static final String SRCTAG_PREFIX = "src=";

	/**
	 * constant url tag keyword prefix string
	 */
	public static final String URLTAG_PREFIX = "url(";

	/**
	 * unknown locale object with language "xx", country "XX" and variant "unknown"
	 */
	public static final Locale UNKNOWN_LOCALE = new Locale("xx","XX", "unknown");
	
	/**
	 * regex pattern for identifying custom root requests
	 */
	public static final String CUSTOM_ROOT_REGEX = "http://www\\.vendor\\.example/custom/(.*)?";

	  /**
	   * .jpg image suffix
	   */
	  public static final String IMAGE_JPG = ".jpg";
	  /**
	   * .gif image suffix
	   */
	  public static final String IMAGE_GIF = ".gif";
	  /**
	   * .jpeg image suffix
	   */
	  public static final String IMAGE_JPEG = ".jpeg";
	  /**
	   * .tiff image suffix
	   */
	  public static final String IMAGE_TIFF = ".tiff";
	  /**
	   * .png image suffix
	   */
	  public static final String IMAGE_PNG = ".png";
	  /**
	   * .bmp image suffix
	   */
	  public static final String IMAGE_BMP = ".bmp";

}
