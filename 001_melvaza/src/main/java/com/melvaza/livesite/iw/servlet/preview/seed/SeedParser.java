package com.melvaza.livesite.iw.servlet.preview.seed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Parses preview seed URIs such as:
 * <pre>
 * /context/brX5Frnu1m2aq17u/redsox___2011.html
 * /context/brX5Frnu1m2aq17u/redsox___2012.html
 * /context/brX5Frnu1m2aq17u/redsox___2012.alias
 * /context/6zEN7gVrTvwrPp2v/livesite5_admin_menu.component
 *
 * /context/brX5Frnu1m2aq17u/redsox___2011.seed
 * /context/brX5Frnu1m2aq17u/redsox___2012.seed
 * /context/brX5Frnu1m2aq17u/redsox___2012.alias.seed
 * /context/6zEN7gVrTvwrPp2v/livesite5_admin_menu.component.seed
 * </pre>
 */

public class SeedParser {
    /**
     * Catch-all pattern, tried last: any path with a context segment and two word segments
     * matches, and group 4 keeps whatever follows, possibly empty. For
     * "/context/brX5Frnu1m2aq17u/redsox___2012.alias" the seed id is "redsox___2012" and the
     * target path ".alias".
     */
    protected static final Pattern URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/(\\w+)(.*)");
    /**
     * Needs a fourth segment holding the component id, so the three-segment ".component" examples
     * above fall through to URI_PATTERN instead. Group 5 is exactly one of the three suffixes,
     * since matches() must consume the whole input.
     */
    protected static final Pattern PALETTE_URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/(\\w+)/([^/]+)(\\.component|\\.component_refresh|\\.preview)");
    /**
     * Group 5, the page name, may span several slashes. Group 6, the component id, holds no dots
     * and must be followed directly by ".ajax" at the end.
     */
    protected static final Pattern AJAX_URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/(\\w+)/([^/]+)/(.*)/([^\\.]+)(\\.ajax)");
    /**
     * Group 7 is the async action: the text after ".async." up to the end, with no slash or dot.
     */
    protected static final Pattern ASYNC_URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/(\\w+)/([^/]+)/(.*)/([^\\.]+)\\.async\\.([^/\\.]+)$");
    /**
     * Here the seed id group excludes only dots, so it may contain slashes. The URI must end in
     * ".gen", so a ".gen.seed" URI falls through to URI_PATTERN.
     */
    protected static final Pattern GEN_URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/([^\\.]+)(\\.gen)");

    protected static final String PALETTE_SUFFIX = ".component";
    protected static final String ALIAS_SUFFIX = ".alias";
    protected static final String REFRESH_SUFFIX = ".component_refresh";
    protected static final String PREVIEW_SUFFIX = ".preview";

    /**
     * Group numbers shared by every pattern above: context, session and seed id always come first.
     */
    protected static final int URI_CONTEXT_POS = 1;

    protected static final int URI_SESSION_POS = 2;

    protected static final int URI_SEEDID_POS = 3;

    protected String mContextPath;
    protected String mSessionId;
    protected String mSeedId;
    protected String mTargetPath;

    protected String mSiteName;
    protected String mPageName;
    protected String mComponentId;
    protected String mAsyncAction;
    protected boolean mIsRefresh = false;
    protected boolean mIsComponentPreview = false;
    protected boolean mIsAjaxRequest = false;
    protected boolean mIsAsyncRequest = false;
    protected boolean mIsSeedUrl;
    protected boolean mIsAlias = false;
    protected boolean mSeed = false;
    protected boolean mIsGenRequest = false;


    /**
     * Constructor
     *
     * @param uri
     *            the servlet path from the HttpServletRequest.
     */
    public SeedParser(String uri) {
        try {
            // Decoded before matching, so percent-escapes in the path are tested as the characters
            // they stand for; URLDecoder also turns '+' into a space. Every JVM must support
            // UTF-8, so the catch is not expected to run.
            uri = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }

        // Order matters: URI_PATTERN accepts anything the more specific patterns accept, so it
        // stays last. A URI matching none leaves every string field null and isSeed() false.
        if (ASYNC_URI_PATTERN.matcher(uri).matches()) {
            // A second matcher is needed because groups can only be read from a matcher on which
            // matches() succeeded.
            Matcher m = ASYNC_URI_PATTERN.matcher(uri);
            m.matches();
            mContextPath = m.group(URI_CONTEXT_POS);
            mSessionId = m.group(URI_SESSION_POS);
            mSeedId = m.group(URI_SEEDID_POS);
            mSiteName = m.group(4);
            mPageName = m.group(5);
            mComponentId = m.group(6);
            mAsyncAction = m.group(7);
            mSeed = true;
            mIsAsyncRequest = true;

        } else if (AJAX_URI_PATTERN.matcher(uri).matches()) {
            Matcher m = AJAX_URI_PATTERN.matcher(uri);
            m.matches();
            mContextPath = m.group(URI_CONTEXT_POS);
            mSessionId = m.group(URI_SESSION_POS);
            mSeedId = m.group(URI_SEEDID_POS);
            mSiteName = m.group(4);
            mPageName = m.group(5);
            mComponentId = m.group(6);
            mSeed = true;
            mIsAjaxRequest = true;

        } else if (PALETTE_URI_PATTERN.matcher(uri).matches()) {
            // reset() on a fresh matcher changes nothing; matches() below must still run before
            // group() is read.
            Matcher m = PALETTE_URI_PATTERN.matcher(uri).reset();
            m.matches();
            mContextPath = m.group(URI_CONTEXT_POS);
            mSessionId = m.group(URI_SESSION_POS);
            mSeedId = m.group(URI_SEEDID_POS);
            mComponentId = m.group(4);
            // The pattern is case-sensitive, so only the exact suffixes reach here. A plain
            // ".component" leaves both flags false.
            mIsRefresh = m.group(5).equalsIgnoreCase(REFRESH_SUFFIX);
            mIsComponentPreview = m.group(5).equalsIgnoreCase(PREVIEW_SUFFIX);
            mSeed = true;

        } else if (GEN_URI_PATTERN.matcher(uri).matches()) {
            Matcher m = GEN_URI_PATTERN.matcher(uri).reset();
            m.matches();
            mContextPath = m.group(URI_CONTEXT_POS);
            mSessionId = m.group(URI_SESSION_POS);
            mSeedId = m.group(URI_SEEDID_POS);
            mSeed = true;
            mIsGenRequest = true;
        } else if (URI_PATTERN.matcher(uri).matches()) {
            Matcher m = URI_PATTERN.matcher(uri).reset();
            m.matches();
            mContextPath = m.group(URI_CONTEXT_POS);
            mSessionId = m.group(URI_SESSION_POS);
            mSeedId = m.group(URI_SEEDID_POS);
            // Starts right after the seed id, so it keeps the suffix, e.g. ".html". No other
            // branch sets it.
            mTargetPath = m.group(4);
            mSeed = true;

        }
        // Only the URI_PATTERN branch sets mTargetPath, so every other kind of request is never an
        // alias.
        mIsAlias = mTargetPath != null && mTargetPath.endsWith(ALIAS_SUFFIX);
        // Checked on the decoded URI whichever pattern matched, even when none did.
        mIsSeedUrl = uri.endsWith(".seed");
    }

    /**
     * Get the value of contextPath for SeedParsers
     *
     * @return context path value
     */
    public String getContextPath() {
        return mContextPath;
    }

    /**
     * Get the value of sessionId for SeedParsers
     *
     * @return session id value
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Get the value of seedId for SeedParsers
     *
     * @return seed id value
     */
    public String getSeedId() {
        return mSeedId;
    }

    /**
     * Get the value of targetPath for SeedParsers
     *
     * @return target path value
     */
    public String getTargetPath() {
        return mTargetPath;
    }

    /**
     * Get the value of siteName for SeedParsers
     *
     * @return site name value
     */
    public String getSiteName() {
        return mSiteName;
    }

    /**
     * Get the value of pageName for SeedParsers
     *
     * @return page name value
     */
    public String getPageName() {
        return mPageName;
    }

    /**
     * Get the value of componentId for SeedParsers
     *
     * @return component id value
     */
    public String getComponentId() {
        return mComponentId;
    }

    public String getAsyncAction() {
        return mAsyncAction;
    }

    /**
     * Get the value of isRefresh for SeedParsers
     *
     * @return value of isRefresh
     */
    public boolean isRefresh() {
        return mIsRefresh;
    }

    /**
     * Get the value of isComponentPreview for SeedParsers
     *
     * @return value of isComponentPreview
     */
    public boolean isComponentPreview() {
        return mIsComponentPreview;
    }

    /**
     * Get the value of isAjaxRequest for SeedParsers
     *
     * @return true if it's a ajax request
     */
    public boolean isAjaxRequest() {
        return mIsAjaxRequest;
    }

    /**
     * Get the value of isAsyncRequest for SeedParsers
     *
     * @return true if it's a async request
     */
    public boolean isAsyncRequest() {
        return mIsAsyncRequest;
    }

    /**
     * Get the value of isAlias for SeedParsers
     *
     * @return boolean value of isAlias for SeedParsers
     */
    public boolean isAlias() {
        return mIsAlias;
    }

    /**
     * Get the value of isSeed for SeedParsers
     *
     * @return boolean value of isSeed for SeedParsers
     */
    public boolean isSeed() {
        return mSeed;
    }

    /**
     * Getter for isSeedUrl
     *
     * @return mIsSeedUrl
     */
    public boolean isSeedUrl() {
        return mIsSeedUrl;
    }

    public boolean isGenRequest() {
        return mIsGenRequest;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("mContextPath", mContextPath)
            .append("mSessionId", mSessionId)
            .append("mSeedId", mSeedId)
            .append("mComponentId", mComponentId)
            .append("mAsyncAction", mAsyncAction)
            .append("mSiteName", mSiteName)
            .append("mPageName", mPageName)
            .append("mTargetPath", mTargetPath)
            .append("mIsRefresh", mIsRefresh)
            .append("mIsComponentPreview", mIsComponentPreview)
            .append("mIsAjaxRequest", mIsAjaxRequest)
            .append("mIsAsyncRequest", mIsAsyncRequest)
            .append("mSeed", mSeed)
            .append("mIsGenRequest", mIsGenRequest)
            .toString();
    }
}
