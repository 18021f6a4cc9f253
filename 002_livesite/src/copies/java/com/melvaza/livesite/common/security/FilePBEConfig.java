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
 * Loads the password for encrypting/decrypting livesite properties from the
 * key file whose location is given by the "loc" property in key.properties.
 */
public class FilePBEConfig extends SimplePBEConfig
		implements ResourceLoaderAware {
	/**
	 * Default encryption algorithm
	 */
	public static final String DEFAULT_ALGORITHM = "PBEWithMD5AndDES";

	/**
	 * resource loader for loading the key properties file
	 */
	private ResourceLoader mLoader = null;

	/**
	 * The context-relative path where to find the customer directory
	 */
	private static final String KEY_PROPERTIES_PATH = File.separator + "WEB-INF" + File.separator + "conf"
			+ File.separator + "livesite_customer";
	/**
	 * The context-relative path where to find the administration directory
	 */
	private static final String KEY_PROPERTIES_ADMIN_PATH = File.separator + "WEB-INF" + File.separator + "conf"
			+ File.separator + "livesite-admin";

	/**
	 * The file name for the key properties file
	 */
	private static final String KEY_PROPERTIES_FILE = "key.properties";

	protected static final Log LOGGER = LogFactory.getLog(FilePBEConfig.class);

	public FilePBEConfig() {
	}

	/**
	 * provides the password for one of the encrypted properties
	 * 
	 * @see org.jasypt.encryption.pbe.config.PBEConfig#getPassword()
	 */
	public String getPassword() {
		try {
			File path = null;
			Resource resource = mLoader.getResource(KEY_PROPERTIES_PATH);
			if (resource.exists()) {
				path = resource.getFile();
			} else {
				resource = mLoader.getResource(KEY_PROPERTIES_ADMIN_PATH);
				path = resource.getFile();
			}
			File keyPropertiesFile = new File(path, KEY_PROPERTIES_FILE);
			Properties props = new Properties();
			FileInputStream fis = new FileInputStream(keyPropertiesFile);
			try {
				props.load(fis);
			} finally {
				fis.close();
			}
			File keyFile = new File(props.getProperty("loc"));
			return FileUtil.readText(keyFile);
		} catch (Exception e) {
			LOGGER.error("Unable to get password for decryption", e);
			return null;
		}
	}

	/**
	 * provides the algorithm used during decryption
	 * 
	 * @see org.jasypt.encryption.pbe.config.PBEConfig#getAlgorithm()
	 */
	public String getAlgorithm() {
		return DEFAULT_ALGORITHM;
	}

	/**
	 * sets the resource loader used for finding resources like the key
	 * properties file
	 */
	public void setResourceLoader(ResourceLoader loader) {
		mLoader = loader;
	}

}
