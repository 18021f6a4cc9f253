/*
 * Reads deployment.properties from a fixed path inside the given area into a commons-configuration
 * PropertiesConfiguration, using one static method on a class that cannot be instantiated. Any
 * failure is logged rather than thrown, so callers get the configuration as read so far and must
 * allow for missing keys.
 */
package com.melvaza.livesite.deployment;

import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.io.InputStreamReader;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper class for the configuration of the deployment service.
 */
public final class DeploymentConfigurationWrapper
{
   private static final Log LOGGER =
      LogFactory.getLog(DeploymentConfigurationWrapper.class);

   private static final String DEPLOYMENT_PROPS_PATH =
      "iw/config/deployment/deployment.properties";
   /** The minimal deploy mode key. */
   public static final String KEY_MINIMAL_DEPLOLYMENT_MODE =
      "minimal_deployment_mode";

   private DeploymentConfigurationWrapper()
   {
   }

   /**
    * Returns deployment.properties configuration.
    * @param area The area to retrieve the config from.
    * @return The configuration.
    */
   public static Configuration getDeploymentProperties(CSArea area)
   {
      PropertiesConfiguration config = new PropertiesConfiguration();
      try
      {
         CSAreaRelativePath propsPath = new CSAreaRelativePath(
            DEPLOYMENT_PROPS_PATH
         );
         // A file of another kind makes this cast throw, which the catch turns into an empty
         // configuration.
         CSSimpleFile csFile = (CSSimpleFile)area.getFile(propsPath);
         // Try-with-resources closes the reader even when reading fails.
         try (InputStreamReader reader = new InputStreamReader(
            csFile.getInputStream(false)
         ))
         {
            config.read(reader);
         }
      }
      catch (Exception e)
      {
         LOGGER.error("Error loading properties file", e);
      }
      // Returned whether or not loading succeeded.
      return config;
   }
}
