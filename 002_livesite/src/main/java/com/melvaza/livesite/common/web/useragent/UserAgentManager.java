/*
 * Classifies a User-Agent header against a two-level pattern table. Browser regexes map to browser
 * entries, and each browser holds its own OS regexes. parse first sets the configured unknown
 * browser and OS, then takes the first browser pattern that fully matches the header, then the
 * first of that browser's OS patterns that matches. getBrowsers and getOSes build sets of distinct
 * entries from the same table on first use.
 */
package com.melvaza.livesite.common.web.useragent;

import com.melvaza.livesite.common.util.RegexUtils;
import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UserAgentManager holds the known browser and OS patterns and
 * parses and sets the browser and OS of a User Agent Object.
 */
public class UserAgentManager
	implements Serializable
{
	private static final long serialVersionUID = 1L;
    // Spring bean id of the manager
    public static final String SPRING_BEAN_ID = "useragent.UserAgentManager";

	/** Logger for this class. */
    protected final Log mLogger = LogFactory.getLog(getClass());
    
    protected UserAgentBrowser mUnknownBrowser;
    protected UserAgentOs mUnknownOs;
    
	protected Map<String, UserAgentBrowser> mBrowserPatterns = new HashMap<String, UserAgentBrowser>();
	
	/**
	 * Filled once on first access by populateSets; later changes to the pattern map do not rebuild
	 * these sets.
	 */
	protected volatile Set<UserAgentBrowser> mBrowsers;
	protected volatile Set<UserAgentOs> mOses;
    
    public static UserAgentManager getInstance() {
        return (UserAgentManager) WebApplicationContextUtils
            .getBean(SPRING_BEAN_ID);
    }

    public Map getBrowserPatterns() {
		return mBrowserPatterns;
	}
	public void setBrowserPatterns(Map browserPatterns) {
		mBrowserPatterns = browserPatterns;
	}
	public UserAgentBrowser getUnknownBrowser() {
		return mUnknownBrowser;
	}
	public void setUnknownBrowser(UserAgentBrowser unknownBrowser) {
		mUnknownBrowser = unknownBrowser;
	}
	public UserAgentOs getUnknownOs() {
		return mUnknownOs;
	}
	public void setUnknownOs(UserAgentOs unknownOs) {
		mUnknownOs = unknownOs;
	}
	
	public Set<UserAgentBrowser> getBrowsers() {
		if (mBrowsers == null) {
			populateSets();
		}
		return mBrowsers;
	}
	
	public Set<UserAgentOs> getOSes() {
		if (mOses == null) {
			populateSets();
		}
		return mOses;
	}
	
	/**
	 * Duplicates collapse through the items' id-based equals, so an OS listed under several
	 * browsers appears once.
	 */
	private void populateSets() {
		Set<UserAgentBrowser> browsers = new HashSet<UserAgentBrowser>();
		Set<UserAgentOs> oses = new HashSet<UserAgentOs>();
		for (UserAgentBrowser browser : mBrowserPatterns.values()) {
			browsers.add(browser);
			for (UserAgentOs os : browser.getOsPatterns().values()) {
				oses.add(os);
			}
		}
		mOses = oses;
		mBrowsers = browsers;
	}
	
	public void parse(UserAgent userAgent) {
		// default to "unknown" values, which will be replaced below if we find them.
		userAgent.setBrowser(mUnknownBrowser);
		userAgent.setOs(mUnknownOs);
		
		if (userAgent.getUserAgentHeader() != null) {
			 // Iteration follows the map's own order, so with the default HashMap it is not
			 // specified which of several matching browser patterns wins.
			 for (Iterator it=mBrowserPatterns.entrySet().iterator(); it.hasNext(); ) {
		         Map.Entry entry = (Map.Entry) it.next();
		         String patternString = (String) entry.getKey();
		         Pattern pattern = RegexUtils.getCachedPattern(patternString);
		         // matches() needs the whole header to match: the pattern "Firefox" fails on
		         // "Mozilla/5.0 Firefox/3.0", but ".*Firefox.*" succeeds.
		         if (pattern.matcher(userAgent.getUserAgentHeader()).matches()) {
		        	 // Found a matching browser
		        	 BaseUserAgentBrowser browser = (BaseUserAgentBrowser) entry.getValue();
		        	 userAgent.setBrowser(browser);
		        	 for (Iterator it2=browser.getOsPatterns().entrySet().iterator(); it2.hasNext(); ) {
			         	Map.Entry entry2 = (Map.Entry) it2.next();
			         	String patternString2 = (String) entry2.getKey();
			         	Pattern pattern2 = RegexUtils.getCachedPattern(patternString2);
			         	if (pattern2.matcher(userAgent.getUserAgentHeader()).matches()) {
			         		UserAgentOs os = (UserAgentOs) entry2.getValue();
			         		userAgent.setOs(os);
			         		break;
			         	}
			         }
		        	 // The loop stops at the first matching browser even when none of its OS
		        	 // patterns matched, which leaves the unknown OS in place.
		        	 break;
		         }
		     }
		}
	}
}
