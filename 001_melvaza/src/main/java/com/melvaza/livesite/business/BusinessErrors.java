/*
 * Groups integer error codes by area in one interface, whose fields are implicitly public static
 * final, so callers such as the DCR search layer can pass them to BusinessException with a
 * message. Values are not unique across groups.
 */
package com.melvaza.livesite.business;

/**
 * Error codes used by business exceptions.
 */
public interface BusinessErrors
{
	/** General Errors */
    int UNSPECIFIED_ERROR					= -1;
    /**
     * NO_ERROR is zero, between the negative general code and the positive group codes.
     */
    int NO_ERROR              = 0;
	
	/** Resource Management Errors */
	int DUPLICATE_RECORD					= 10;
	int INVALID_RECORD						= 11;
	int NO_RECORD							= 15;
   
    /** Reflection errors */
	int ILLEGAL_ACCESS_EXCEPTION			= 20;
	int INVOCATION_TARGET_EXCEPTION			= 30;
	int NO_SUCH_METHOD_EXCEPTION			= 40;
    
    /** Site management **/
    int DUPLICATE_SITE                      = 50;
    int DUPLICATE_LOCALE_SITE               = 55;
    int DUPLICATE_DIRECTORY                 = 60;
    int DUPLICATE_DOMAIN                    = 70;
    int LOGIN_PAGE_REQUIRED                 = 80;   
    int TEMPLATE_SITE_DELETED               = 90;   
    int NO_SITES_AVAILABLE                  = 100;
    
    int DUPLICATE_ALIAS = 110;

    int OPTIMOST_AUTH_ERROR = 200;
    
    /** Utils **/
    int NEED_NEW_COMPONENT_VERSION         		= 10;
    int FILE_ALLREADY_LOCKED                  	= 15;
    int PAGE_COLLISIONS                   		= 20;
    int NO_START_PAGE							= 30;
    int MISSING_MANIFEST_FILE                 	= 40;
    int INVALID_FILE							= 41;
    /**
     * The search layer uses this code when an area path cannot be resolved or looked up.
     */
    int INVALID_VPATH							= 42;
    int INVALID_TYPE                            = 43;

    /** Asset Errors * */
    int ASSET_DEPENDENCY_LIST_EMPTY = 30001;
    int ASSET_DEF_ID_NOT_FOUND = 30002;
    int ASSET_MENU_ID_NOT_FOUND = 30003;
    /**
     * This asset code is negative like UNSPECIFIED_ERROR, not in the 30000 range.
     */
    int UNSPECIFIED_ASSET_ERROR = -4;

    /** Admin Errors * */
    int ADMIN_UNKNOWN_EMAIL = 40000;
    int ADMIN_EMAIL_ERROR = 40001;
    int GLOBAL_SETTING_NO_PASSWORD = 40002;
    int INVALID_HOST_NAME = 40003;
    
    /** DCR/Search Errors */
    int INVALID_USER_INPUT_FORMAT = 50001;
    
   /** Verbalizations **/
   public static final int INVALID_VERBALIZATION = 999;
    
   /** Privileges **/
   public static final int UNABLE_TO_WRITE = 6868;
}
