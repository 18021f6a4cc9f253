package com.melvaza.livesite.runtime;

/**
 * Enumeration describing the possible values of a Request URL Type in the URLParser.
 */
public enum RequestUrlType {
    /** the Request URL is of a invalid type */
    EXCLUDE,

    /** the Request URL will be forwarded to its proper location */
    FORWARD,

    /** the Request URL only has a host name. */
    HOST_NAME_ONLY,

    /** the Request URL is a site directory/alias. */
    SITE_DIR_OR_ALIAS,

    /** the Request URL is a page file (ie, ends with ".page"). */
    PAGE_FILE,

    /** the Request URL is a site file (ie, ends with ".site"). */
    SITE_FILE,

    /** the Request URL is for an Ajax call. */
    COMPONENT_AJAX,

    /** the Request URL is for an Async call. */
    COMPONENT_ASYNC;
}
