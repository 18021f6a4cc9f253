/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

import java.util.Date;
import java.util.Locale;

/** The session of a client: who, where, until when. */
public class CSContext {

    private final String mSessionString;
    private final Locale mLocale;
    private final String mAppContext;
    private final String mServerName;
    private final Date mExpirationDate;
    private CSCompositeOperationContext mCompositeOperationContext;

    public CSContext(String sessionString, Locale locale, String appContext, String serverName, Date expirationDate) {
        mSessionString = sessionString;
        mLocale = locale;
        mAppContext = appContext;
        mServerName = serverName;
        mExpirationDate = expirationDate;
    }

    public String getSessionString() {
        return mSessionString;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public String getAppContext() {
        return mAppContext;
    }

    public String getServerName() {
        return mServerName;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public void setCompositeOperationContext(CSCompositeOperationContext context) {
        mCompositeOperationContext = context;
    }
}
