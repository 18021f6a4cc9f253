package com.melvaza.livesite.spring;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Sets the configured properties as system properties once the bean has been initialized.
 */
public class SystemPropertyFactory
    implements InitializingBean
{
    /** Logger. */
    private static final Log LOGGER = LogFactory.getLog( SystemPropertyFactory.class );

    /** Map that will hold the system properties for this instance. */
    private Properties mProperties;

    public void afterPropertiesSet()
        throws Exception
    {
        // Runs once after Spring has injected the properties; if none were set, props is null and
        // iteration fails.
        setSystemProperties( getProperties() );
    }

    /**
     * Adds the system properties configured for this instance.
     *
     * @param props the specified properties.
     */
    protected void setSystemProperties( Properties props )
    {
        String key;
        String value;

        for ( Iterator i = props.keySet().iterator(); i.hasNext(); )
        {
            // Keys must be Strings; any other key type fails this cast.
            key = ( String ) i.next();
            // getProperty returns null for entries whose value is not a String.
            value = props.getProperty( key );

            // Null or blank keys are skipped with a warning rather than set.
            if ( key != null && !"".equals(key.trim()) )
            {
                // Overwrites any existing JVM-wide value; System.setProperty rejects a null value
                // with an exception.
                System.setProperty( key, value );

                if ( LOGGER.isDebugEnabled() )
                    LOGGER.debug( "setSystemProperties: set system property: { key: " + key + ", value: " + value + " }" );
            } else
            {
                if ( LOGGER.isWarnEnabled() )
                    LOGGER.warn( "setSystemProperties: invalid system property: " + key + ", skipping." );
            }
        }
    }

    /**
     * Outputs the contents of the system properties.
     */
    protected void outputSystemProperties()
    {
        String key;
        String value;
        Properties props = System.getProperties();

        for ( Iterator i = props.keySet().iterator(); i.hasNext(); )
        {
            key = ( String ) i.next();
            value = props.getProperty( key );

            System.out.println( "system prop: { key: " + key + ", value: " + value + " }" );
        }
    }

    // ========================================================================
    // Accessor Methods
    // ========================================================================

    public Properties getProperties()
    {
        return mProperties;
    }

    public void setProperties( Properties props )
    {
        mProperties = props;
    }
}
