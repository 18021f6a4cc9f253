package com.melvaza.livesite.iw.context;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.spring.ApplicationContextUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

/**
 * Responsible for the factory logic that initializes, caches and verifies the master client used by services in this bundle.
 * 
 * A master client is a CSClient that has access rights to all branches managed in TeamSite.
 */
public class MasterCSClientFactory 
{
    /**
     * Logger
     */
    protected Log mLogger = LogFactory.getLog(getClass());

    /**
     * Master client instance. This field is cache, and get/set operations should be synchronized on this instance of 
     * {@link MasterCSClientFactory}. Creation of new {@link CSClient}s should happen in the objects defined by
     * {@link #mClientBeanId}.
     */
    protected CSClient mMasterClient = null;
    
    /**
     * The timeout buffer for the {@link CSClient}. Amount of time to subtract from the masterclient expiration date in order to proactively
     * refresh (eg. if current timeout is 10 minutes, and timeoutBuffer is 2 minutes, then the masterclient will be refreshed if time is greater than 8 minutes) 
     */
    protected final long mTimeoutBufferMillis;
    
    /**
     * The bean Id of the bean that provides the client. 
     */
    protected final String mClientBeanId;
    
    // ---------- //
    // Public API //
    // ---------- //
    
    /**
     * Master Client used by services.
     * @return <code>CSClient</code>
     */
    public synchronized CSClient getMasterClient() 
    {
        // Check to make sure the existing "Master Client" is still valid
        if (!isMasterClientAvailable()) 
        {
            // Get or create a new Service Client via the Spring bean so that proper wiring occurs.
            mMasterClient = (CSClient) getApplicationContext().getBean(mClientBeanId);            
        }
        
        // These log lines read mMasterClient, so the bean lookup above must not yield null.
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug(MasterCSClientFactory.class.getName() + " CSClient expiry " +
                    mMasterClient.getExpirationDate());
            mLogger.debug(MasterCSClientFactory.class.getName() + " CSCContext expiry " +
                    mMasterClient.getContext().getExpirationDate());
        }
        
        // The same cached client is handed to every caller until it is found unavailable.
        return mMasterClient;
    }
    
    
    
    // ----------------- //
    // Utility Functions //
    // ----------------- //
   
    /**
     * Constructor
     * @param clientBeanId
     * @param timeoutBufferMillis
     */
    public MasterCSClientFactory(String clientBeanId, long timeoutBufferMillis)
    {
        super();
        // The bean's Spring scope decides whether each refresh gets a new client.
        mClientBeanId = clientBeanId;
        // A buffer of 0 keeps the client until its exact expiration time.
        mTimeoutBufferMillis = timeoutBufferMillis;
    }

    /**
     * Determine if the existing "Master Client" - if there is one - is still available.
     * @return
     */
    protected boolean isMasterClientAvailable() 
    {
        // Callers must hold this object's lock, as getMasterClient does, because this method may
        // end and discard the cached session.
        boolean result = false;
        
        try 
        {
            if (mMasterClient == null) 
            {
                result = false;
            }
            else 
            {
                long expirationDate = mMasterClient.getExpirationDate().getTime();
                
                // A cached Master Client within the timeout buffer of its expiration is treated as unavailable.
                if(System.currentTimeMillis() + mTimeoutBufferMillis >= expirationDate) 
                {
                    // The old session is ended before the caller replaces the client.
                    mMasterClient.endSession();
                    result = false;
                }           
                else 
                {
                    // isValid is checked only when the client is outside the buffer.
                    if (mMasterClient.isValid()) 
                    {
                        result = true;
                    }
                    else 
                    {
                        mMasterClient.endSession();
                        result = false;
                    }
                }
            }
        }
        catch(Exception ex) 
        {
            // Any error here, including a null expiration date, counts as unavailable, so a new
            // client is fetched.
            mLogger.warn("Exception checking Master Client availability", ex);
            result = false;
        }
        
        return result;
    }

    protected ApplicationContext getApplicationContext()
    {
        return ApplicationContextUtils.getApplicationContext();
    }


}
