package com.melvaza.livesite.enduser;

import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.file.FileDal;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This is the interface for all End User objects.
 *  
 *
 */
public interface EndUserIfc extends XmlEmittable 
{
    /**
     * Login state is set and read per site name, so a caller must pass the same site to the setter
     * and the getter.
     */
    public void setIsLoggedIn(boolean loggedIn, String site);
    
    public boolean getIsLoggedIn(String site);
    
    public Object getAttribute(String key);
    
    public Set getAttributeNames();
    
    public void setAttribute(String key, Object value);
    
    public void setAttributes(Map attribs);
    
    public Locale getLocale();
    
    public void setLocale(Locale l);
    
    public UserAgent getUserAgent();
    
    public void setUserAgent(UserAgent userAgent);
    
    /**
     * Get an instance of the File Data Access Layer.
     * @return a FileDal
     */
    public FileDal getFileDAL();
    
}
