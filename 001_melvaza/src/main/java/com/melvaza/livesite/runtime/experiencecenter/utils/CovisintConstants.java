package com.melvaza.livesite.runtime.experiencecenter.utils;

/**
 * Constants class for Covisint handling.
 *
 */
public interface CovisintConstants {

	/** The CO visint tracking AP sync executor core pool size. */
	public static final int ASYNCCOREPOOLSIZE = 3;

	/** The CO visint tracking AP sync executor max pool size. */
	public static final int ASYNCMAXPOOLSIZE = 3;

	/** The CO visint tracking AP sync executor max queue size. */
	public static final int ASYNCMAXQUEUESIZE = 50;

	/** The Constant ACCEPT_HEADER. */
	public static final String ACCEPT_HEADER = "Accept";

	/** The Constant AUTHORIZATION_HEADER. */
	public static final String AUTHORIZATION_HEADER = "Authorization";

	/** The Constant AUTHORIZATION_HEADER_BASIC. */
	public static final String AUTHORIZATION_HEADER_BASIC = "Basic";

	/** The Constant CONTENT_TYPE_HEADER. */
	public static final String CONTENT_TYPE_HEADER = "Content-Type";

	/** The Constant ENCODEING_TYPE. */
	public static final String ENCODEING_TYPE = "UTF-8";

	/** The Constant MESSAGESERVICE_API. */
	public static final String MESSAGESERVICE_API = "/delivery-management-service/receptor/message";

	/** The MA x_ connection s_ per_ route. */
	public static final int MAX_CONNECTIONS_PER_ROUTE = 10;

	/** The MA x_ connections. */
	public static final int MAX_CONNECTIONS = 50;

	/** The Constant MESSAGECOMPOSER_VERSION. */
	public static final String MESSAGECOMPOSER_VERSION = "1.1";

	/** The Constant DATE_FORMAT. */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** The Constant TIME_ZONE. */
	public static final String TIME_ZONE = "GMT";

	/** The Constant SITEURLKEY. */
	public static final String SITEURLKEY = "siteUrl";

	/** The Constant URL_PARAM_STARTKEY. */
	public static final String URL_PARAM_STARTKEY = "?";

	/** The Constant RUNTIME_ECJSON_DIR. */
	public static final String RUNTIME_ECJSON_DIR = "/iw/analytics/experiencecenter/ectracking";

	/** The Constant RUNTIME_CONFIG_DIR. */
	public static final String RUNTIME_CONFIG_DIR = "/iwov-resources/covisintconfig/";

	/** The Constant COVISINT_PROPERTY_FILE_NAME. */
	public static final String COVISINT_PROPERTY_FILE_NAME = "covisint.properties";

	/** The Constant COVISINT_BASE_URL_KEY. */
	public static final String COVISINT_BASE_URL_KEY = "covisintforec.baseurl";

	/** The Constant COVISINT_CLIENTID. */
	public static final String COVISINT_CLIENTID = "covisintforec.clientid";

	/** The Constant COVISINT_SECRET. */
	public static final String COVISINT_SECRET = "covisintforec.secret";

	/** The Constant COVISINT_TENANTID. */
	public static final String COVISINT_TENANTID = "covisintforec.tenantid";

	/** The Counter for Storing Tracking Data in File System. */
	public static final String ST_COUNTER = "covisintforec.counter";
}
