/*
 * Loads and caches content scriptlet configurations. Each one is built from a conf XML file plus
 * per-scriptlet XML files under a data directory, and is keyed by the joined root, local and site
 * paths. getConfiguration is the entry point: it returns the cached instance unless isStale
 * reports a changed file, and in that case readConfigurationFromFiles builds a fresh one. A
 * non-global configuration first obtains the global one through the same cache, fills its own
 * params, handlers and scriptlets from local files, then falls back to global entries for names it
 * lacks. Staleness compares file modification times with the instance's read time.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.declaration;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class ContentScriptletConfiguration {
	
	private static final String NODE_CONTENTSCRIPTLET = "contentscriptlet";
	private static final String DIR_DATA = "data";
	private static final String DIR_CONF = "conf";
	private static transient Log logger = LogFactory.getLog(ContentScriptletConfiguration.class);
	
	/**
	 * Returns the shared cache map itself, so entries put or removed by callers are seen by
	 * getConfiguration.
	 */
	public static ConcurrentMap<String,ContentScriptletConfiguration> getContentScriptletsConfigurations() {
		return contentScriptletsConfigurations;
	}
	
	/**
	 * Swaps in a new empty map instead of clearing the old one, so instances already handed out
	 * stay usable while the next getConfiguration call for each key rebuilds from files.
	 */
	static public void reinitializeConfigurationCache() {
		contentScriptletsConfigurations = new ConcurrentHashMap<String,ContentScriptletConfiguration>();
	}
	
	private static ConcurrentMap<String,ContentScriptletConfiguration> contentScriptletsConfigurations = new ConcurrentHashMap<String,ContentScriptletConfiguration>();
	
	public static String getConfigurationFileName() {
		return configurationFileName;
	}
	private static String configurationFileName = "contentscriptlets.xml";
	
	public static String getGlobalConfigurationVPath() {
		return globalConfigurationVPath;
	}
	/**
	 * readConfigurationFromFiles and isStale compare rootPath against this value with equals to
	 * decide whether an instance is the global configuration.
	 */
	private static String globalConfigurationVPath = "/default/main/EStudioGlobal/STAGING/templatedata/contentdynamics/contentscriptlets/data";
	
	
	public static String getStandardConfigurationLocalRelVPath() {
		return standardConfigurationLocalRelVPath;
	}
	/**
	 * Default local path relative to a site root; getLocalContentScriptletsFilePath replaces
	 * [#branchpath#] with a slash plus the last segment of the site's branch.
	 */
	private static String standardConfigurationLocalRelVPath = "templatedata/contentdynamics/contentscriptlets/data[#branchpath#]";
	
	/**
	 * Long interval between directory tree scans: 600000 ms, ten minutes.
	 */
	private static long staleCheckIntervalMs = 10*60*1000;
	/**
	 * Short interval used after a change was seen: 5000 ms.
	 */
	private static long staleCheckIntervalFastMs = 5*1000;
	private ContentScriptletConfiguration globalConfiguration;
	private long readTime;
	private long checkedTime;
	/**
	 * Shared by all instances; 0 means no stale file is recorded. isStale uses it to go back to
	 * the long interval once 50 minutes pass without a new stale file.
	 */
	private static long staleConfigurationFileFoundTime;
	/**
	 * Per-instance gap between directory tree scans in isStale; starts long and is switched to the
	 * short interval when a change is detected.
	 */
	private long checkInterval;
	
	public long getReadTime() {
		return readTime;
	}

	public ConcurrentMap<String,DeclaredContentScriptlet> getDeclaredContentScriptlets() {
		return activeDeclaredContentScriptlets;
	}
	public ConcurrentMap<String,DeclaredContentScriptletHandler> getContentScriptletHandlers() {
		return contentScriptletHandlers;
	}
	
	public ConcurrentMap<String, String> getConfigurationParams() {
		return configurationParams;
	}

	private ConcurrentMap<String, String> configurationParams = null;
	private ConcurrentMap<String,DeclaredContentScriptlet> activeDeclaredContentScriptlets;
	private ConcurrentMap<String,DeclaredContentScriptletHandler> contentScriptletHandlers;
	/**
	 * Filled lazily by getTestCases; null means not yet built.
	 */
	private List<DeclaredContentScriptletTestCase> declaredTestCases;
	
	//previously computed isStale result to be returned while configuration file reloading in progress
	private boolean hasBeenCheckedAsStale;
	
	/**
	 * Looks in the local params first, then in the global configuration; the global instance has
	 * no globalConfiguration, so the lookup goes at most one level deep and returns null when
	 * neither has the name.
	 */
	public String getParam(String name) {
		String value = configurationParams.get(name);
		if (value == null && globalConfiguration != null) {
			value = globalConfiguration.getParam(name);
		}
		return value;
	}
	
	/**
	 * readTime is taken before any file is read, so a file changed while loading has a later
	 * modification time and triggers a reload on a later check. Creating an instance also clears
	 * the shared stale-found time.
	 */
	public ContentScriptletConfiguration() {
		this.readTime = System.currentTimeMillis();
		this.checkInterval = staleCheckIntervalMs;
		this.checkedTime = System.currentTimeMillis();
		ContentScriptletConfiguration.staleConfigurationFileFoundTime = 0;
		this.globalConfiguration = null;
		this.configurationParams = new ConcurrentHashMap<String,String>();
		this.contentScriptletHandlers = new ConcurrentHashMap<String,DeclaredContentScriptletHandler>();
		this.activeDeclaredContentScriptlets = new ConcurrentHashMap<String,DeclaredContentScriptlet>();
		this.declaredTestCases = null;
		this.hasBeenCheckedAsStale = false;
	}
	
	/**
	 * The cache key joins root, local path and site path. For root "/a", a null local path and a
	 * null site, the key is vPath("/a", '/', null) = "/a", then joined with "/a" into "/a/a".
	 * Because the site path is part of the key, each site gets its own cached global instance.
	 */
	public static ContentScriptletConfiguration getConfiguration(
			String rootPath, String prescribedLocalConfigurationRelVpath, FileDal fileAccessLayer, EndUserSite site) {
		
		String cacheKey = vPath(rootPath, fileAccessLayer.getSeparator(), prescribedLocalConfigurationRelVpath, site == null ? rootPath : site.getPath());
		ContentScriptletConfiguration staleConfiguration = null;
		ContentScriptletConfiguration configuration =
			getContentScriptletsConfigurations().get(cacheKey);
		// isStale runs only for a cached instance, thanks to the short-circuit on null.
		if (configuration == null ||
			configuration.isStale(rootPath, prescribedLocalConfigurationRelVpath, fileAccessLayer, site)) {

			// A replacement for a stale instance starts on the short interval, so edits that
			// follow the first one are picked up within about five seconds.
			staleConfiguration = configuration;
			configuration = readConfigurationFromFiles(rootPath, prescribedLocalConfigurationRelVpath, fileAccessLayer, site);
			if (staleConfiguration != null) {
				configuration.checkInterval = staleCheckIntervalFastMs;
			}
			// There is no lock, so two threads may both rebuild from files; the last put stays in
			// the cache.
			getContentScriptletsConfigurations().put(cacheKey, configuration);
		}
		return configuration;
	}
	
	private static ContentScriptletConfiguration readConfigurationFromFiles(
		String rootPath, String prescribedLocalConfigurationRelVpath, FileDal fileAccessLayer, EndUserSite site) {
		
		logger.info("readConfigurationFromFiles for rootPath=" + rootPath + " localPath=" + prescribedLocalConfigurationRelVpath);
		ContentScriptletConfiguration configuration = new ContentScriptletConfiguration();
		
		// For the global root, only conf/contentscriptlets.xml and the scriptlet files under the
		// root itself are read; there is no fallback and no handler notification.
		if (rootPath.equals(globalConfigurationVPath)) {
			String confFileVPath = getConfFileVPath(rootPath, fileAccessLayer.getSeparator());
			Document confDoc = readXmlFile(fileAccessLayer, confFileVPath);
			configuration.fillDataListsFromXmlDocument(confDoc);
			configuration.addScriptletsFromContentItemsFiles(globalConfigurationVPath, fileAccessLayer);
			logger.info("global activeDeclaredContentScriptlets=" + String.join(",", configuration.activeDeclaredContentScriptlets.keySet()));

		} else {
			
			//Maps evaluation and local path resolution
			if (configuration.globalConfiguration == null) { 
				// A new instance always has a null globalConfiguration here. The global one must
				// be resolved first, because getLocalContentScriptletsFilePath reads its
				// localConfigurationPath param.
				configuration.globalConfiguration = getConfiguration(globalConfigurationVPath, null, fileAccessLayer, site);
			}
			String localConfigurationRelVpath = configuration.getLocalContentScriptletsFilePath(prescribedLocalConfigurationRelVpath, site);

			//Local configuration
			String contentScriptletsDefPath = vPath(rootPath, fileAccessLayer.getSeparator(), localConfigurationRelVpath);
			// For a definition path "/x/data" this is "/x/data/conf/contentscriptlets.xml".
			String confFileVPath = getConfFileVPath(contentScriptletsDefPath, fileAccessLayer.getSeparator());
			Document confDoc = readXmlFile(fileAccessLayer, confFileVPath);
			// Order matters. Params and handlers come first because inline scriptlets resolve
			// their handler from that map. Scriptlet files then replace same-named inline
			// scriptlets. Global scriptlets are added only for names still missing.
			configuration.fillDataListsFromXmlDocument(confDoc);
			configuration.addScriptletsFromContentItemsFiles(contentScriptletsDefPath, fileAccessLayer);
			configuration.addAdditionalDataFrom(configuration.globalConfiguration);
			
			logger.info("activeDeclaredContentScriptlets=" + String.join(",", configuration.activeDeclaredContentScriptlets.keySet()));
			
			// Notifies every registered handler, including ones inherited from the global
			// configuration; the default handler is also stored under the "" key, so it can be
			// notified twice.
			for (DeclaredContentScriptletHandler handler : configuration.contentScriptletHandlers.values()) {
				handler.configurationChanged();
			}
			XmlHelper.clearMethodCache();
		}
		
		return configuration;
	}
	
	/**
	 * Builds the path by joining the definition path, "conf" and the configuration file name in
	 * two vPath steps.
	 */
	static private String getConfFileVPath(String contentScriptletsDefPath, char separator) {
		return vPath( vPath(contentScriptletsDefPath, separator, DIR_CONF), separator, configurationFileName );
	}
	
	/**
	 * Joins two parts with exactly one separator at the seam: "a/" and "/b" give "a/b", "a" and
	 * "b" give "a/b", "a/" and "b" give "a/b". A null part yields the other one, and both null
	 * yield null. An empty path1 with "b" gives "/b".
	 */
	public static String vPath(String path1, char separator, String path2) {
		//No need for path normalisation at the moment
		if (path1 == null) {
			return path2;
		}
		if (path2 == null) {
			return path1;
		}
		String sep = Character.toString(separator);
		return
			path1.endsWith(sep) ? 
				path2.startsWith(sep) ? 
					path1 + path2.substring(1) : 
					path1 + path2
				:
					path2.startsWith(sep) ?
						path1 + path2 :
						path1 + sep + path2;
	}
	
	/**
	 * Joins three parts left to right; null parts are skipped by the two-part vPath.
	 */
	public static String vPath(String path1, char separator, String path2, String path3) {
		//No need for path normalisation at the moment
		return vPath(vPath(path1, separator, path2), separator, path3);
	}
	
	/**
	 * The relative path is chosen in this order: the prescribed value, then the global param
	 * localConfigurationPath, then the standard default. Empty strings count as missing at each
	 * step.
	 */
	private String getLocalContentScriptletsFilePath(String prescribedLocalConfigurationRelVpath, EndUserSite site) {
		
		//Get or define relative path
		String localConfigurationRelVpath = prescribedLocalConfigurationRelVpath;
		if (localConfigurationRelVpath == null || localConfigurationRelVpath.isEmpty()) {
			if (globalConfiguration != null) {
				localConfigurationRelVpath = globalConfiguration.getParam("localConfigurationPath");
			}
			if (localConfigurationRelVpath == null || localConfigurationRelVpath.isEmpty()) {
				localConfigurationRelVpath = standardConfigurationLocalRelVPath;
			}
		}
		
		//Site and branch placeholders resolution
		if (localConfigurationRelVpath != null && localConfigurationRelVpath.indexOf("[#") > -1) {
			String siteName = "";
			String branchName = "";
			if (site != null) {
				siteName = site.getName();
				branchName = site.getBranch();
				// Extract branch name
				int nameStart = branchName.lastIndexOf('/')+1;
				if ( 0 < nameStart && nameStart < branchName.length() ) {
					branchName = branchName.substring(nameStart);
				}
			}
			logger.info("getLocalContentScriptletsFilePath siteName=" + siteName + " branchName=" + branchName);
			localConfigurationRelVpath = localConfigurationRelVpath
				.replace("[#sitepath#]", "/" + siteName).replace("[#site#]", siteName)
				.replace("[#branchpath#]", "/" + branchName).replace("[#branch#]", branchName);
		}
		return localConfigurationRelVpath;
	}
	
	/**
	 * Copies params and handlers only for names absent here, so local entries win. The ""
	 * default-handler key is inherited the same way.
	 */
	private void addBaseDataFrom(ContentScriptletConfiguration configuration) {
		if ( configuration == null ) {
			return;
		}
		for (String name : configuration.configurationParams.keySet() ) {
			if (!configurationParams.containsKey(name)) {
				configurationParams.put(name, configuration.configurationParams.get(name) );
			}
		}
		for (String name : configuration.contentScriptletHandlers.keySet() ) {
			if (!contentScriptletHandlers.containsKey(name)) {
				contentScriptletHandlers.put(name, configuration.contentScriptletHandlers.get(name) );
			}
		}
	}

	/**
	 * Adds global scriptlets only under names this configuration did not define.
	 */
	private void addAdditionalDataFrom(ContentScriptletConfiguration configuration) {
		if ( configuration == null ) {
			return;
		}
		for (String name : configuration.activeDeclaredContentScriptlets.keySet() ) {
			if (!activeDeclaredContentScriptlets.containsKey(name)) {
				activeDeclaredContentScriptlets.put(name, configuration.activeDeclaredContentScriptlets.get(name) );
			}
		}
	}
	
	/**
	 * Returns null both when the file is missing and when reading or parsing throws; the exception
	 * is logged, and callers treat null as "no file".
	 */
	private static Document readXmlFile(FileDal fileAccessLayer, String path) {
		Document doc = null;
		try {
			logger.debug("readXmlFile path=" + path);
			if (fileAccessLayer.exists(path)) {
				String content = fileAccessLayer.read(path);
				logger.debug("readXmlFile path=" + path + " content=" + LogHelper.abbreviate(content, 80));
				doc = Dom4jUtils.newDocument(content);
			} else {
				logger.info("no file found: readXmlFile path=" + path);
			}
		} catch (Exception e) {
			logger.warn("Exception readXmlFile path=" + path +  ": " + LogHelper.getStackTrace(e) );
		}
		return doc;
	}
	
	private void fillDataListsFromXmlDocument(Document confDoc) {
		
		// Without a conf file, only params and handlers are inherited from the global
		// configuration. No default handler is added and no inline scriptlets are read.
		if (confDoc == null) {
			addBaseDataFrom(this.globalConfiguration);
			return;
		}
		
		// A param whose name or value child is missing gets "" for that part. Params with an empty
		// name are skipped, and a repeated name overwrites the earlier value.
		List<?> nodes = confDoc.getRootElement().selectNodes("params/param");
		
		for (Object paramNode : nodes) {
			if (paramNode instanceof Node) {
				Node node = ((Node)paramNode).selectSingleNode("name");
				String name = node == null ? "" : node.getText();
				node = ((Node)paramNode).selectSingleNode("value");
				String value = node == null ? "" : node.getText();
				if (name != null && !name.isEmpty()) {
					configurationParams.put(name, value);
				}
			}
		}
		
		boolean defaultHandlerFound = false;
		nodes = confDoc.getRootElement().selectNodes("handlers/handler");
		for (Object handlerNode : nodes) {
			if (handlerNode instanceof Node) {
				// A handler is registered only if its class could be instantiated, and init runs
				// before registration. A default handler is also stored under ""; when several are
				// marked default, the last one wins.
				DeclaredContentScriptletHandler declaredHandler = new DeclaredContentScriptletHandler((Node)handlerNode);
				AbstractContentScriptletHandler  handlerInstance = declaredHandler.getHandlerClassInstance();
				if (handlerInstance != null) {
					handlerInstance.init();
					contentScriptletHandlers.put(declaredHandler.getName(), declaredHandler);
					if (declaredHandler.isDefault()) {
						defaultHandlerFound = true;
						contentScriptletHandlers.put("", declaredHandler);
					}
				}
			}
		}
		
		// Global handlers and params are merged after the local ones, so local names take
		// precedence.
		this.addBaseDataFrom(this.globalConfiguration);
		// Without a locally declared default, any handler of the standard class takes the "" key,
		// replacing a default inherited from the global configuration.
		if ( ! defaultHandlerFound ) {
			String defaultScriptletHandlerClassPath = "com.melvaza.livesite.runtime.page.contentscriptlet.handler.ScriptletHandler";
			for (DeclaredContentScriptletHandler declaredHandler : contentScriptletHandlers.values()) {
				if (defaultScriptletHandlerClassPath.equals(declaredHandler.getClassPath()) ) {
					defaultHandlerFound = true;
					contentScriptletHandlers.put("", declaredHandler);
				}
			}
			 // If no registered handler has the standard class, an instance is created directly
			 // and registered only under "".
			 if ( ! defaultHandlerFound ) {
				AbstractContentScriptletHandler handlerClassInstance =
					 DeclaredContentScriptletHandler.getHandlerClassInstance(defaultScriptletHandlerClassPath);
				
				if (handlerClassInstance != null) {
					logger.info("Add default content scriptlet handler instance");
					DeclaredContentScriptletHandler contentScriptletHandler =
						new DeclaredContentScriptletHandler(defaultScriptletHandlerClassPath, handlerClassInstance);
					contentScriptletHandlers.put("", contentScriptletHandler);
				}
			}
		}
		
		// Inline scriptlets must be read after the handler map is complete. A scriptlet is kept
		// only if it is active and a handler was resolved for it.
		nodes = confDoc.getRootElement().selectNodes("contentscriptlet");
		for (Object contentScriptletNode : nodes) {
			if (contentScriptletNode instanceof Node) {
				DeclaredContentScriptlet declaredContentScriptlet =
					new DeclaredContentScriptlet((Node)contentScriptletNode, null, contentScriptletHandlers);
				if (declaredContentScriptlet.isActive() && declaredContentScriptlet.getDeclaredContentScriptletHandler() != null) {
					activeDeclaredContentScriptlets.put(declaredContentScriptlet.getName(), declaredContentScriptlet);
				}
			}
		}
	}
	
	/**
	 * Walks the directory tree depth-first. Each ".xml" file (suffix checked case-insensitively)
	 * yields a default name without the suffix, so "Foo.XML" gives "Foo". A later file with the
	 * same scriptlet name replaces the earlier one. A missing directory adds nothing.
	 */
	private void addScriptletsFromContentItemsFiles(String contentScriptletsDefPath, FileDal fileAccessLayer) {
		logger.info("Content scriptlets configuration read directory: " + contentScriptletsDefPath);
		if ( ! fileAccessLayer.exists(contentScriptletsDefPath) ) {
			logger.info("Does not exist: Content scriptlets configuration read directory: " + contentScriptletsDefPath);
			return;
		}
		
		for (String fileName : fileAccessLayer.getChildFiles(contentScriptletsDefPath)) {
			if (fileName.toLowerCase().endsWith(".xml")) {
				String myFilePath = vPath(contentScriptletsDefPath, fileAccessLayer.getSeparator(), fileName);
				String defaultName = fileName.substring(0, fileName.length() - ".xml".length() );
				DeclaredContentScriptlet declaredContentScriptlet = readDeclaredContentScriptletFromFile(myFilePath, defaultName, fileAccessLayer);
				logger.debug("read declaredContentScriptlet=" + declaredContentScriptlet +
					(declaredContentScriptlet == null ? "" : " " + declaredContentScriptlet.getName() + " active=" + declaredContentScriptlet.isActive()));
				// Only active scriptlets are kept here; unlike inline ones, they are not filtered
				// on a resolved handler.
				if (declaredContentScriptlet != null && declaredContentScriptlet.isActive()) {
					activeDeclaredContentScriptlets.put(declaredContentScriptlet.getName(), declaredContentScriptlet);
				}
			}
		}
		
		for (String dirPath : fileAccessLayer.getChildDirectories(contentScriptletsDefPath) ) {
			logger.info("Content scriptlets configuration dirPath: " + dirPath);
			String myDirPath = vPath(contentScriptletsDefPath, fileAccessLayer.getSeparator(), dirPath);
    		addScriptletsFromContentItemsFiles(myDirPath, fileAccessLayer);
    	}
	}
		
	/**
	 * Yields null unless the file parses and its root element is named contentscriptlet; the
	 * file-derived name is passed to the constructor along with the handler map.
	 */
	private DeclaredContentScriptlet readDeclaredContentScriptletFromFile(String filePath, String defaultName, FileDal fileAccessLayer) {
		logger.info("read scriptlet definition filePath=" + filePath);
		Document scriptletDefDoc = readXmlFile(fileAccessLayer, filePath);
		if (scriptletDefDoc != null) {
			Element defRootElement = scriptletDefDoc.getRootElement();
			if (defRootElement != null && NODE_CONTENTSCRIPTLET.equals(defRootElement.getName()) ) {
				logger.info("found content scriptlet node in file=" + filePath);
				return new DeclaredContentScriptlet(
					defRootElement, defaultName, contentScriptletHandlers);
			}
		}
		return null;
	}
	
	/**
	 * Walks the same tree as the loader and stops at the first ".xml" file newer than
	 * checkReadTime. Before returning, it records the shared found time and switches to the short
	 * interval.
	 */
	private boolean hasStaleContentItemsFile(String contentScriptletsDefPath, long checkReadTime, FileDal fileAccessLayer) {
		logger.info("Content scriptlets configuration read directory: " + contentScriptletsDefPath);
		
		if (fileAccessLayer.exists(contentScriptletsDefPath)) {
			for (String fileName : fileAccessLayer.getChildFiles(contentScriptletsDefPath)) {
				if (fileName.toLowerCase().endsWith(".xml")) {
					String filePath = vPath(contentScriptletsDefPath, fileAccessLayer.getSeparator(), fileName);
					if (isFileStale(filePath, checkReadTime, fileAccessLayer)) {
						ContentScriptletConfiguration.staleConfigurationFileFoundTime = System.currentTimeMillis();
						this.checkInterval = staleCheckIntervalFastMs;
						logger.info("set configuration checkInterval=" + checkInterval );
						return true;
					}
				}
			}
			for (String dirPath : fileAccessLayer.getChildDirectories(contentScriptletsDefPath) ) {
				String myDirPath = vPath(contentScriptletsDefPath, fileAccessLayer.getSeparator(), dirPath);
				if (hasStaleContentItemsFile(myDirPath, checkReadTime, fileAccessLayer)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The global instance is checked first, then the sticky flag. The conf file is checked on
	 * every call, and the scriptlet tree is scanned only once the check interval has elapsed.
	 */
	private boolean isStale(String rootPath, String contentScriptletsFileRelPath, FileDal fileAccessLayer, EndUserSite site) {
		if (this.globalConfiguration != null &&
			this.globalConfiguration.isStale(globalConfigurationVPath, null, fileAccessLayer, site)) {
			
			return true;
		}

		// Once set, this instance reports stale on every later call, so callers keep reloading
		// until the cache holds a replacement.
		if (this.hasBeenCheckedAsStale) {
			return true;
		}
		
		if (!globalConfigurationVPath.equals(rootPath)) {
			// Resolves the same relative path the loader used, so the checked files match the
			// files that were read. For the global root the path stays null.
			contentScriptletsFileRelPath = getLocalContentScriptletsFilePath(contentScriptletsFileRelPath, site);
		}

		// without modification during 5 last check intervals set check interval to long interval
		if ((ContentScriptletConfiguration.staleConfigurationFileFoundTime != 0) &&
			(staleConfigurationFileFoundTime + 5*staleCheckIntervalMs < System.currentTimeMillis())) {
			
			// The long interval returns 3000000 ms (five long intervals) after the last recorded
			// stale file.
			this.checkInterval = staleCheckIntervalMs;
			logger.info("set configuration checkInterval=" + checkInterval );
		}
		// With a null relative path, the root itself is the configuration directory.
		String configPath = contentScriptletsFileRelPath == null ?
			rootPath :
			vPath(rootPath, fileAccessLayer.getSeparator(), contentScriptletsFileRelPath);
		String configFile = getConfFileVPath(configPath, fileAccessLayer.getSeparator());
		logger.info("(checkInterval=" + checkInterval/1000 + " s" + ", next check in " +
			(this.checkedTime + checkInterval - System.currentTimeMillis())/1000 + " s) check for stale configuration file=" + configFile);
		// The conf file is compared with readTime on every call, regardless of the interval.
		if (isFileStale(configFile, this.readTime, fileAccessLayer)) {
			
			logger.info("stale configuration file=" + configFile);
			ContentScriptletConfiguration.staleConfigurationFileFoundTime = System.currentTimeMillis();
			this.checkInterval = staleCheckIntervalFastMs;
			logger.info("set configuration checkInterval=" + checkInterval );
			this.hasBeenCheckedAsStale = true;
			return true;
		}
		
		// With checkedTime T and a 600000 ms interval, the tree is scanned only after T + 600000.
		// checkedTime is updated before the scan, so a scan that finds nothing also waits a full
		// interval.
		if (System.currentTimeMillis() > this.checkedTime + this.checkInterval) {
			logger.info("check scriptlet files for stale configuration path=" + configPath);
			this.checkedTime = System.currentTimeMillis();
			if (hasStaleContentItemsFile(configPath, this.readTime, fileAccessLayer)) {
				logger.info("stale configuration path=" + configPath);
				this.hasBeenCheckedAsStale = true;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A file counts as stale only if it exists and its modification time is strictly later than
	 * readTime. Equal times, a missing file or any exception give false.
	 */
	private static boolean isFileStale(String vpath, long readTime, FileDal fileAccessLayer) {
		
		try {
			if (!fileAccessLayer.exists(vpath)) {
				return false;
			}
			
			long fileTime = fileAccessLayer.getLastModifiedDate(vpath).getTime();
			if (logger.isDebugEnabled()) {
				logger.debug("cacheTime=" + readTime + " fileTime=" + fileTime + " delta=" +
					(readTime - fileTime)/1000 + " file=" + vpath);
			}
			if ( fileTime <=  readTime ) {
				return false;
			}
			logger.info("stale file=" + vpath);
			return true;
		} catch (Exception e) {
			logger.warn("Exception isFileStale vpath=" + vpath +  ": " + LogHelper.getStackTrace(e) );
		}
		return false;
	}
	
	/**
	 * Built once and cached on the instance. It keeps only active test cases of active scriptlets,
	 * in the map's iteration order.
	 */
	public List<DeclaredContentScriptletTestCase> getTestCases() {
		
		List<DeclaredContentScriptletTestCase> cachedTestCases = this.declaredTestCases;
		if (cachedTestCases != null) {
			return cachedTestCases;
		}
		
		List<DeclaredContentScriptletTestCase> myDeclaredTestCases = new ArrayList<DeclaredContentScriptletTestCase>();
		for (DeclaredContentScriptlet contentScriptlet : getDeclaredContentScriptlets().values()) {
			if (contentScriptlet.isActive()) {
				List<DeclaredContentScriptletTestCase> testCases = contentScriptlet.getTestCases();
				for (DeclaredContentScriptletTestCase myTestCase : testCases) {
					if (myTestCase.isActive()) {
						myDeclaredTestCases.add(myTestCase);
					}
				}
			}
		}
		this.declaredTestCases = myDeclaredTestCases;
		return myDeclaredTestCases;
	}
	
	/**
	 * Both the requested name and the test case names are trimmed before comparing, and the first
	 * match across all declared scriptlets is returned, whether active or not. Clearing
	 * declaredTestCases makes the next getTestCases call rebuild its list.
	 */
	public DeclaredContentScriptletTestCase getTestCase(String name) {
		
		if (name == null || name.isEmpty()) {
			return null;
		}
		name = name.trim();
		
		this.declaredTestCases = null;
		for (DeclaredContentScriptlet contentScriptlet : getDeclaredContentScriptlets().values()) {
			List<DeclaredContentScriptletTestCase> testCases = contentScriptlet.getTestCases();
			for (DeclaredContentScriptletTestCase myTestCase : testCases) {
				if (myTestCase.getName() != null && name.equals( myTestCase.getName().trim() )) {
					return myTestCase;
				}
			}
		}
		return null;
	}
}
