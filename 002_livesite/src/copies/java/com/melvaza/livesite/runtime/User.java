package com.melvaza.livesite.runtime;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.enduser.EndUserIfc;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.FileSystemDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Facilitates the storage of user-specific data which can be used to personalize
 * a live site.  Once stored, the information can later be looked up in a page
 * by using the context functions.
 */
public class User implements Serializable, EndUserIfc {
    /** XML element name to use when emitting user */
    public static final String                  ELEMENT                              = "User";
    /** Logger instance */
    private static final transient Log          LOGGER                                 = LogFactory.getLog(User.class);
    /**
     * Changing this value makes users serialized with the old value fail to deserialize.
     */
    static final long                           serialVersionUID = 7127803133370879260L;

    /**
     * The request is not serialized, and nothing in this class restores it. After deserialization
     * it is null. All other instance fields are serialized with the user, so their values must be
     * serializable.
     */
    private transient HttpServletRequest        mRequest;
    private UserAgent                           mUserAgent                           = null;
    private Locale                              mLocale                              = null;
    private FileDal                             mFileDAL                     = null;
    private Hashtable                           mAttributes                          = new Hashtable();

    /**
     * Creates a new instance of <code>User</code>
     * 
     * @param pRequest
     * 
     * @return instance
     * 
     */
    public static EndUserIfc create(HttpServletRequest pRequest) {
        // The request must carry a request context with a site. If either is null, this fails with
        // a NullPointerException.
        RequestContext context = RequestUtils.getRequestContext(pRequest);
        EndUserSite site = context.getSite();
        // The file DAL is rooted at FileUtil.getAncestor(site.getPath(), 2), not at the site path
        // itself.
        FileDal file = new FileSystemDal(FileUtil.getAncestor(site.getPath(), 2));

        return new User(pRequest,  file);
    }

    /**
     * Initializes this instance using specified values.
     * 
     * @param pRequest request
     * @param pFileDAL file system DAL
     */
    public User( HttpServletRequest pRequest, FileDal pFileDAL ) {
        // A null request is accepted. In that case the JVM default locale and a no-argument
        // UserAgent are used instead of the request's values.
        if (null!= pRequest) {
            mLocale = pRequest.getLocale();
            mUserAgent = new UserAgent(pRequest.getHeader("user-agent"));
        } else {
            mLocale = Locale.getDefault();
            mUserAgent = new UserAgent();
        }

        mFileDAL = pFileDAL;
        mRequest = pRequest;
    }

    /**
     * This never throws for an unknown site. It returns false and logs a warning. A null site name
     * also takes the other-site branch, matches no key and returns false.
     */
    public boolean getIsLoggedIn(String pSiteName) {
        boolean loggedIn = false;
        boolean found = false;

        RequestContext context = RequestUtils.getRequestContext(mRequest);
        UserSession session;

        // For any site other than the current one, the session is found in the session manager's
        // map, which is keyed by site name.
        if (!context.getSite().getName().equals(pSiteName)) {
            //Other site
            SessionManager sessionManager = RequestUtils.getSessionManager(context.getRequest());
            Map sessions = sessionManager.getSessions(mRequest);

            Iterator it = sessions.keySet().iterator();
            String siteName;
            loop:
            while (it.hasNext()) {
                siteName = (String)it.next();
                if (siteName.equals(pSiteName)) {
                    session = (UserSession)sessions.get(siteName);
                    loggedIn = session.isLoggedIn();
                    found = true;
                    break loop;
                }
            }
        } else {
            //Site is current site.
            session = context.getSession();
            if (null != session) {
                loggedIn = session.isLoggedIn();
            }

            // The current site always counts as found, even when it has no session, so no warning
            // is logged for it.
            found = true;
        }

        if (!found && LOGGER.isWarnEnabled()) {
            LOGGER.warn("getIsLoggedIn: could not find UserSession for site: " + pSiteName + ", is it a valid site name?");
        }
        return loggedIn;
    }

    /**
     * Unlike getIsLoggedIn, an unknown site name here throws instead of being ignored.
     */
    public void setIsLoggedIn(boolean pLoggedIn, String pSiteName) {
        boolean found = false;

        RequestContext ctx = RequestUtils.getRequestContext(mRequest);
        UserSession session;

        if (!ctx.getSite().getName().equals(pSiteName)) {
            //Other site
            SessionManager sessionManager = RequestUtils.getSessionManager(ctx.getRequest());
            Map sessions = sessionManager.getSessions(mRequest);
            Iterator it = sessions.keySet().iterator();
            String siteName;
            loop:
            while (it.hasNext()) {
                siteName = (String)it.next();
                if (siteName.equals(pSiteName)) {
                    session = (UserSession)sessions.get(siteName);
                    session.setLoggedIn(pLoggedIn);
                    found = true;
                    break loop;
                }
            }
        } else {
            //Site is current site.
            session = ctx.getSession();
            // This requires that the current site already has a session. A null session fails here
            // with a NullPointerException.
            session.setLoggedIn(pLoggedIn);
            found = true;
        }

        if (!found) {
            // The exception is unchecked, so callers are not forced to handle a bad site name.
            throw new RuntimeException("error while setting logged in status for user. could not find UserSession for site: " + pSiteName + ", is it a valid site name?");
        }
    }

    /**
     * This sets the local each time a new request is made. This should be called by the
     * web layer object.
     * 
     * @param pLocale locale
     */
    public void setLocale(Locale pLocale) {
        mLocale = pLocale;
    }

    /**
     * @return locale
     */
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * @return user agent
     */
    public UserAgent getUserAgent() {
        return mUserAgent;
    }


    /**
     * @see com.melvaza.livesite.enduser.EndUserIfc#setUserAgent(com.melvaza.livesite.common.web.UserAgent)
     */
    public void setUserAgent(UserAgent userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * Gets the file dal
     * 
     * @return file dal
     */
    public FileDal getFileDAL() {
        return mFileDAL;
    }

    /**
     * @see com.melvaza.livesite.runtime.UserSession#getAttribute(java.lang.String)
     */
    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    /**
     * @see com.melvaza.livesite.runtime.UserSession#setAttribute(java.lang.String, java.lang.Object)
     */
    public void setAttribute(String name, Object value) {
        mAttributes.put(name, value);
    }

    /**
     * Sets the entire attribute set.
     * 
     * @param attributes map of attribute names to values
     */
    public void setAttributes(Map attributes) {
        mAttributes = new Hashtable();
        mAttributes.putAll(attributes);
    }

    /**
     * Get the set of attribute names.
     * 
     * @return Set of String instances for each key in this user instance.
     */
    public Set getAttributeNames() {
        return mAttributes.keySet();
    }

    public Element toElement() {
        return toElement(ELEMENT);
    }
    
    public Element toElement(String elementName) {
        Element user = DocumentHelper.createElement(elementName);
        // All attributes are emitted as one child element under the user element.
        user.add(mAttributes.toElement());
        
        return user;
    }

}
