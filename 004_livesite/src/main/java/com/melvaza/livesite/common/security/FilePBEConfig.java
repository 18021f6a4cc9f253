package com.melvaza.livesite.common.security;

import com.melvaza.livesite.common.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasypt.encryption.pbe.config.SimplePBEConfig;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * File based PBE configuration for the path and name of the filesystem file that contains the key
 * data.
 */
public class FilePBEConfig extends SimplePBEConfig implements ResourceLoaderAware
{
   public static final String DEFAULT_ALGORITHM = "PBEWithMD5AndDES";

   private ResourceLoader mLoader = null;

   /**
    * Path to the key properties file containing the remaining information required for decryption.
    */
   private static final String KEY_PROPERTIES_PATH = File.separator + "WEB-INF" + File.separator
      + "conf" + File.separator + "livesite_customer";
   
   /**
    * Fallback path used when {@link #KEY_PROPERTIES_PATH} does not exist.
    */
   private static final String KEY_PROPERTIES_ADMIN_PATH = File.separator + "WEB-INF" + File.separator
      + "conf" + File.separator + "livesite-admin";

   /**
    * File containing the additional information required for decryption
    */
   private static final String KEY_PROPERTIES_FILE = "key.properties";

   /**
    * Debug logger
    */
   protected static final Log LOGGER = LogFactory.getLog(FilePBEConfig.class);

   /**
    * {@inheritDoc}
    */
   @Override
   public String getPassword()
   {
      // read in the remaining information for generating a password for decryption

      try
      {
         File path = null;
         Resource resource = mLoader.getResource(KEY_PROPERTIES_PATH);
         
         if (resource.exists())
         {
            path = resource.getFile();
         }
         else
         {
            resource = mLoader.getResource(KEY_PROPERTIES_ADMIN_PATH);
            path = resource.getFile();
         }
         
         File keyPropertiesFile = new File(path, KEY_PROPERTIES_FILE);

         Properties props = new Properties();
         FileInputStream fis = new FileInputStream(keyPropertiesFile);
         try
         {
            props.load(fis);
         }
         finally
         {
            fis.close();
         }

         File keyFile = new File(props.getProperty("loc"));

         return FileUtil.readText(keyFile);
      }
      catch (Exception e)
      {
         LOGGER.error("Unable to get password for decryption", e);
      }
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public char[] getPasswordCharArray()
   {
      String passwordCharArray = getPassword();
      if (passwordCharArray != null)
      {
         return passwordCharArray.toCharArray();
      }
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getAlgorithm()
   {
      return DEFAULT_ALGORITHM;
   }

   /**
    * {@inheritDoc}
    */
   public void setResourceLoader(final ResourceLoader loader)
   {
      mLoader = loader;
   }
}
