/*
 * Sorts a request path into one of the RequestUrlType kinds and pulls out the site name, page
 * name, component ID, async action, alias, site file name and FURL segment. All parsing happens in
 * the constructor, which tries precompiled patterns in a fixed order and stops at the first match.
 * Results are read through getters, and setters can overwrite them afterwards. A path that matches
 * nothing keeps the defaults: type TYPE_EXCLUDE, component ID "0" and empty strings.
 */
package com.melvaza.livesite.runtime;

import com.melvaza.livesite.system.config.ApplicationConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URLParser {
    /**
     * Read once when the class loads, so a later change to the global setting does not reach this
     * class.
     */
    protected static final boolean CASE_SENSITIVE = ApplicationConfig.getInstance().getGlobalConfig().isCaseSensitiveUrls();
    /**
     * With 0, matching is case-sensitive; with Pattern.CASE_INSENSITIVE, a path such as
     * "/Sites/x/A.PAGE" also matches the page patterns.
     */
    protected static final int CASE_SENSITIVE_FLAG = CASE_SENSITIVE ? 0 : Pattern.CASE_INSENSITIVE;

    /** Request URL is of a invalid type */
    public static final int TYPE_EXCLUDE = RequestUrlType.EXCLUDE.ordinal();
    /** Request URL will be forwarded to its proper location */
    public static final int TYPE_FORWARD = RequestUrlType.FORWARD.ordinal();
    /** Request URL only has a host name. */
    public static final int TYPE_HOST = RequestUrlType.HOST_NAME_ONLY.ordinal();
    /** Request URL is a site directory/alias. */
    public static final int TYPE_DIR = RequestUrlType.SITE_DIR_OR_ALIAS.ordinal();
    /** Request URL is a page file (ie, ends with ".page"). */
    public static final int TYPE_PAGE = RequestUrlType.PAGE_FILE.ordinal();
    /** Request URL is a site file (ie, ends with ".site"). */
    public static final int TYPE_START_PAGE = RequestUrlType.SITE_FILE.ordinal();
    /** Request URL is for an Ajax call. */
    public static final int TYPE_AJAX = RequestUrlType.COMPONENT_AJAX.ordinal();
    /** Request URL is for an Async call. */
    public static final int TYPE_ASYNC = RequestUrlType.COMPONENT_ASYNC.ordinal();

    // read-only; reusable; used to compare to encountered urls
    // Older favicon url
    private static final Pattern FAVICON_HACK = Pattern.compile("^/favicon.ico$", CASE_SENSITIVE_FLAG);

    /**
     * Built without the flag; the pattern has no letters, so the flag would change nothing. It
     * matches one dotless segment, such as "/mysite".
     */
    private static final Pattern SITE_DIR_REGEXP = Pattern.compile("^/([^\\./]+)/?$");
    /**
     * Matches any absolute path of one or more segments, with group 1 as the first segment.
     */
    private static final Pattern ALIAS_DIR_REGEXP = Pattern.compile("^/([^/]+)(?:/?$|(?:/[^/]+)+/?$)", CASE_SENSITIVE_FLAG);
    /**
     * The constructor uses group 1 only; group 2 is matched but not read.
     */
    private static final Pattern ALIAS_REGEXP = Pattern.compile("^/([^\\./]+)/(.*).alias$", CASE_SENSITIVE_FLAG);
    /**
     * Also matches "/sites/..." paths with "sites" as group 1, so the constructor tests
     * FULL_PAGE_REGEXP before this one.
     */
    private static final Pattern FAU_PAGE_REGEXP = Pattern.compile("^/([^/]+)/(.*)\\.page$", CASE_SENSITIVE_FLAG);
    private static final Pattern FAU_PAGE_FURL_REGEXP = Pattern.compile("^/([^/]+)/(.*)\\.page/([^/]+/?)$", CASE_SENSITIVE_FLAG);
    private static final Pattern FULL_PAGE_REGEXP = Pattern.compile("^/sites/([^/]+)/(.*)\\.page$", CASE_SENSITIVE_FLAG);
    private static final Pattern FULL_PAGE_FURL_REGEXP = Pattern.compile("^/sites/([^/]+)/(.*)\\.page/([^/]+/?)$", CASE_SENSITIVE_FLAG);

    // FOR SITE DCR, file name will always be default.site
    private static final Pattern FULL_SITE_REGEXP = Pattern.compile("^/sites/([^/]+)/default.site$", CASE_SENSITIVE_FLAG);
    /**
     * Matches "", "/" and "/default.site".
     */
    private static final Pattern ROOT_URI_REGEXP = Pattern.compile("^(/?|/default.site)$", CASE_SENSITIVE_FLAG);

    /**
     * For example, "/mysite/news/today/42.ajax" gives site "mysite", page "news/today" and
     * component "42". Group 2 may span several segments and ends at the last slash before the
     * digits.
     */
    private static final Pattern AJAX_REGEXP = Pattern.compile("^/([^/]+)/(.+)/(\\d+)\\.ajax$", CASE_SENSITIVE_FLAG);

    /**
     * For example, "/mysite/home/7.async.render" gives site "mysite", page "home", component "7"
     * and action "render". The action can't hold a dot or a slash.
     */
    private static final Pattern ASYNC_REGEXP = Pattern.compile("^/([^/]+)/(.+)/(\\d+)\\.async\\.([^/\\.]+)$", CASE_SENSITIVE_FLAG);

    /**
     * Paths under this prefix make the constructor return at once, with every field left at its
     * default.
     */
    private static final Pattern MOBILE_REGEXP = Pattern.compile("^/mobile0c9a66/(.*)", CASE_SENSITIVE_FLAG);

    protected final Log mLogger = LogFactory.getLog(getClass());

    private String mSiteName = "";
    private String mPageName = "";
    /**
     * Filled only on an ALIAS_DIR_REGEXP match, as the path after the site name.
     */
    private String mSiteFileName = "";
    /**
     * The constructor never sets this or mIsPageAlias; they change only through their setters.
     */
    private boolean mIsAlias = false;
    private boolean mIsPageAlias = false;
    private boolean mIsFURLExists = false;
    private String mAlias = "";
    /**
     * Stays "0" unless an ajax or async path supplies digits.
     */
    private String mComponentID = "0";
    private String mAsyncAction = "";
    /**
     * Holds a TYPE_* value. These are RequestUrlType ordinals, so reordering that enum changes the
     * numbers.
     */
    private int mType = TYPE_EXCLUDE;
    private String mFURL = "";
    /**
     * Parsing leaves this empty; only setDCRPath changes it.
     */
    private String mDCRPath = "";

    /**
     * A null url throws NullPointerException from trim(). hostName is read only for root paths.
     */
    public URLParser(String url, String hostName) {
        url = url.trim();
        // Removes one trailing slash: "/mysite/" becomes "/mysite", and "/" becomes "".
        if (url.endsWith("/")) {
            url = url.substring(0, url.lastIndexOf("/"));
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("URL parse [" + url + "]");
        }

        // A favicon path skips every other test and keeps type TYPE_EXCLUDE.
        Matcher m = FAVICON_HACK.matcher(url);

        if (!m.matches()) {
            // Both patterns give the same last segment as group 3, so their order does not change
            // mFURL.
            if ((m = FAU_PAGE_FURL_REGEXP.matcher(url)).matches() || (m = FULL_PAGE_FURL_REGEXP.matcher(url)).matches()) {
                mIsFURLExists = true;
                mFURL = m.group(3);

                // Cut off the "/today.page/fun" to "/today.page"
                url = url.substring(0, url.lastIndexOf("/"));
            }

            // This must come before FAU_PAGE_REGEXP, which would take "sites" as the site.
            // "/sites/mysite/news/today.page" gives site "mysite" and page "news/today".
            if ((m = FULL_PAGE_REGEXP.matcher(url)).matches()) {
                mType = TYPE_PAGE;
                mSiteName = m.group(1);
                mPageName = m.group(2);
            } else if ((m = FAU_PAGE_REGEXP.matcher(url)).matches()) {
                // For example, "/mysite/news/today.page", or one cut down from
                // "/mysite/news/today.page/fun", gives site "mysite" and page "news/today".
                mType = TYPE_PAGE;
                mSiteName = m.group(1);
                mPageName = m.group(2);
            } else if ((m = AJAX_REGEXP.matcher(url)).matches()) {
                mType = TYPE_AJAX;
                mSiteName = m.group(1);
                mPageName = m.group(2);
                mComponentID = m.group(3);
            } else if ((m = ASYNC_REGEXP.matcher(url)).matches()) {
                mType = TYPE_ASYNC;
                mSiteName = m.group(1);
                mPageName = m.group(2);
                mComponentID = m.group(3);
                mAsyncAction = m.group(4);
            } else if (ROOT_URI_REGEXP.matcher(url).matches()) {
                // Root paths carry no site in the path, so the site name comes from hostName.
                mType = TYPE_HOST;
                mSiteName = hostName;
            } else if ((m = SITE_DIR_REGEXP.matcher(url)).matches()) {
                // For example, "/mysite" gives "mysite" as both the site and the alias.
                mType = TYPE_DIR;
                mSiteName = m.group(1);
                mAlias = m.group(1);
            } else if ((m = ALIAS_REGEXP.matcher(url)).matches()) {
                // For example, "/mysite/promo.alias" gives "mysite" as both the site and the
                // alias; "promo" is dropped.
                mType = TYPE_DIR;
                mSiteName = m.group(1);
                mAlias = m.group(1);
            } else if ((m = FULL_SITE_REGEXP.matcher(url)).matches()) {
                // For example, "/sites/mysite/default.site" gives site "mysite".
                mType = TYPE_START_PAGE;
                mSiteName = m.group(1);

            // the alias directory pattern is broad, so it is tested last.
            } else if ((m = MOBILE_REGEXP.matcher(url)).matches()) {
                // Returning here also skips the closing debug log.
                return;
            } else if ((m = ALIAS_DIR_REGEXP.matcher(url)).matches()) {

                // Catches every remaining absolute path, including dotted single segments such as
                // "/my.site".
                mType = TYPE_DIR;

                // The pattern requires a leading slash, so it is always removed here, and mAlias
                // holds the path without it.
                if (url.indexOf("/") == 0) {
                    url = url.substring(1);
                }

                mSiteName = m.group(1);
                mAlias = url;

                // get the site file part not including the site name.
                // always leave trailing stuff on.
                mSiteFileName = StringUtils.substringAfter(url, mSiteName);
                // Worked through: "/mysite/products/shoes" gives url "mysite/products/shoes" and
                // site "mysite". substringAfter splits right after that leading site name, giving
                // "/products/shoes", which becomes "products/shoes". "/my.site" gives "".
                if (mSiteFileName.indexOf("/") == 0) {
                    mSiteFileName = mSiteFileName.substring(1);
                }
            }
        }

        // Logs the results through toString; paths caught by MOBILE_REGEXP return before this.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("URL parse [" + this + "]");
        }
    }

    public String getSiteName() {
        return mSiteName;
    }

    public String getPageName() {
        return mPageName;
    }

    /**
     * This and the other setters overwrite parsed values after construction, and none of them
     * re-checks the path.
     */
    public void setPageName(String name) {
        mPageName = name;
    }

    public String getComponentID() {
        return mComponentID;
    }

    public String getAsyncAction() {
        return mAsyncAction;
    }

    public int getType() {
        return mType;
    }

    @Override
    public String toString() {
        // Labels mSiteFileName as "mFileName" and leaves out mIsPageAlias.
        StringBuilder buff = new StringBuilder();
        buff.append("mSiteName [").append(mSiteName).append("]\n");
        buff.append("mPageName [").append(mPageName).append("]\n");
        buff.append("mFileName [").append(mSiteFileName).append("]\n");
        buff.append("mComponentID [").append(mComponentID).append("]\n");
        buff.append("mAsyncAction [").append(mAsyncAction).append("]\n");
        buff.append("mType [").append(mType).append("]\n");
        buff.append("mFURL [").append(mFURL).append("]\n");
        buff.append("mDCRPath [").append(mDCRPath).append("]\n");
        buff.append("mAlias [").append(mAlias).append("]\n");
        buff.append("mIsFURLExists [").append(mIsFURLExists).append("]\n");
        buff.append("mIsAlias [").append(mIsAlias).append("]\n");

        return buff.toString();
    }

    public boolean isAlias() {
        return mIsAlias;
    }
    public void setIsAlias(boolean isAlias) {
        mIsAlias = isAlias;
    }

    public boolean isPageAlias() {
        return mIsPageAlias;
    }

    public void setIsPageAlias(boolean isPageAlias) {
        mIsPageAlias = isPageAlias;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setIsFURLExists(boolean isFURLExists) {
        mIsFURLExists = isFURLExists;
    }

    public boolean isFURLExists() {
        return mIsFURLExists;
    }

    public String getSiteFileName() {
        return mSiteFileName;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public void setSiteName(String siteName) {
        mSiteName = siteName;
    }

    /**
     * Accepts any int; nothing checks it against the TYPE_* values.
     */
    public void setType(int type) {
        mType = type;
    }

    public void setFURL(String FURL) {
        mFURL = FURL;
    }

    public String getFURL() {
        return mFURL;
    }

    public void setDCRPath(String DCRPath) {
        mDCRPath = DCRPath;
    }

    public String getDCRPath() {
        return mDCRPath;
    }
}
