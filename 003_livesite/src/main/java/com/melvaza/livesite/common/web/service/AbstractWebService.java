/*
 * Base class for web services that holds the host, port, transport and timeout settings subclasses
 * read. setTransportType accepts only the two transport constants from WebService. When no host is
 * configured, determineHostName tries a configuration property from the resource factory bean,
 * then the local machine's name, then "localhost".
 */
package com.melvaza.livesite.common.web.service;

import com.melvaza.livesite.common.service.AbstractService;
import com.melvaza.livesite.spring.iw.TeamSiteResourceFactoryBean;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides basic functionality to web services.
 */
public abstract class AbstractWebService
    extends AbstractService
    implements WebService
{
    /**
     * Created with getClass(), so log entries carry the concrete subclass's name.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    private String mHostName;
    private int mPort;
    private String mTransportType = HTTP_TRANSPORT;
    private int mTimeout = 0;

    public AbstractWebService()
    {}

    //
    //  Setters/getters
    //

    public String getHostName()
    {
        return mHostName;
    }
    
    public void setHostName( String hostName )
    {
        mHostName = hostName;
    }

    public int getPort()
    {
        return mPort;
    }
    
    public void setPort( int port )
    {
        mPort = port;
    }

    public String getTransportType()
    {
        return mTransportType;
    }
    
    public void setTransportType( String transportType )
    {
        // Compared case-insensitively but stored as given, so "HTTPS" keeps its upper case; a null
        // argument throws NullPointerException here.
        if ( transportType.equalsIgnoreCase( HTTP_TRANSPORT ) || 
             transportType.equalsIgnoreCase( HTTPS_TRANSPORT ) )
        {
            mTransportType = transportType;
        }
        else
        {
            throw new IllegalArgumentException(
                "Invalid transport: " + transportType +
                ", must be either " + HTTP_TRANSPORT +
                " or " + HTTPS_TRANSPORT + "." );
        }
    }

    /**
     * Returns the timeout for this web service.
     * @return the timeout for this web service.
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Sets the timeout for this web service.
     * @param timeout the timeout for a web service call.
     */
    public void setTimeout(int timeout) {
        this.mTimeout = timeout;
    }

    /**
     * Attempt to determine the host name
     * @return the determined host name or "localhost" if one cannot be found
     */
    protected String determineHostName() {
        String hostname = getHostName();
        // A name starting with ${ is treated as unset, since an unresolved property placeholder
        // would start that way.
        if (null == hostname || "".equals(hostname.trim()) || hostname.startsWith("${")) {
            // Looked up by bean name on every call, because the resolved name is never stored back
            // into mHostName.
            TeamSiteResourceFactoryBean factory = (TeamSiteResourceFactoryBean)WebApplicationContextUtils
                    .getBean("teamsite.util.TeamSiteResourceFactory");
            hostname = factory.getConfigurationProperty("iwwebd", "host");
            try {
                // An empty or blank configuration value falls through to the local machine's name.
                hostname = hostname != null && !"".equals(hostname.trim()) ? hostname : InetAddress.getLocalHost()
                        .getHostName();
            } catch (UnknownHostException e) {
                if (mLogger.isWarnEnabled()) {
                    mLogger.warn("initService: could not determine host name, using localhost.  message: "
                            + e.getMessage());
                }
                // Used only when the local host name cannot be resolved; the warning above records
                // the fallback.
                hostname = "localhost";
            }
        }
        return hostname;
    }
}
