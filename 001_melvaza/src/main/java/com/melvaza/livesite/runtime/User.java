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
 * End user built from a servlet request. The request is transient, so it is null after
 * deserialization while locale, agent, file access and attributes are kept.
 */
public class User implements Serializable, EndUserIfc {
    public static final String ELEMENT = "User";
    private static final transient Log LOGGER = LogFactory.getLog(User.class);

    static final long serialVersionUID = 7127803133370879260L;

    private transient HttpServletRequest mRequest;

    private UserAgent mUserAgent = null;
    private Locale mLocale = null;
    private FileDal mFileDAL = null;
    private Hashtable mAttributes = new Hashtable();

    /**
     * The request must carry a context whose site is non-null, or this throws
     * NullPointerException.
     */
    public static EndUserIfc create(HttpServletRequest pRequest) {
        RequestContext context = RequestUtils.getRequestContext(pRequest);
        EndUserSite site = context.getSite();
        FileDal file = new FileSystemDal(FileUtil.getAncestor(site.getPath(), 2));

        return new User(pRequest, file);
    }

    public User(HttpServletRequest pRequest, FileDal pFileDAL) {
        // A null request falls back to the JVM default locale and a UserAgent built without a
        // header.
        if (null != pRequest) {
            this.mLocale = pRequest.getLocale();
            this.mUserAgent = new UserAgent(pRequest.getHeader("user-agent"));
        } else {
            this.mLocale = Locale.getDefault();
            this.mUserAgent = new UserAgent();
        }

        mFileDAL = pFileDAL;
        mRequest = pRequest;
    }

    /** retrieves the is logged in status of the user for a specific site 
     * @param pSiteName the site name for which the isLoggedIn status is required 
     * @return the is logged in status for a specific site
     */
	public boolean getIsLoggedIn( String pSiteName ) {
		boolean loggedIn = false;
		boolean found = false;
		// get the appropriate site user session specific to this site and retrieve information about it
        RequestContext context = RequestUtils.getRequestContext(mRequest);
        if( !context.getSite().getName().equals( pSiteName ) ) {
        	SessionManager manager = RequestUtils.getSessionManager(context.getRequest());
            Map sessions = manager.getSessions(mRequest);
            Iterator i = sessions.keySet().iterator();
            while( i.hasNext() ) {
            	String siteName = (String)i.next();
            	if( siteName.equals( pSiteName ) ) {
            		loggedIn = ((UserSession)sessions.get( siteName )).isLoggedIn();
            		found = true;
            		break;
            	}
            }
        } else {
        	UserSession session = context.getSession();
            // A missing session for the current site counts as not logged in.
            if (null != session) {
                loggedIn = session.isLoggedIn();
            }
            found = true;
        }

        if( !found && LOGGER.isWarnEnabled() ) {
        	LOGGER.warn( "getIsLoggedIn: could not find UserSession for site: " + pSiteName + ", is it a valid site name?" );
        }

        return loggedIn;
    }

    /** allows setting an is logged in status for a user for a specific site 
     * @param pLoggedIn - boolean for is logged in status
     * @param pSiteName - the site name for which the logged in status will be set
     */
	public void setIsLoggedIn( boolean pLoggedIn, String pSiteName ) {
		boolean found = false;
		// get the appropriate site user session specific to this site and retrieve information about it
        RequestContext context = RequestUtils.getRequestContext(mRequest);
        if( !context.getSite().getName().equals( pSiteName ) ) {
        	SessionManager manager = RequestUtils.getSessionManager(context.getRequest());
            Map sessions = manager.getSessions(mRequest);
            Iterator i = sessions.keySet().iterator();
            while( i.hasNext() ) {
            	String siteName = (String)i.next();
            	if( siteName.equals( pSiteName ) ) {
            		((UserSession)sessions.get( siteName )).setLoggedIn(pLoggedIn);
            		found = true;
            		break;
            	}
            }
        } else {
        	// No null check here, so a current site without a session throws NullPointerException.
        	context.getSession().setLoggedIn(pLoggedIn);
        	found = true;
        }

        // throw a run time exception. if an incorrect site name is passed in we want the error to happen.
        if( !found ) {
        	throw new RuntimeException( "error while setting logged in status for user. could not find UserSession for site: " + pSiteName + ", is it a valid site name?" );
        }
    }


    public void setLocale(Locale pLocale) {
        this.mLocale = pLocale;
    }

    public Locale getLocale() {
        return (mLocale);
    }

    public UserAgent getUserAgent() {
        return (mUserAgent);
    }

    public void setUserAgent(UserAgent userAgent) {
        this.mUserAgent = userAgent;
    }

    /** returns a FileDal instance for file access
     * @return an instance of the File Data Access Layer
     */
    public FileDal getFileDAL() {
        return (mFileDAL);
    }

    public Object getAttribute(String name) {
        return (this.mAttributes.get(name));
    }

    public void setAttribute(String name, Object value) {
        mAttributes.put(name, value);
    }

    /**
     * Replaces the entire attribute set. Existing names not present in the map are dropped.
     */
    public void setAttributes(Map attributes) {
        mAttributes = new Hashtable();
        mAttributes.putAll(attributes);
    }

    public Set getAttributeNames() {
        return (mAttributes.keySet());
    }

    public org.dom4j.Element toElement() {
        return toElement(ELEMENT);
    }

    public org.dom4j.Element toElement(String elementName) {
        Element user = DocumentHelper.createElement(elementName);
        // The attributes are nested under an element named elementName, which is "User" by
        // default.
        user.add(this.mAttributes.toElement());
        return(user);
    }

}
