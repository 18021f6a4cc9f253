package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.useragent.UserAgentBrowser;
import com.melvaza.livesite.common.web.useragent.UserAgentOs;
import com.melvaza.livesite.common.xml.XmlEmittable;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Wraps a User-Agent header string and the browser type derived from it. The browser and OS items
 * are only ever set through setters and are not derived from the header.
 */
public class UserAgent implements Serializable, XmlEmittable {

    private static final long serialVersionUID = 1;
    /**
     * This header contains " MSIE ", so parsing it also yields BROWSER_TYPE_MSIE, matching
     * BROWSER_TYPE_DEFAULT.
     */
    public static final String DEFAULT_USER_AGENT =
        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)";
    public static final String ELEMENT = "UserAgent";

    /** Default browser type: Microsoft Internet Explorer */
    public static final long BROWSER_TYPE_DEFAULT   = 1L;
    
    /** Known browser types */
    public static final long BROWSER_TYPE_MSIE      = 1L;
    public static final long BROWSER_TYPE_NETSCAPE  = 2L;
    public static final long BROWSER_TYPE_MOZILLA   = 3L;
    public static final long BROWSER_TYPE_SAFARI    = 4L;
    public static final long BROWSER_TYPE_OTHER     = 99L;
    /**
     * Same value as the not-yet-derived marker used by getType. A resolved type is never -1.
     */
    public static final long BROWSER_TYPE_UNKNOWN   = -1L;
    
    /** Where you can find our UserAgent reference in the session. */
    public static final String SESSION_KEY = UserAgent.class.getName();

    
    /** What was the UserAgent request header string? */
    private String mUserAgentHeader = DEFAULT_USER_AGENT;
    
    protected UserAgentBrowser mBrowser;
    protected UserAgentOs mOs;
    
    /**
     * The no-argument constructor keeps this at 1, so getType never parses the default header.
     */
    private long mType = BROWSER_TYPE_DEFAULT; 
    
    /**
     * Creates a user agent with the default header and the default browser type.
     */
    public UserAgent() {
    }

    /**
     * Creates a user agent whose browser type is determined from the header
     * when {@link #getType()} is first called.
     * 
     * @param userAgentHeader The User-Agent header string
     */
    public UserAgent(final String userAgentHeader) {
        this.mUserAgentHeader = userAgentHeader;
        // -1 marks the type as not yet derived. getType parses the header on its first call and
        // caches the result.
        this.mType = -1;
    }

    /**
     * @return The UserAgent request header string
     */
    public String getUserAgentHeader() {
        return mUserAgentHeader;
    }

    /**
     * @return The browser type from one of the BROWSER_TYPE_* enums 
     */
    public long getType() {
        // The first matching token wins, so a header containing both " Firefox/" and " Safari/"
        // counts as Mozilla. For example, "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)"
        // gives 1.
        if (-1L==mType){
            // A null header passed to the one-argument constructor falls back to the default type
            // instead of failing.
            if( null == mUserAgentHeader){
                mType = BROWSER_TYPE_DEFAULT;                
            } else if (-1 != mUserAgentHeader.indexOf(" Firefox/")) {
                mType = BROWSER_TYPE_MOZILLA;
            }
            else if (-1 != mUserAgentHeader.indexOf(" MSIE ")) {
                mType = BROWSER_TYPE_MSIE;
            }
            else if (-1 != mUserAgentHeader.indexOf(" Safari/")) {
                mType = BROWSER_TYPE_SAFARI;
            }else if (-1 != mUserAgentHeader.indexOf(" Netscape")) {
                mType = BROWSER_TYPE_NETSCAPE;                
            }else{
                mType = BROWSER_TYPE_OTHER;                
            }
        }

        return this.mType;
    }

    /**
     * Static method to return the default browser type (MSIE)
     * @return The Default Browser Type
     */
    public static long getDefaultType() {
        return BROWSER_TYPE_DEFAULT;
    }
    
    /**
     * @return Returns the browser.
     */
    public UserAgentBrowser getBrowser() {
        return this.mBrowser;
    }
    
    /**
     * @param browser The browser to set.
     */
    public void setBrowser(UserAgentBrowser browser) {
        this.mBrowser = browser;
    }
    
    /**
     * @return Returns the Operating System.
     */
    public UserAgentOs getOs() {
        return this.mOs;
    }
    
    /**
     * @param os The user agent Operating System to set.
     */
    public void setOs(UserAgentOs os) {
        this.mOs = os;
    }
    
    /**
     * Generate a string representation for this class
     */
    @Override
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append(this.getClass().getName()).append("\n");
        buff.append("mUserAgentHeader[" + mUserAgentHeader + "]\n");
        // Calling getType here can trigger and cache the lazy type lookup.
        buff.append("mType[" + this.getType() + "]\n\n");
        return buff.toString();
    }

    /**
     * main()
     * 
     * @param args We don't allow any.
     */
    public static void main(String[] args) {
    }

    /**
     * Emit this class as Xml
     */
    @Override
    public Element toElement() {
        return toElement(ELEMENT);
    }

    /**
     * Emit this class as Xml
     */
    @Override
    public Element toElement(String elementName) {
        Element userAgent = DocumentHelper.createElement(elementName);
        userAgent.addAttribute("Class", this.getClass().getName());
        userAgent.addElement("Type").addText(Long.toString(getType()));
        userAgent.addElement("UserAgentHeader").addCDATA(
                StringUtils.defaultString(mUserAgentHeader, "null"));
        return userAgent;
    }

}
