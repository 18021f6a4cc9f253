package com.melvaza.livesite.content;

import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.wcm.lscs.Client;
import com.melvaza.wcm.lscs.Factory;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of this is created using Spring.
 * <p>
 * The responsibility of this class is to initialize the client to LSCS system
 * and provide methods to access the capability of LSCS system.
 *
 */

public class ContentService
{
  public static final String SPRING_BEAN_ID = "content.ContentService";

  protected boolean mIsEnabled = true;
  protected Properties mProperties;
  protected Client mContentClient;

  /** base URI identifies the baseURI to make requests to LSAPI for ContentDoc, Snapshot and Chunk */
  private String mBaseUri;
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * @return Instance of ContentService.  This is retrieved from
   *         the WebApplicationContext
   */
  public static ContentService getInstance()
  {
    // The cast throws ClassCastException if the bean registered under SPRING_BEAN_ID is not a
    // ContentService.
    return (ContentService)
              WebApplicationContextUtils.getBean (SPRING_BEAN_ID);
  }

  /**
   * Gets a new content client.
   *
   * @param sessionAware  implementation of this object is passed in but
   *                      is not used
   * @return instance of ContentClient.
   */
  public Client getContentClient(CSSessionAware sessionAware)
  {
    // Each call builds a new Factory and client from mProperties. The sessionAware argument plays
    // no part, and the client that init stores in mContentClient is not the one returned.
    Factory factory = new Factory();
    return factory.getClient(mProperties);
  }

  /**
   * Returns base uri to make requests to LSAPI for ContentDoc, Snapshot and Chunk.
   *
   * @return base URI.
   */
  public String getBaseURI()
  {
    return mBaseUri;
  }

  /**
   * Indicates whether content service is enabled or not.
   *
   * @return true indicates the service is "enabled".
   */
  public boolean isEnabled()
  {
    return mIsEnabled;
  }

  /**
   * Sets the enabled status.
   *
   * @param isEnabled status of enabled.
   */
  public void setEnabled(boolean isEnabled)
  {
    mIsEnabled = isEnabled;
  }

  /**
   * Sets the properties.
   *
   * @param properties properties
   */
  public void setProperties(Properties properties)
  {
    mProperties = properties;
  }


  /**
   * Sets up the content service with the configuration passed in.
   */
  public void init()
  {
    // When disabled, mContentClient and mBaseUri stay unset, so getBaseURI returns null.
    if(mIsEnabled)
    {
      // initialize the client to LSCS system
      Factory factory = new Factory();
      mContentClient = factory.getClient(mProperties);

      // mProperties must be set before init runs; a null reference throws NullPointerException by
      // this line at the latest.
      String lscsHostname = mProperties.getProperty("lscs.host");
      String lscsPort = mProperties.getProperty("lscs.port");
      String lscsContext = mProperties.getProperty("lscs.context.path");
      String lscsVersion = mProperties.getProperty("lscs.version");
      // Transport defaults to "http". Only the exact lowercase value "https" triggers the SSL
      // setup below.
      String lscsTransport = mProperties.getProperty("lscs.transport", "http");

      if("https".equals(lscsTransport))
      {
        // These are JVM-wide JSSE settings, so they apply to every TLS connection in the process,
        // not only to this client. Properties rejects null values, so each lscs.ssl.* key must be
        // present or put throws NullPointerException.
        Properties systemProperties = System.getProperties();
        systemProperties.put("javax.net.ssl.keyStore", mProperties.getProperty("lscs.ssl.keyStore"));
        systemProperties.put("javax.net.ssl.keyStoreType", mProperties.getProperty("lscs.ssl.keyStoreType"));
        systemProperties.put("javax.net.ssl.keyStorePassword", mProperties.getProperty("lscs.ssl.keyStorePassword"));
        systemProperties.put("javax.net.ssl.trustStore", mProperties.getProperty("lscs.ssl.trustStore"));
        systemProperties.put("javax.net.ssl.trustStoreType", mProperties.getProperty("lscs.ssl.trustStoreType"));
        systemProperties.put("javax.net.ssl.trustStorePassword", mProperties.getProperty("lscs.ssl.trustStorePassword"));
        System.setProperties(systemProperties);
        // Only store locations and types are logged; the passwords are left out.
        if (mLogger.isDebugEnabled())
        {
          mLogger.debug("Properties being set");
          mLogger.debug(systemProperties.get("javax.net.ssl.keyStore"));
          mLogger.debug(systemProperties.get("javax.net.ssl.keyStoreType"));
          mLogger.debug(systemProperties.get("javax.net.ssl.trustStore"));
          mLogger.debug(systemProperties.get("javax.net.ssl.trustStoreType"));
        }
      }

      mBaseUri = lscsTransport + "://" + lscsHostname + ":" + lscsPort + "/" + lscsContext + "/" + lscsVersion + "/";
    }
  }

  /**
   * Stops the service.
   */

  public void stop()
  {
    //do nothing
  }
}
