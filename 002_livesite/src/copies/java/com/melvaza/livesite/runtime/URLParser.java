package com.melvaza.livesite.runtime;

import com.melvaza.livesite.system.config.ApplicationConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple utility class for parsing a live site URL request
 * 
 */
public class URLParser {

    /** case sensitivity setting from configuration */
    protected static final boolean CASE_SENSITIVE     = ApplicationConfig.getInstance().getGlobalConfig().isCaseSensitiveUrls();
    /** compiler flag passed to Pattern, depending on URI case sensitivity setting */
    protected static final int CASE_SENSITIVE_FLAG  = CASE_SENSITIVE ? 0 : Pattern.CASE_INSENSITIVE;

    /** Indicates that the URL could not be matched - servlet should ignore it. */
    public static final int     TYPE_EXCLUDE        = RequestUrlType.EXCLUDE.ordinal();
    
    /** The URL matches '/' or '/default.site' - servlet should redirect. */
    public static final int     TYPE_HOST           = RequestUrlType.HOST_NAME_ONLY.ordinal();

    /** The URL matches '/{alias}' or 'folders/{alias}' - servlet should redirect. */
    public static final int     TYPE_DIR            = RequestUrlType.SITE_DIR_OR_ALIAS.ordinal();
    
    /**
     * The URL matches '/sites/{live-site-name}/{page-name}.page' or
     * '/{alias}/{page-name}.page'.
     */
	public static final int		TYPE_PAGE           = RequestUrlType.PAGE_FILE.ordinal();
    
    /**
     * This URL matches precisely '/sites/{live-site-name}/default.site'
     */	
    public static final int     TYPE_START_PAGE     = RequestUrlType.SITE_FILE.ordinal();
    
    /**
     * This URL matches '/{live-site-name}/{page-name}/{component-id}.ajax'
     */
	public static final int     TYPE_AJAX           = RequestUrlType.COMPONENT_AJAX.ordinal();
    
    /** 
     * This URL matches the 'hack' to deal with Firefox's inability in some
     * circumstances to work out when the favicon.ico is already cached
     */
	private static final Pattern FAVICON_HACK         = Pattern.compile("^/favicon.ico$", CASE_SENSITIVE_FLAG);

    /** matches '/{site name}/' */
	private static final Pattern SITE_DIR_REGEXP      = Pattern.compile("^/([^\\./]+)/?$"); //$NON-NLS-1$

    /** matches '/folder-path/ or /{alias}'*/
	private static final Pattern ALIAS_DIR_REGEXP     = Pattern.compile("^((?:/[^/]+)*)/([^\\./]+)/?$"); //$NON-NLS-1$
	
	/** matches preview alias rest call syntax {folder-name}/{alias}. The unique 
	 * difference with #ALIAS_DIR_REGEXP is that there is a .alias suffix to requests */
    private static final Pattern ALIAS_DIR_PREVIEW_REGEXP = Pattern.compile("^((?:/[^/]+)*)/([^\\./]+)/?.alias$", CASE_SENSITIVE_FLAG); //$NON-NLS-1$
	
	/** matches '/{alias}/{page}.alias' when the alias is at the site root */
	private static final Pattern ALIAS_REGEXP         = Pattern.compile("^/([^\\./]+)/(.*).alias$", CASE_SENSITIVE_FLAG); //$NON-NLS-1$

	/** matches folder-alias page requests: '/folder-alias/page-name.page' */
	private static final Pattern FAU_PAGE_REGEXP      = Pattern.compile("^/([^/]+)/(.*)\\.page$",CASE_SENSITIVE_FLAG);

    /** matches page requests with a full name: "/sites/{site-name}/pages/{prefex/page-name}.page" */
	private static final Pattern FULL_PAGE_REGEXP     = Pattern.compile("^/sites/([^/]+)/(.*)\\.page$",CASE_SENSITIVE_FLAG);

	/** matches default home page requests with a full name: "/sites/{site-name}/default.site" */
	private static final Pattern FULL_SITE_REGEXP     = Pattern.compile("^/sites/([^/]+)/default.site$",CASE_SENSITIVE_FLAG);

    /** matches the '' / '/' URI */
	private static final Pattern ROOT_URI_REGEXP      = Pattern.compile("^(/?|/default.site)$",CASE_SENSITIVE_FLAG);

    /** matches '/{function}/pages/{page-prefix}/{page-name}/{component-id}.ajax'  */
	private static final Pattern AJAX_REGEXP          = Pattern.compile("^/([^/]+)/(.+)/(\\d+)\\.ajax$",CASE_SENSITIVE_FLAG);	
	
	/** logger instance */
	protected final Log     mLogger             = LogFactory.getLog(this.getClass());

	/** site name parsed from URI */
	private String          mSiteName           = "";       //$NON-NLS-1$
	
	/**  page name parsed from URI */
	private String          mPageName           = "";       //$NON-NLS-1$
	
	/** whether the request refers to an alias */
	private boolean         mIsAlias            = false;      

	/** alias parsed from URI */
	private String          mAlias              = "";       //$NON-NLS-1$
	
	/** component id parsed from URI */
	private String          mComponentID        = "0";      //$NON-NLS-1$
	
	/** one of the TYPE_* constants */
	private int             mType               = TYPE_EXCLUDE;

	/**
	 * Construct a URL Parser with a given URI String
	 * 
	 * @param aUri a URL
	 * @param aHostName Host name used to resolve host-only URL
	 */
	public URLParser( String aUri, String aHostName ) {
	    
        // A null URI fails here with a NullPointerException. Trimming lets the anchored patterns
        // match a URI with stray whitespace around it.
        aUri = aUri.trim();
        
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("URL parse [" + aUri + "]");
        }
		
		// Each branch below is tried in order and the first match wins. If nothing matches, the
		// type stays TYPE_EXCLUDE, the names stay empty and the component id stays "0". A favicon
		// request is excluded on purpose by matching and doing nothing.
		Matcher m = FAVICON_HACK.matcher(aUri);
		if (m.matches()) {   //if it's the Firefox favicon hack, then exclude it
		} else if ((m = FULL_PAGE_REGEXP.matcher(aUri)).matches()) {
			mType = TYPE_PAGE;
			mSiteName = m.group(1);
			mPageName = m.group(2);
		} else if ((m = FAU_PAGE_REGEXP.matcher(aUri)).matches()) {
			mType = TYPE_PAGE;
			mSiteName = m.group(1);
			mPageName = m.group(2);
		} else if ((m = AJAX_REGEXP.matcher(aUri)).matches()) {
			mType = TYPE_AJAX;
			mSiteName = m.group(1);
			mPageName = m.group(2);
			// The component id is digits only here. For every other type it keeps its default of
			// "0".
			mComponentID = m.group(3);
		} else if(ROOT_URI_REGEXP.matcher(aUri).matches()) {
		    mType = TYPE_HOST;
		    mSiteName = aHostName;
		} else if ((m = SITE_DIR_REGEXP.matcher(aUri)).matches()
				||(m = ALIAS_REGEXP.matcher(aUri)).matches()) {
			mType = TYPE_DIR;
			mSiteName = m.group(1);
			mAlias = m.group(1);	
		} else if ((m = ALIAS_DIR_REGEXP.matcher(aUri)).matches() || //$NON-NLS-1$
		            (m = ALIAS_DIR_PREVIEW_REGEXP.matcher(aUri)).matches()) { 
			// For "/products/shoes", the site becomes "/products" with its leading slash, and the
			// alias becomes "products/shoes". A preview match keeps its ".alias" suffix in the
			// alias.
			mType = TYPE_DIR;
			if(aUri.indexOf("/") == 0) { //remove leading slash
			    aUri = aUri.substring(1);
			}
				
			mSiteName = m.group(1);
			mAlias = aUri;	
		} else if ((m = FULL_SITE_REGEXP.matcher(aUri)).matches()) {
			mType = TYPE_START_PAGE;
			mSiteName = m.group(1);
		}
        if (mLogger.isDebugEnabled()) {
            // This logs the result through toString, so each parsed field shows up in the debug
            // output.
            mLogger.debug("URL parse [" + this + "]");
        }
	}

	/**
	 * @return site name
	 */
	public String getSiteName() {
		return mSiteName;
	}

	/**
	 * @return page name
	 */
	public String getPageName() {
		return mPageName;
	}

	public void setPageName(String aPageName) {
		mPageName = aPageName;
	}

	/**
	 * @return component ID
	 */
	public String getComponentID() {
		return mComponentID;
	}

	/**
	 * @return type of parsed URL
	 */
	public int getType() {
		return mType;
	}

	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("mSiteName ["+mSiteName+"]\n");
		buff.append("mPageName ["+mPageName+"]\n");
		buff.append("mComponentID ["+mComponentID+"]\n");
		buff.append("mType [" + mType+"]\n");
		buff.append("mAlias ["+mAlias+"]\n");
		buff.append("mIsAlias [" + mIsAlias + "]\n");
		return buff.toString();
	}

    public boolean isAlias() {
        return mIsAlias;
    }

    public void setIsAlias(boolean isAlias) {
        mIsAlias = isAlias;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    /**
     * @param string site name
     */
    public void setSiteName(String string) {
        mSiteName = string;
    }

}
