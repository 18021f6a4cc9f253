package com.melvaza.livesite.spring.iw;

import com.melvaza.serverutils100.IWConfig;
import com.melvaza.ui.teamsite.admin.api.Location;
import com.melvaza.wcm.install.util.InstallException;
import com.melvaza.wcm.install.util.InstallerInventory;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Resolves files and resources relative to the TeamSite home directory.
 */
public class TeamSiteResourceFactoryBean {

	private static final Log LOGGER = LogFactory.getLog(TeamSiteResourceFactoryBean.class);

	private String mIWHome = null;

	/**
	 * Create a new instance.  Will use the IWHOME used
	 * to start the currently running instance of TeamSite.
	 */
	public TeamSiteResourceFactoryBean(){
		this(Location.getIWHome());
	}

	/**
	 * Create a new instance using supplied IWHOME
	 * @param pIWHome
	 */
	public TeamSiteResourceFactoryBean(final String pIWHome){
		super();
		mIWHome = pIWHome;
	}

	/**
	 * Method to initialize Resource factory using the passed iwHome
	 */
	public void init() {
		// A blank or whitespace-only home fails here as well as a null one.
		// ExceptionInInitializerError is an Error, so a catch of Exception will not stop it.
		if(mIWHome == null || "".equals(mIWHome.trim())){
			throw new ExceptionInInitializerError("Could not retrieve IWHOME, unable to initialize TeamSiteResourceFactoryBean.");
		} else if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("init: using IWHOME: " + mIWHome);
		}
	}

	/**
	 * Get the IWHOME used by this factory
	 */
	public String getIWHome() {
		return mIWHome;
	}

	/**
	 * Method to return the full path to the resource located at pRelativePath, relative to the TeamSite home directory.
	 * @param pRelativePath
	 * @return A fully resolved String representing the full path to the element stored at pRelativePath, relative to TeamSite home.
	 */
	public String getRealPath(String pRelativePath) {
		// Only a null home is rejected here; a blank home from the constructor passes unless
		// init() was called.
		if(mIWHome == null) {
			throw new RuntimeException("TeamSiteResourceFactoryBean has not been initialized; call init() before using this method.");
		}
		// replace '/' or '\' with File.separator
		pRelativePath = pRelativePath.replaceAll("[/\\\\]", Matcher.quoteReplacement(File.separator));
		// For example, home "/opt/iw" and "conf/a.xml" give "/opt/iw/conf/a.xml".
		return mIWHome.concat(File.separator).concat(pRelativePath);
	}

	/**
	 * Get the File element located at the passed relative path inside TeamSite
	 */
	public File getFile(String pRelativePath){
		return new File(getRealPath(pRelativePath));
	}

	/**
	 * Get a Directory File element at the pRelativePath inside TeamSite.  If
	 * the directory does not exist, it will be written to the file system.
	 * @param pRelativePath The relative path inside TeamSite for this Directory.
	 * @return An existing File Object that represents a Directory.
	 */
	public File getDirectory(String pRelativePath){
		// Unlike getRealPath, separators are not normalized here, and a null home throws
		// NullPointerException from the File constructor.
		final File lDir = new File(new File(mIWHome),pRelativePath);
		// mkdirs also creates missing parent directories; if it fails, the method throws instead
		// of returning a path that does not exist.
		if(!lDir.exists() && !lDir.mkdirs()){
			throw new IllegalArgumentException("Cannot create directory: " +lDir.getAbsolutePath());
		}
		return lDir;
	}

	/**
	 * Return a FileSystemResource pointing to the resource located at pPath
	 * @param pPath Path of the resource inside TeamSite, relative to IW_HOME
	 * @return A fileSystemResource pointing to the passed path, relative to IW_HOME
	 */
	public Resource getResource(String pPath) {
		return new FileSystemResource(getRealPath(pPath));
	}

	/**
	 * Retrieve the url representation of the file element pointed at by pPath
	 * @param pPath Path to the Resource inside TeamSite, relative to IW_HOME.
	 * @return URL representing the resource pointed at by pPath.
	 */
	public String getResourceUrl(String pPath) throws IOException {
		return new FileSystemResource(getRealPath(pPath)).getURL().toString();
	}

	/**
	 * Return a URL String which points to the Resource for the Passed relative path to a resource in application Container.
	 * @param pPath The path to the resource location, relative to the ApplicationContainer.
	 * @return The URL to the specified resource, or null if the ApplicationContainer home cannot be determined
	 */
	public String getAppResourceUrl(String pPath) throws IOException {
		// Separators are normalized the same way as in getRealPath before joining to the
		// ApplicationContainer home.
		pPath = pPath.replaceAll("[/\\\\]", Matcher.quoteReplacement(File.separator));
		try {
			return new FileSystemResource(new InstallerInventory().getComponentHomeDirectory("ApplicationContainer").concat(File.separator).concat(pPath)).getURL().toString();
		} catch (InstallException ie) {
			// When the ApplicationContainer home cannot be resolved, callers get null rather than
			// an exception.
			return null;
		}
	}
	
	/**
	 * Returns the property value for the specified section/key combination
	 * @param section The configuration section
	 * @param key The property name within the section
	 * @return The value of the section/key property
	 */
	public String getConfigurationProperty(String section, String key) {
	   // The global TeamSite configuration is read on every call; nothing is cached here.
	   IWConfig config = IWConfig.getConfig();
	   return config.getString(section, key);
	}
}
