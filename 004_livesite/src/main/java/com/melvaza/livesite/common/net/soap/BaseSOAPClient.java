package com.melvaza.livesite.common.net.soap;

import com.melvaza.livesite.common.net.PasswordAuthenticator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.soap.SOAPException;
import org.apache.soap.transport.http.SOAPHTTPConnection;

/**
 * Base class that sets up the SOAP Transport
 */
public abstract class BaseSOAPClient
{
	/** java proxy host property */
    private final static String PROXY_HOST_PROP = "http.proxyHost";
	/** java proxy port property */
    private final static String PROXY_PORT_PROP = "http.proxyPort";
	
    /** end point of SOAP service */
	protected URL mURL = null;
	/** SOAP action */
	protected String mActionURI = "";
	/** parameters that SOAP service is to take */
	protected List mParams = new ArrayList();
	/** SOAP transport */
	protected SOAPHTTPConnection mTransport = new SOAPHTTPConnection();
	
	/**
	 * validates the service url and sets up the SOAP connection
	 * @param url valid URL that SOAP service is to be invoked against
	 */
	protected BaseSOAPClient(String url)
	throws SOAPException
	{
		// Any failure here, such as a malformed URL or a non-numeric proxy port, is rethrown as a
		// SOAPException with code "-1".
		try
		{
			mURL = new URL(url);
			//super trap any exceptions here
		    //check to see if we have to set custom proxy props
	        final String proxyHost = System.getProperty(PROXY_HOST_PROP);
	        // Proxy settings come from the standard http.proxyHost and http.proxyPort properties,
	        // and only at construction. Port and credentials apply only when a proxy host is set.
	        if(proxyHost!=null)
	        {
	        	mTransport.setProxyHost(proxyHost);
	        	final String proxyPort = System.getProperty(PROXY_PORT_PROP);
	        	if(proxyPort!=null)
	        		mTransport.setProxyPort(Integer.parseInt(proxyPort));
				final PasswordAuthenticator pa = PasswordAuthenticator.getInstance();
				if(pa.needsAuth())
				{
					mTransport.setProxyUserName(pa.getUser());
					mTransport.setProxyPassword(pa.getPassword());
				}
	        }
		}
		catch(Exception e)
		{
			throw new SOAPException("-1",e.getMessage(),e);
		}
	}

	/**
	 * validates the service url, sets up the SOAP connection and sets the SOAP action
	 * @param url valid URL that SOAP service is to be invoked against
	 * @param actionURI SOAP action
	 */
	protected BaseSOAPClient(String url, String actionURI)
	throws SOAPException
	{
		// The one-argument form leaves the action as an empty string.
		this(url);
		mActionURI = actionURI;
	}
}
