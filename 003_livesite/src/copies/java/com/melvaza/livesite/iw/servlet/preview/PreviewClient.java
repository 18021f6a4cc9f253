/*
 * Fetches a URL with one HTTP GET that carries a content-server session as the IWAUTH cookie,
 * using commons-httpclient. The constructor builds the client, a cookie state and the GET method.
 * addCookie and addHeader then add to that same state and method. After that, execute sends the
 * request, getContentStream reads the body and close releases the connection, in that order. The
 * static getIWAUTHCookie pulls a session value out of an incoming servlet request's cookies.
 */
package com.melvaza.livesite.iw.servlet.preview;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A wrapper to processing an http request
 * User has to provide the CS session and the URL
 * No more logic is implemented
 *
 */
public class PreviewClient {

	public final static String IWAUTH_COOKIE_KEY = "IWAUTH";
	
    protected static Log mLogger = LogFactory.getLog(PreviewClient.class);

    protected HttpClient mHttpClient;
    protected HttpState mHttpState;
    protected GetMethod mGetMethod;


    public PreviewClient(String csSessionString, URL url)
    {
        this.mHttpClient=new HttpClient();
        this.mHttpState= new HttpState();
        this.mGetMethod=new GetMethod(url.toString());

        // The state is new, so clearing it leaves only the session cookie added next; that cookie
        // is scoped to the URL's host with path "/" and is not marked secure.
        this.mHttpState.clearCookies();
        Cookie c = new Cookie(url.getHost(), IWAUTH_COOKIE_KEY, csSessionString, "/", null, false);
        this.mHttpState.addCookie(c);
        mHttpClient.setState(mHttpState);
    }

    public void addCookie(String name, String value)
    {
        // Like the session cookie, this one is scoped to the target URL's host with path "/".
        Cookie c = new Cookie();
        c.setName(name);
        c.setValue(value);
        try {
            // The host is read from the GET method's URI, so it matches the host the constructor
            // used for the session cookie.
            c.setDomain(mGetMethod.getURI().getHost());
        } catch (URIException e) {
            throw new IllegalStateException("failed to read request host", e);
        }
        c.setPath("/");
        mHttpState.addCookie(c);
    }

    public void addHeader(String name, String value)
    {
        this.mGetMethod.addRequestHeader(new Header(name,value));
    }

    public void execute() throws HttpException{
        try {
        	System.out.println(mGetMethod);
        	// Any status other than 200, redirects included, becomes an HttpException; I/O
        	// failures are wrapped in an HttpException the same way below.
        	int code = mHttpClient.executeMethod(this.mGetMethod);
            if (code != 200) {
                throw new HttpException("bad response code: " + code);
            }
        }
        catch (IOException e) {
            throw new HttpException("failed to execute", e);
        }
    }

    public InputStream getContentStream()
            throws HttpException
    {
        try {
            // This is only meaningful after execute has succeeded; call close once the stream has
            // been read so the connection is released.
            return this.mGetMethod.getResponseBodyAsStream();
        }
        catch (IOException e) {
            throw new HttpException("failed to get stream", e);
        }
    }

    public void close()
    {
        this.mGetMethod.releaseConnection();
    }
    
	public static String getIWAUTHCookie(HttpServletRequest httpRequest){
		javax.servlet.http.Cookie[] cookiesFromRequest = httpRequest.getCookies();
		javax.servlet.http.Cookie c =null;
		if(cookiesFromRequest !=null){
			for (int looper = 0; looper < cookiesFromRequest.length; looper++) {
				   c = cookiesFromRequest[looper];
				   if (c.getName().equals(IWAUTH_COOKIE_KEY)) {
					   if(mLogger.isDebugEnabled()){
						   mLogger.debug("IWAUTH Cookie found");
					   }
					   
					   // Return the first entry of the cookie value that does not contain '$'
					   String iwAuthValue = c.getValue();
					   // Example: a value "a$b,c,d" splits into three entries and "c" is returned.
					   // If every entry contains a '$', the loop moves on to any later IWAUTH
					   // cookie, and null is returned when none yields a value or the request has
					   // no cookies.
					   String[] iwValueSet = iwAuthValue.split(",");
					   
					   for(String entry: iwValueSet)
					   {
						   if(!entry.contains("$"))
						   {
							   return entry;
						   }
					   }
					   
				   }
				}
		}
		return null;
	}

	
    }
