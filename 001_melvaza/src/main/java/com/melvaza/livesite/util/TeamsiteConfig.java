package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.serverutils100.IWConfig;
import com.melvaza.serverutils100.InstalledLocations;
import com.melvaza.ui.teamsite.admin.api.Location;
import com.melvaza.wcm.install.util.InstallException;
import com.melvaza.wcm.jboss.api.JbossUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Teamsite machine specific configuration
 */
public final class TeamsiteConfig
{
	/**
	 * Directory name of the CM webapp, appended to the JBoss deployment directory by getWebRoot.
	 */
	private static String sWebappName = "iw-cc.war";
	private static String wcmServiceWebappname = "wcm-service.war";

	/**
	 * All settings stay null until one of the init overloads runs, so the getters return null
	 * before then.
	 */
	private static String sIWHome = null;
	private static String sIWMount = null;
	private static String sAdminServer = null;
	private static String sConfigRoot = null;
	private static String sSMTPServer = null;
	private static final String TS_DB_ENABLED="db.enabled";
	private static final String HIBERNATE_PROPS = File.separator + "WEB-INF" + File.separator + "conf" + File.separator + "hibernate.properties";

	/**
	 * Private constructor.
	 */
	private TeamsiteConfig()
	{
	}

	/**
	 * Return the IW_HOME
	 *
	 * @return String
	 */
	public static String getIWHome()
	{
		return sIWHome;
	}

	/**
	 * Return the IW_MOUNT
	 *
	 * @return String
	 */
	public static String getIWMount()
	{
		return sIWMount;
	}

	/**
	 * Return the server running WebUI.
	 *
	 * @return String
	 */
	public static String getAdminServer()
	{
		return sAdminServer;
	}

	/**
	 * Return the root directory for Webgroups configuration files.
	 *
	 * @return String
	 */
	public static String getConfigRoot()
	{
		return sConfigRoot;
	}


	/**
	 * Returns the root directory of the CM web application
	 *
	 * @return String
	 */
	public static String getWebRoot()
	{
		return getWebRootByWarName(sWebappName);
	}


	/**
	 * Returns the root directory of the WCM service web application
	 *
	 * @return String
	 */
	public static String getWCMServiceWarWebRoot()
	{
		return getWebRootByWarName(wcmServiceWebappname);
	}

	/**
	 * Return utility method to get path of CM war and WCM service war.
	 * @param warName
	 */
	private static String getWebRootByWarName(String warName){
		// A failed lookup of the deployment directory gives the caller null instead of an
		// exception.
		try
		{
			return JbossUtil.getDeploymentDirectory() + File.separator + warName;
		} catch (InstallException inE)
		{
			return null;
		}
	}

	/**
	 * Return the location of the program path beneath the web application
	 * based on the servlet context and a path relative to the servlet context.
	 *
	 * @param webRelativePath relative path to the web application root
	 *
	 * @return String
	 */
	public static String getRealPath(String webRelativePath)
	{
		// replace any backslashes or forward slashes with the server's file path separator
		String tmp = webRelativePath.replaceAll("\\\\|/", "\\" + File.separator);

		// Makes sure a separator sits between web root and relative path; on Unix "css\main.css"
		// becomes "/css/main.css". The replacement escapes the separator because a bare backslash
		// is an escape character in replaceAll replacements.
		if(!tmp.startsWith("/"))
		{
			tmp = "/" + tmp;
		}

		return getWebRoot() + tmp;
	}

	/**
	 * Return the external SMTP server configured for WebUI/Workflow.
	 *
	 * @return String
	 */
	public static String getSMTPServer()
	{
		return sSMTPServer;
	}


	/**
	 * Initialise this TeamsiteConfig from a client context.
	 *
	 * @param client
	 */
	public static void init(CSClient client)
	{
		try
		{
			sIWHome = Location.getIWHome();
			sIWMount = Location.getIWMount();
			sConfigRoot = new File(InstalledLocations.getInstance().getIwconfigs()).getAbsolutePath();
			
			IWConfig cfg = IWConfig.getConfig();
			
			// Builds "host:port". The host falls back to the client's server name and the port to
			// 80, so host "web1" with no port set gives "web1:80".
			sAdminServer = cfg.getString("iwwebd", "host", client.getContext().getServerName()) +
					":" + cfg.getInt("iwwebd", "http_port", 80);
			
			sSMTPServer = cfg.getString("iwsend_mail", "mailserver");
		} catch (Exception e)
		{
			// Any failure, including the client context lookup, is wrapped with code -1. Fields
			// assigned before the failure keep their new values.
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to init values", e);
		}
	}

	/**
	 * Initialise this TeamsiteConfig from passed in iw-settings.
	 *
	 * @param iwHome
	 * @param iwMount
	 * @param adminServer
	 * @param smtpServer
	 */
	public static void init(String iwHome, String iwMount, String adminServer, String smtpServer, String configRoot)
	{
		// Overwrites all five settings as given, nulls included, with no lookup or checking.
		sIWHome = iwHome;
		sIWMount = iwMount;
		sAdminServer = adminServer;
		sSMTPServer = smtpServer;
		sConfigRoot = configRoot;
	}

	/**
	 * Reads db.enabled from the WCM service webapp's hibernate.properties. A missing or unreadable
	 * file, or a missing key, gives false; parseBoolean accepts "true" in any case.
	 */
	public static boolean isDatabaseEnabled() {
		File hibernateFile = new File(getWCMServiceWarWebRoot() + HIBERNATE_PROPS);
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(hibernateFile)) {
			properties.load(in);
			return Boolean.parseBoolean(properties.getProperty(TS_DB_ENABLED));
		} catch (IOException e) {
			return false;
		}
	}

}
