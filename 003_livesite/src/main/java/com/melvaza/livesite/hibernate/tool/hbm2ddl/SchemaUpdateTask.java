/*
 * Ant task that brings an existing database schema up to date with the Hibernate mappings instead
 * of exporting a fresh one. It reuses the parent task's metadata sources, target types and output
 * settings. execute builds the mapping metadata, runs a SchemaUpdate configured by
 * getSchemaUpdate, and then releases the service registry if the sources were obtained.
 * loadProperties widens the inherited properties with connection-style key aliases.
 */
package com.melvaza.livesite.hibernate.tool.hbm2ddl;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.boot.spi.MetadataImplementor;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.schema.TargetType;

public class SchemaUpdateTask extends SchemaExportTask
{
	/**
     * Logger available to subclasses.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());
	
	@Override
	public void execute()
    throws BuildException
    {  
		MetadataSources sources = null;
		try {
			// Hibernate resolves mapping and driver classes through the thread context loader, so
			// that loader is pointed at the one that loaded this task.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			sources = getMetadataSources();
			MetadataImplementor metadataImplementor = 
				(MetadataImplementor)sources.getMetadataBuilder().build();
    		EnumSet<TargetType> targetTypes = getTargetTypes();
            getSchemaUpdate().execute(targetTypes, metadataImplementor);
        }
        catch (Exception e) {
            // Any failure, checked or unchecked, reaches Ant as a BuildException with the cause
            // attached.
            throw new BuildException(e);
        }
        finally {
            if (sources != null) {
                // Skipped when getMetadataSources failed, because then there is no registry to
                // destroy.
                StandardServiceRegistryBuilder.destroy(sources.getServiceRegistry());
            }
        }
    }

    @Override
    protected void loadProperties(Properties properties)
    throws IOException
    {
    	Properties tmp = new Properties();
    	super.loadProperties(tmp);
    	properties.putAll(tmp);
    	for (Object o : tmp.keySet()){
    		String key = (String)o;
    		// Each key is kept and is also copied under a renamed key; for example, hibernate.url
    		// is also stored as hibernate.connection.url.
    		String newKey = key.replaceFirst("hibernate\\.", "hibernate.connection.");
    		properties.setProperty(newKey,tmp.getProperty(key));
    		String safeValue = tmp.getProperty(key);
    		// Both names are checked because the rename turns hibernate.connection.password into
    		// hibernate.connection.connection.password. Only the logged text is masked; the stored
    		// values are unchanged.
    		if (newKey.equalsIgnoreCase("hibernate.connection.password")
    			|| key.equalsIgnoreCase("hibernate.connection.password"))
    			safeValue = "<hidden>";
            log("loadProperties: adding configuration property: "+newKey+", value: "+safeValue);
    	}
    	// Requires hibernate.driverClassName to be present, because Properties rejects a null
    	// value with a NullPointerException.
    	properties.setProperty("hibernate.connection.driver_class",properties.getProperty("hibernate.driverClassName"));
    }
    
	protected SchemaUpdate getSchemaUpdate()
	{
		return new SchemaUpdate()
        	.setHaltOnError(mHaltOnError)
        	.setOutputFile(mOutputFile.getPath())
        	.setDelimiter(mDelimiter);
	}
}
