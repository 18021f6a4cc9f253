/*
 * Supplies proxy credentials from the http.proxyUser and http.proxyPassword system properties.
 * These are read once, when the class loads, into a single shared instance. The instance installs
 * itself as the JVM-wide default Authenticator only if a user is set, and needsAuth reports that
 * same condition.
 */
package com.melvaza.livesite.common.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class PasswordAuthenticator extends Authenticator{
    
    private static final String PROXY_USER_PROP = "http.proxyUser";
    private static final String PROXY_PWD_PROP = "http.proxyPassword"; 

    private String mUser;
    private String mPassword;
    
    private static PasswordAuthenticator mInstance = new PasswordAuthenticator(System.getProperty(PROXY_USER_PROP),
                                                                              System.getProperty(PROXY_PWD_PROP));

    private PasswordAuthenticator(String pUser, String pPassword){
        mUser = pUser;
        mPassword = pPassword;
        
        if(mUser != null){
            setDefault(this);
        }
    }    
    
    protected PasswordAuthentication getPasswordAuthentication(){
        // A missing password is given as an empty char array rather than null.
        return new PasswordAuthentication(mUser,mPassword == null ? new char[0] : mPassword.toCharArray());
    }

    public static PasswordAuthenticator getInstance(){
        return mInstance;
    }
    
    public String getPassword(){
        return mPassword;
    }
    
    public String getUser(){
        return mUser;
    }

    public boolean needsAuth(){
        return mUser != null;
    }
}
