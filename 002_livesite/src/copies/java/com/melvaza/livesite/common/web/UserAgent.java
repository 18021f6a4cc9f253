/*
 * Holds a raw User-Agent header and sorts it into one of the BROWSER_TYPE constants; browser and
 * OS objects are attached through setters. The header-taking constructor marks the type as
 * unknown, so getType detects it on the first call and caches the result. The no-argument
 * constructor keeps the default header and the default type without inspecting them. toString and
 * toElement both go through getType, so either one can trigger and store the detection.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.useragent.UserAgentBrowser;
import com.melvaza.livesite.common.web.useragent.UserAgentOs;
import com.melvaza.livesite.common.xml.XmlEmittable;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Object to hold information about the user agent.
 */
public class UserAgent implements Serializable, XmlEmittable {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)";

    public static final String ELEMENT = "UserAgent";

    /**
     * This has the same value, 1, as BROWSER_TYPE_MSIE, so a default agent reports the same type
     * as an Internet Explorer match.
     */
    public static final long BROWSER_TYPE_DEFAULT = 1L;

    public static final long BROWSER_TYPE_MSIE = 1L;

    public static final long BROWSER_TYPE_NETSCAPE = 2L;

    public static final long BROWSER_TYPE_MOZILLA = 3L;

    public static final long BROWSER_TYPE_SAFARI = 4L;

    public static final long BROWSER_TYPE_OTHER = 99L;

    public static final long BROWSER_TYPE_UNKNOWN = -1L;

    public static final String SESSION_KEY = UserAgent.class.getName();

    private String mUserAgentHeader = DEFAULT_USER_AGENT;

    protected UserAgentBrowser mBrowser;

    protected UserAgentOs mOs;

    /**
     * The value -1 (unknown) means the type has not been detected yet; getType replaces it with a
     * concrete value the first time it runs.
     */
    private long mType = BROWSER_TYPE_DEFAULT;

    /**
     * mType stays at 1 without any parsing, even though the default header would also pass the
     * MSIE test.
     */
    public UserAgent() {
        super();
    }

    public UserAgent( String agent ) {
        super();
        mUserAgentHeader = agent;
        mType = BROWSER_TYPE_UNKNOWN;
    }

    /**
     * @return Returns the mUserAgentHeader.
     */
    public String getUserAgentHeader() {
        return mUserAgentHeader;
    }

    public long getType() {

        // Lazily detect the browser type from the header on first use
        if ( BROWSER_TYPE_UNKNOWN == mType ) {

            // A null header, which only the string constructor can set, falls back to the default
            // type instead of OTHER.
            if ( null == mUserAgentHeader ) {
                mType = BROWSER_TYPE_DEFAULT;
            }
            else if ( ( -1 != mUserAgentHeader.indexOf( " Firefox/" ) ) ) {
                mType = BROWSER_TYPE_MOZILLA;
            }
            else if ( ( -1 != mUserAgentHeader.indexOf( " MSIE " ) ) ) {
                mType = BROWSER_TYPE_MSIE;
            }
            else if ( ( -1 != mUserAgentHeader.indexOf( " Safari/" ) ) ) {
                mType = BROWSER_TYPE_SAFARI;
            }
            else if ( ( -1 != mUserAgentHeader.indexOf( " Netscape" ) ) ) {
                mType = BROWSER_TYPE_NETSCAPE;
            }
            else {
                mType = BROWSER_TYPE_OTHER;
            }
        }

        return mType;
    }

    public static long getDefaultType() {
        return BROWSER_TYPE_DEFAULT;
    }

    /**
     * @return Returns mBrowser.
     */
    public UserAgentBrowser getBrowser() {
        return mBrowser;
    }

    /**
     * @param browser The browser to set.
     */
    public void setBrowser( UserAgentBrowser browser ) {
        this.mBrowser = browser;
    }

    /**
     * @return Returns mOs.
     */
    public UserAgentOs getOs() {
        return mOs;
    }

    /**
     * @param os The os to set.
     */
    public void setOs( UserAgentOs os ) {
        this.mOs = os;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append( this.getClass().getName() ).append( "\n" );
        buff.append( "mUserAgentHeader[" + mUserAgentHeader + "]\n" );
        buff.append( "mType[" + this.getType() + "]\n" );
        buff.append( "\n" );

        return buff.toString();
    }

    public static void main( String[] args ) {
    }

    public Element toElement() {
        return toElement( ELEMENT );
    }

    public Element toElement( String elementName ) {
        Element userAgent = DocumentHelper.createElement( elementName );
        userAgent.addAttribute( "Class", getClass().getName() );
        userAgent.addElement( "Type" ).addText( Long.toString( getType() ) );
        // A null header is written as the literal text null.
        userAgent.addElement( "UserAgentHeader" ).addCDATA( StringUtils.defaultString( mUserAgentHeader, "null" ) );
        return userAgent;
    }
}
