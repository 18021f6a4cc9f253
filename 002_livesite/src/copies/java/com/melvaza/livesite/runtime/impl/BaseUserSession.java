/*
 * Keeps one site's view of a user's state on top of a servlet HttpSession, so that several sites
 * can share a single HttpSession. Attribute keys are namespaced by prepending the site prefix.
 * getAttributeNames reverses this by keeping only prefixed names and stripping the prefix. Flags,
 * locale, client time, click stream and profile live on this object, while the user agent is
 * stored directly on the HttpSession. create wires everything up in an order the setters depend
 * on, and toElement writes the state out as a dom4j element.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.AbstractModel;
import com.melvaza.livesite.model.rule.SegmentUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.ClientTime;
import com.melvaza.livesite.runtime.UserClickStream;
import com.melvaza.livesite.runtime.UserSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * The <code>BaseUserSession</code> class provides an implementation of the
 * <code>UserSession</code> abstraction. Session attributes are stored on the
 * HttpSession under a site-specific prefix.
 * 
 */
public class BaseUserSession  extends AbstractModel  implements UserSession {
    /*--------------------------------------------------
     | M E M B E R   V A R I A B L E S 
     --------------------------------------------------*/
    private static final long serialVersionUID = 1L;
    
    /** Debug logging. */
    protected static final Log LOGGER = LogFactory.getLog(BaseUserSession.class);

    /**
     * Set by create to the site id plus ":"; every attribute method concatenates onto it, so it
     * must be set before any attribute is read or written.
     */
    private String      mAttributePrefix;
    private boolean     mAuthFailed;
    private int         mAuthFailedCount;
    /**
     * Being transient, the HttpSession is skipped by Java serialization, so it is null after
     * deserialization until setHttpSession is called again.
     */
    private transient   HttpSession mHttpSession;
    private UserClickStream mUserClickStream;
    private boolean     mIsNew;
    private boolean     mLoggedIn;
    private boolean     mRecognized;
    private String      mSiteId;
    private UserProfile mUserProfile;
    // optional client virtual time - a client can represent his own time using
    // this facility.
    private ClientTime mClientTime;
    /**
     * Written by setLocale, which AbstractLocaleDeterminer.found calls when its store-on-session
     * flag is on.
     */
    protected Locale mLocale;
    /**
     * Set to true by AbstractLocaleDeterminer.found when that determiner is configured to dispatch
     * to the locale site; nothing here resets it.
     */
    protected boolean	mDispatchToLocale = false;

    /*--------------------------------------------------
     | M E T H O D S 
     --------------------------------------------------*/
    public Object getAttribute(String pKey) {
        // With site "main" and key "cart", this reads the HttpSession attribute "main:cart".
        return getHttpSession().getAttribute(getAttributePrefix().concat(pKey));
    }
    
    
    /**
     * Builds a new list on each call, so it is empty rather than null when no attribute belongs to
     * this site.
     */
    public List getAttributeNames() {
        final List  attributeNames  = new ArrayList();
        final String    prefix  = getAttributePrefix();
        final int   length  = prefix.length();
        final Enumeration   names   = getHttpSession().getAttributeNames();
        while (names.hasMoreElements()) {
            final String    current = (String)names.nextElement();
            // A name such as "main:cart" is kept as "cart", while "other:cart" is skipped, so each
            // site sees only its own keys.
            if (current.startsWith(prefix)) {
                attributeNames.add(current.substring(length));
            }
        }
        return attributeNames;
    }
    
    
    protected String getAttributePrefix() {
        return mAttributePrefix;
    }
    
    
    public int getAuthFailedCount() {
        return mAuthFailedCount;
    }
    
    
    public HttpSession getHttpSession() {
        return mHttpSession;
    }
    
    
    public String getSiteId() {
        return mSiteId;
    }
    
    
    public UserProfile getUserProfile() {
        return mUserProfile;
    }
    
    
    public boolean isAuthFailed() {
        return mAuthFailed;
    }
    
    
    public boolean isLoggedIn() {
        return mLoggedIn;
    }
    
    
    public boolean isNew() {
        return mIsNew;
    }

    
    public boolean isRecognized() {
        return mRecognized;
    }
    
    
    public void removeAttribute(String pKey) {
        // Removes only this site's copy of the key; the same key under another site's prefix is
        // untouched.
        getHttpSession().removeAttribute(getAttributePrefix().concat(pKey));
    }
    
    
    public void setAttribute(String pKey, Object pValue) {
        // The value is stored on the HttpSession, so it lives as long as that session, not this
        // object.
        getHttpSession().setAttribute(getAttributePrefix().concat(pKey), pValue);
    }
    
    
    protected void setAttributePrefix(String pAttributePrefix) {
        mAttributePrefix    = pAttributePrefix;
    }
    
    
    public void setAuthFailed(boolean pAuthFailed) {
        mAuthFailed = pAuthFailed;
    }
    
    
    public void setAuthFailedCount(int pAuthFailedCount) {
        mAuthFailedCount    = pAuthFailedCount;
    }
    
    
    protected void setHttpSession(HttpSession pHttpSession) {
        mHttpSession    = pHttpSession;
    }
    
    
    public void setIsNew(boolean pIsNew) {
        mIsNew  = pIsNew;
    }

    
    public void setLoggedIn(boolean pLoggedIn) {
        mLoggedIn   = pLoggedIn;
    }
    
    
    public void setRecognized(boolean pRecognized) {
        mRecognized = pRecognized;
    }
    
    
    protected void setSiteId(String pSiteId) {
        mSiteId = pSiteId;
    }
    
    
    public void setUserProfile(UserProfile pUserProfile) {
        // A null profile is rejected, so once a profile is set it can only be replaced, never
        // cleared.
        if (pUserProfile != null) {
            mUserProfile    = pUserProfile;
        }
        else {
            throw new IllegalArgumentException(
                "Invalid UserProfile object passed to method; profiles must be non-null!");
        }
    }

    public UserClickStream getClickStream() {
        return mUserClickStream;
    }
    public void setClickStream(UserClickStream userClickStream) {
        mUserClickStream = userClickStream;
    }
    
    public UserAgent getUserAgent() {
        // The key is not prefixed, so every site sharing this HttpSession sees the same user
        // agent; the HttpSession must already be set.
        return (UserAgent)mHttpSession.getAttribute(UserAgent.SESSION_KEY);
    }
    public void setUserAgent(UserAgent userAgent) {
        // Overwrites whatever user agent another site's session object stored under the same key.
        mHttpSession.setAttribute(UserAgent.SESSION_KEY, userAgent);
    }
    
    public ClientTime getClientTime() {
        return mClientTime;
    }
    public void setClientTime(ClientTime clientTime) {
        mClientTime = clientTime;
    }
    
    
    public String getReferer() {
        // Requires a click stream, which create always installs.
        return getClickStream().getExternalReferer();
    }
    
	
	/*-------------------------------------------
     | L O C A L I Z A T I O N 
     --------------------------------------------*/
    public Locale getLocale(){
    	return mLocale;
    }
    public void setLocale(Locale locale){
    	mLocale = locale;
    }
    
    public boolean isDispatchToLocale() {
    	return mDispatchToLocale;
    }

    public void setDispatchToLocale(boolean dispatchToLocale) {
    	mDispatchToLocale = dispatchToLocale;
    }
    
    
    /*-------------------------------------------
     | X M L I F Y 
     --------------------------------------------*/
    public Element toElement() {
        // "Session" is the default element name used when no name is given.
        return this.toElement("Session");
    }

    public Element toElement(String elementName) {
        Element userSession = super.toElement(elementName);
        userSession.addAttribute("Class", getClass().getName());
      
        // A null site id or prefix is written as the literal text "null" rather than leaving the
        // element empty.
        userSession.addElement("SiteId").addCDATA(StringUtils.defaultString(mSiteId, "null"));
        userSession.addElement("AttributePrefix").addCDATA(StringUtils.defaultString(mAttributePrefix, "null"));
        
        userSession.addElement("AuthFailedCount").addCDATA(Integer.toString(mAuthFailedCount));
        userSession.addElement("AuthFailed").addCDATA(Boolean.toString(mAuthFailed));
        userSession.addElement("IsNew").addCDATA(Boolean.toString(mIsNew));
        userSession.addElement("IsLoggedIn").addCDATA(Boolean.toString(mLoggedIn));
        userSession.addElement("IsRecognized").addCDATA(Boolean.toString(mRecognized));
        
        // The header is read from the UserAgent on the HttpSession, so it is written only when the
        // HttpSession is present; a UserAgent must have been set on it, as create does.
        if (null != mHttpSession) {
            userSession.addElement("UserAgent").addCDATA(getUserAgent().getUserAgentHeader());
        }
        
        if (mUserClickStream != null) {
            // Only the referer history of the click stream is serialized, one child per entry from
            // its iterator.
            userSession.add(XmlEmittableUtils.toElement("UserClickstream", 
                    mUserClickStream.getRefererHistory().iterator()));
        }
        
        if(null != mHttpSession) {
            // The HttpSession contents are serialized as a whole, including attributes that belong
            // to other sites' prefixes.
            userSession.add(XmlEmittableUtils.toElement("HttpSession", mHttpSession));
        }
        
        if(null != mUserProfile) {
        	userSession.add(mUserProfile.toElement());
        }
        
        return userSession;
    }

    /*-------------------------------------------
     | U T I L   M E T H O D S 
     --------------------------------------------*/
    public String toString() {
        StringBuffer buff = new StringBuffer();
        // A missing HttpSession prints as "null" so toString works on a session that is not yet
        // attached.
        String sessionId = getHttpSession() == null ? "null" : getHttpSession().getId();
        buff.append(getClass().getName()).append("{ ")
        .append("site: ").append(getSiteId()).append(", ")
        .append("isNew: ").append(isNew()).append(", ")
        .append("httpSession.id: ").append(sessionId)
        .append(" }");
        return buff.toString();
    }
    
    public static UserSession create(String siteId, HttpServletRequest request) {
        BaseUserSession session = new BaseUserSession();
        // getSession() with no argument creates an HttpSession if the request has none.
        final HttpSession   s           = request.getSession();

        // The HttpSession must be set before setUserAgent, which writes to it.
        session.setHttpSession(s);
        session.setSiteId(siteId);
        // For site "main" the prefix becomes "main:".
        session.setAttributePrefix(siteId.concat(":"));
        session.setId(generateSessionId(siteId, s));
        // The raw User-Agent header is wrapped and stored on the HttpSession.
        session.setUserAgent(new UserAgent(request.getHeader("User-Agent")));
        session.setClickStream(new BaseUserClickStream());
        UserProfile userProfile = new UserProfile();
        // Every new session starts with a profile holding the default segment set, so toElement
        // and profile readers find a non-null profile.
        userProfile.setSegments(SegmentUtils.getDefaultSegmentSet());
        session.setUserProfile(userProfile);
        return session;
    }
    
    protected static String generateSessionId(String pSiteId, HttpSession pSession) {
        // For HttpSession id "ABC" and site "main" this gives "ABC_main", so one HttpSession
        // yields a distinct id per site.
        return pSession.getId() + "_" + pSiteId;
    }
}
