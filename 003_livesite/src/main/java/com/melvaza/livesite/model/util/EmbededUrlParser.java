/*
 * Parses a page-relative embedded URL into its state, site, page and component id, and builds such
 * URLs from those parts; site and page pass through ByteCodec in both directions, while state and
 * component id are used as they are.
 */
package com.melvaza.livesite.model.util;

import com.melvaza.livesite.common.util.ByteCodec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse an embedded url 
 *
 */
public class EmbededUrlParser {
	
	/**
	 * Groups in order are state, encoded site, encoded page and a numeric component id; a dot and
	 * at least one character must follow the id, and that suffix is matched but never stored.
	 */
	private static final Pattern URL_REGEXP = Pattern.compile("/([^/]+)/([^/]+)/([^/]+)/(\\d+)\\.(.+)");	
	private String mSite;
    private String mPage;
    private String mComponentId;
    private String mState;
        
    /**
     * Construct from url found in the context of a page
     * @param context
     * @param url
     */
    public EmbededUrlParser(String context, String url) {
        // Only the length of context is used, so the first context.length() characters are dropped
        // without checking that they equal context; a url shorter than context makes substring
        // throw.
        url = url.substring(context.length());
        Matcher m = URL_REGEXP.matcher(url);        
        // matches() must cover the whole remainder, so for "/s/a/b/42.x" state is "s" and the
        // component id is "42", while "/s/a/b/42" has no dot suffix and fails.
        if(m.matches()) {
            mState = m.group(1);
            mSite = ByteCodec.decode(m.group(2));
            mPage = ByteCodec.decode(m.group(3));
            mComponentId = m.group(4);
        } else {
        	throw new RuntimeException("Failed to parse url " + url);
        }
        
    }
    
	public String getComponentId() {
		return mComponentId;
	}
	public String getPage() {
		return mPage;
	}
	
	public void setPage(String page) {
		mPage = page;
	}
	
	public String getSite() {
		return mSite;
	}
	
	public String getState() {
		return mState;
	}
	
	/**
	 * Joins context, state, encoded site, encoded page and componentID with slashes, adding no
	 * leading slash to context and no suffix after componentID.
	 */
	public static String getURL(String context, String site, String page, String componentID, String state) {
	    StringBuffer url = new StringBuffer(128);
	    url.append(context).append("/");
	    url.append(state).append("/");
	    url.append(ByteCodec.encode(site)).append("/");
	    url.append(ByteCodec.encode(page)).append("/");
	    url.append(componentID);
	    return url.toString();
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("mSite [" + mSite + "]\n");
		buff.append("mPage [" + mPage + "]\n");
		buff.append("mComponentId [" + mComponentId + "]\n");
		buff.append("mState [" + mState + "]\n");
		
		return buff.toString();
	}
}
