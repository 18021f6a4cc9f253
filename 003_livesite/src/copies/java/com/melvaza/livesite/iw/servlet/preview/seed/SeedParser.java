/*
 * Turns a preview request URI into its parts: context path, session, seed id and either a target
 * path, a site/page/component, or a palette component. The URI is URL-decoded, then tried against
 * four patterns in a fixed order: ajax, palette, gen, then the catch-all. The first match fills
 * the final fields, and all other fields are set to null or false. SeedDal builds the URLs these
 * patterns read, and its read method uses the parsed session and seed id to load the stored Seed.
 */
package com.melvaza.livesite.iw.servlet.preview.seed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SeedParser {
    /**
     * Catch-all: context, a word-character session, a word-character seed id, then the rest as
     * target path. For "/ctx/abc/s42.seed" the target path is ".seed". It also matches the other
     * three shapes, so it must be tried last.
     */
    protected static final Pattern URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/(\\w+)(.*)");
    /**
     * For "/ctx/abc/s42/hdr.component_refresh", group 4 is "hdr" and group 5 is
     * ".component_refresh". The alternation backtracks to the longer suffix because matches()
     * needs the whole string.
     */
    protected static final Pattern PALETTE_URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/(\\w+)/([^/]+)(\\.component|\\.component_refresh|\\.preview)");
    /**
     * For "/ctx/abc/s42/site/pages/home/comp7.ajax", the site is "site". The greedy (.*) takes the
     * page "pages/home" up to the last slash that still leaves a dot-free component "comp7".
     */
    protected static final Pattern AJAX_URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/(\\w+)/([^/]+)/(.*)/([^\\.]+)(\\.ajax)");
    /**
     * For "/ctx/abc/s42.gen", the seed id is "s42". Tried before URI_PATTERN, which would
     * otherwise read ".gen" as a target path.
     */
    protected static final Pattern GEN_URI_PATTERN = Pattern.compile("^/([^/]+)/(\\w+)/([^\\.]+)(\\.gen)");
    
	protected static final String PALETTE_SUFFIX = SeedDal.COMPONENT_SUFFIX;
	protected static final String ALIAS_SUFFIX = ".alias";
	/**
	 * Evaluates to ".component_refresh" and is compared with palette group 5.
	 */
	protected static final String REFRESH_SUFFIX = PALETTE_SUFFIX + "_refresh";
	protected static final String PREVIEW_SUFFIX = ".preview";

	protected final String mContextPath;
    protected final String mSessionId;
    protected final String mSeedId;
    protected final String mTargetPath;
    protected final String mSiteName;
    protected final String mPageName;
    protected final String mComponentId;
    protected final boolean mIsRefresh;
    protected final boolean mIsComponentPreview;
    protected final boolean mIsAjaxRequest;
    protected final boolean mIsSeedUrl;
    protected final boolean mIsAlias;
    protected final boolean mSeed;
    protected final boolean mIsGenRequest;

    
    public SeedParser(String uri) {
		try {
			// Decoding happens before matching, so an encoded slash (%2F) splits segments and "+"
			// becomes a space. UTF-8 is always supported by the platform, so the catch only wraps
			// the checked exception.
			uri = URLDecoder.decode(uri, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
        // Patterns are tried from most specific to least, and the first match wins. Reordering
        // would let the catch-all swallow ajax, palette and gen URIs.
        Matcher m = AJAX_URI_PATTERN.matcher(uri);
        if (m.matches()) {
            mContextPath = m.group(1);
            mSessionId = m.group(2);
            mSeedId = m.group(3);
            mSiteName = m.group(4);
            mPageName = m.group(5);
            mComponentId = m.group(6);
            mTargetPath = null;
            mSeed = true;
            mIsRefresh = false;
            mIsAjaxRequest = true;
            mIsComponentPreview = false;
            mIsGenRequest = false;
        } else {
            m = PALETTE_URI_PATTERN.matcher(uri);
            if (m.matches()) {
                mContextPath = m.group(1);
                mSessionId = m.group(2);
                mSeedId = m.group(3);
                mComponentId = m.group(4);
                mSiteName = null;
                mPageName = null;
                mTargetPath = null;
                // Group 5 is exactly one of three suffixes, so at most one of refresh and preview
                // is true. A plain ".component" leaves both false.
                mIsRefresh = m.group(5).equalsIgnoreCase(REFRESH_SUFFIX);
                mIsComponentPreview = m.group(5).equalsIgnoreCase(PREVIEW_SUFFIX);
                mIsAjaxRequest = false;
                mSeed = true;
                mIsGenRequest = false;
            } else {
                m = GEN_URI_PATTERN.matcher(uri);
                if (m.matches()) {
	                mContextPath = m.group(1);
	                mSessionId = m.group(2);
	                mSeedId = m.group(3);
	                mTargetPath = null;
	                mSeed = true;
	            	mIsGenRequest = true;
                } else {
                	m = URI_PATTERN.matcher(uri);
	                if (m.matches()) {
	                    mContextPath = m.group(1);
	                    mSessionId = m.group(2);
	                    mSeedId = m.group(3);
	                    mTargetPath = m.group(4);
	                    mSeed = true;
	                } else {
	                	// not a seed uri
		                mContextPath = null;
		                mSessionId = null;
		                mSeedId = null;
		                mTargetPath = null;
	                	mSeed = false;
	                }
	            	// Assigned once here for both the catch-all and the non-seed outcome, as each
	            	// final field must be.
	            	mIsGenRequest = false;
                }
                // Shared by the gen, catch-all and non-matching paths. Putting them after the
                // inner if/else assigns each final field exactly once on every path.
                mIsRefresh = false;
                mIsAjaxRequest = false;
                mIsComponentPreview = false;
                mSiteName = null;
                mPageName = null;
                mComponentId = null;
            }
        }
        // Only the catch-all path sets a target path, so only those URIs can be aliases, e.g.
        // target "/home.alias".
        mIsAlias = mTargetPath != null && mTargetPath.endsWith(ALIAS_SUFFIX);
        // Checked on the whole decoded URI whatever matched, even when no pattern matched.
        // "/x.seed" gives isSeed false but isSeedUrl true.
        mIsSeedUrl = uri.endsWith(SeedDal.SEED_SUFFIX);
    }
    
	public String getContextPath() {
		return mContextPath;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public String getSeedId() {
		return mSeedId;
	}

	public String getTargetPath() {
		return mTargetPath;
	}
	
	public String getSiteName() {
		return mSiteName;
	}

	public String getPageName() {
		return mPageName;
	}

	public String getComponentId() {
		return mComponentId;
	}

	public boolean isRefresh() {
		return mIsRefresh;
	}

	public boolean isComponentPreview() {
		return mIsComponentPreview;
	}
	
	public boolean isAjaxRequest() {
		return mIsAjaxRequest;
	}
	
	public boolean isAlias() {
		return mIsAlias;
	}
	
	/**
	 * True when any of the four patterns matched.
	 */
	public boolean isSeed() {
		return mSeed;
	}

	public boolean isSeedUrl() {
		return mIsSeedUrl;
	}
	
	public boolean isGenRequest() {
		return mIsGenRequest;
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this).append("mContextPath", mContextPath)
				.append("mSessionId", mSessionId)
				.append("mSeedId", mSeedId).append("mComponentId", mComponentId)
				.append("mSiteName", mSiteName)
				.append("mPageName", mPageName)
				.append("mTargetPath", mTargetPath)
				.append("mIsRefresh", mIsRefresh)
				.append("mIsComponentPreview", mIsComponentPreview)
				.append("mIsAjaxRequest", mIsAjaxRequest)
				.append("mSeed", mSeed)
				.append("mIsGenRequest", mIsGenRequest).toString();
	}
}
