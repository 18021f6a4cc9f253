/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service.types;

/** Who asks: the content server session of the caller. */
public class CSContext {

    private Object mAppContext;
    private String mSessionString;
    private String mLocale;
    private Object mServerName;
    private String mCookieDomain;
    private String mCookieName;

    public Object getAppContext() { return mAppContext; }
    public void setAppContext(Object appContext) { mAppContext = appContext; }
    public String getSessionString() { return mSessionString; }
    public void setSessionString(String sessionString) { mSessionString = sessionString; }
    public String getLocale() { return mLocale; }
    public void setLocale(String locale) { mLocale = locale; }
    public Object getServerName() { return mServerName; }
    public void setServerName(Object serverName) { mServerName = serverName; }
    public String getCookieDomain() { return mCookieDomain; }
    public void setCookieDomain(String cookieDomain) { mCookieDomain = cookieDomain; }
    public String getCookieName() { return mCookieName; }
    public void setCookieName(String cookieName) { mCookieName = cookieName; }
}
