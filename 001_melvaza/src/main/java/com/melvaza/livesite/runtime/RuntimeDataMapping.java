package com.melvaza.livesite.runtime;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.util.CaseInsensitiveMap;
import com.melvaza.livesite.common.xml.XpathUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.SiteHost;
import com.melvaza.livesite.model.page.RuntimePageConverter;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SegmentUtils;
import com.melvaza.livesite.model.sitemap.ReadOnlySiteMapXml;
import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.ClearKeyGenerator;
import com.melvaza.livesite.runtime.cache.Key;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.experiencecenter.utils.ECEntityInfo;
import com.melvaza.livesite.runtime.experiencecenter.utils.ECRuntimeUtil;
import com.melvaza.livesite.runtime.impl.BaseLiveSiteDal;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeMessageResources;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.model.SiteMap;
import com.melvaza.livesite.runtime.model.impl.BaseSiteMap;
import com.melvaza.livesite.runtime.model.impl.PageAliasInfo;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.system.config.ApplicationConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.xml.sax.SAXParseException;

/**
 * Manages the mapping of site info to site objects. It is initialized by
 * reading the site descriptors.
 */
public class RuntimeDataMapping implements DataMapping {

	public static final String APP_CONTEXT_ID = "runtime.DataMapping";

	private static final boolean CASE_SENSITIVE = ApplicationConfig.getInstance()
			.getGlobalConfig().isCaseSensitiveUrls();

	private static final String XPATH_VALUE = CASE_SENSITIVE ? "." : XpathUtils
			.lowerCaseFunction(".");

	/** Mapping of site names  to site objects. */
	protected Map<String, EndUserSite> mSiteNameMapping = new ConcurrentHashMap<String, EndUserSite>();

	/** Mapping of site id to site objects. */
	protected Map<String, EndUserSite> mSiteIdMapping = new CaseInsensitiveMap<String, EndUserSite>();

	/** Mapping of site Locale to site objects. */
	protected Map<String, EndUserSite> mSiteLocaleMapping = new ConcurrentHashMap<String, EndUserSite>();

	/** Mapping of site hosts to site objects. */
	protected Map<String, EndUserSite> mSiteHostMapping = new CaseInsensitiveMap<String, EndUserSite>();

	/** Mapping of sites: directory names -> site objects. */
	protected Map<String, EndUserSite> mSiteDirectoryMapping = new ConcurrentHashMap<String, EndUserSite>();

	protected Map<String, SiteMap> mSiteMapCache = new ConcurrentHashMap<String, SiteMap>();

	/** Mapping of FURL -> File Path mapping. */
	protected Map<String, String> mFurlMapCache = new ConcurrentHashMap<String, String>();

	/** EC tracker paths per tracker file. */
	protected Map<String, Map<String, String>> eCPathCacheMap = new ConcurrentHashMap<String, Map<String, String>>();

    /** EC entities per tracker file. */
    protected Map<String, Map<String, ECEntityInfo>> eCEntityCacheMap = new ConcurrentHashMap<String, Map<String, ECEntityInfo>>();

	/** Mapping of page alias -> page alias info (site, page vpath, page name). */
	protected Map<String, PageAliasInfo> mPageAliasCache = new ConcurrentHashMap<String, PageAliasInfo>();
	protected Map<String, String> mPageAliasReverseCache = new ConcurrentHashMap<String, String>();

	/**
	 * Mapping of site private flag: flag is stored per site:page.
	 */
	protected Map<String, Boolean> mPrivatePageMapping = new ConcurrentHashMap<String, Boolean>();

	/** specifies the directory where site files are stored. */
	protected File mSitesDir = null;
	/** specifies the directory where DCR data is stored. */
	protected File mDCRDir = null;
	
	/** directory holding the EC tracker files */
	protected File eCDirectory =null;

	/** specifies the page cache. */
	protected Cache mPageCache;
	
	/** specifies the component cache. */
    protected Cache mComponentCache;

	protected static Cache mStylesheetCache = null;

	protected final List<String> mLocalePriority = new ArrayList<String>();
	protected ClearKeyGenerator mComponentClearKeyGenerator;

	protected final Log mLogger = LogFactory.getLog(getClass().getName());

	
	
	

	 
	public Map<String, Map<String, String>> getECPathCacheMap() {
        return eCPathCacheMap;
    }

    
    public Map<String, Map<String, ECEntityInfo>> getECEntityCacheMap() {
        return eCEntityCacheMap;
    }

	public void setLocalePriority(List<String> localePriority) {
		mLocalePriority.clear();
		mLocalePriority.addAll(localePriority);
	}

	public static Cache getStylesheetCache() {
		if (mStylesheetCache == null) {
			mStylesheetCache = (Cache) WebApplicationContextUtils
					.getBean("runtime.cache.StylesheetCache");
		}
		return mStylesheetCache;
	}

	/**
	 * Get the directory storing sites.
	 * 
	 * @return a directory containing site directories.
	 */
	public File getSitesDirectory() {
		return mSitesDir;
	}

	/**
	 * Set the sites directory. Can be set only once.
	 * 
	 * @param sitesDirectory
	 *            the directory containing sites.
	 * @throws IllegalStateException
	 *             when this method is called more than once.
	 */
	public void setSitesDirectory(File sitesDirectory)
			throws IllegalStateException {
		if (mSitesDir != null) {
			throw new IllegalStateException("Sites directory is already set to \""
					+ mSitesDir + "\"; can't set to \"" + sitesDirectory + "\"");
		}

		mSitesDir = sitesDirectory;
	}
	
	/**
     * Get the directory storing the EC Tracking information .
     * 
     * @return a directory for EC tracing XML path containing.
     */
	public File getECDirectory() {
		
		return eCDirectory ;
	}
	
	/**
     * Set the EC Tracker Data directory. Can be set only once.
     * 
     * @param ecInfoDirectory
     *            the directory containing EC Tracker .
     * @throws IllegalStateException
     *             when this method is called more than once.
     */
    public void setECDirectory(File ecInfoDirectory) throws IllegalStateException {
        if (eCDirectory != null) {
            throw new IllegalStateException("EC tracker directory is already set to \""
                    + eCDirectory + "\"; can't set to \"" + ecInfoDirectory + "\"");
        }

        eCDirectory = ecInfoDirectory;
    }

	/**
	 * Get the directory storing DCR data.
	 * 
	 * @return a directory containing dcr data.
	 */
	public File getDcrDirectory() {
		return mDCRDir;
	}

	/**
	 * Set the DCR Data directory. Can be set only once.
	 * 
	 * @param dcrDirectory
	 *            the directory containing dcr data.
	 * @throws IllegalStateException
	 *             when this method is called more than once.
	 */
	public void setDcrDirectory(File dcrDirectory) throws IllegalStateException {
		if (mDCRDir != null) {
			throw new IllegalStateException("DCR data directory is already set to \""
					+ mDCRDir + "\"; can't set to \"" + dcrDirectory + "\"");
		}
		mDCRDir = dcrDirectory;
	}

	/**
	 * Set the page cache.
	 * 
	 * @param pPageCache
	 *            the page cache.
	 */
	public void setPageCache(Cache pPageCache) {
		mPageCache = pPageCache;

	}
	
	/**
     * Set the component cache.
     * 
     * @param componentCache
     *            the component cache.
     */
    public void setComponentCache(Cache componentCache) {
        mComponentCache = componentCache;

    }

   public void setComponentClearKeyGenerator(ClearKeyGenerator componentClearKeyGenerator) {
	   mComponentClearKeyGenerator = componentClearKeyGenerator;
	   
   }
	/**
	 * Initialize the sites. This method should be called only once after all the
	 * bean properties have been set.
	 */
	public synchronized void init() {
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("init: case-sensitive URLs: "
					+ ApplicationConfig.getInstance().getGlobalConfig()
							.isCaseSensitiveUrls());
		}

		if (!ApplicationConfig.getInstance().getGlobalConfig()
				.isCaseSensitiveUrls()) {
			mPrivatePageMapping = new CaseInsensitiveMap<String, Boolean>();
			mSiteDirectoryMapping = new CaseInsensitiveMap<String, EndUserSite>();
			mSiteMapCache = new CaseInsensitiveMap<String, SiteMap>();
			mSiteNameMapping = new CaseInsensitiveMap<String, EndUserSite>();
		}
			mSitesDir.mkdirs();
			mDCRDir.mkdirs();

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("init: sites directory: " + mSitesDir.getAbsolutePath());
			mLogger.debug("init: dcr directory: " + mDCRDir.getAbsolutePath());
		}
	
		final File[] siteDirs = FileUtil.getDirectories(mSitesDir);
		if (siteDirs != null) {
			initSites(siteDirs);
			initPageAlias(siteDirs);
		} else {
			mLogger.warn(mSitesDir.getAbsolutePath() + " is not available");
		}

		// Cache DCR Furl file to get furl mapping information
		final File[] dcrDirs = FileUtil.getDirectories(mDCRDir);
		if (dcrDirs != null) {
			initDCRFURL(dcrDirs);
		} else {
			mLogger.warn(mDCRDir.getAbsolutePath() + " is not available");
		}
        
        // Cache the EC tracker files
        final File[] ecTrackerFiles= FileUtil.getFiles(eCDirectory , "([^\\s]+(\\.(?i)(trackermap))$)");
        if (null != ecTrackerFiles && ecTrackerFiles.length > 0) {
        	if (mLogger.isDebugEnabled()) {
                mLogger.debug("initialize EC Tracking for Cache");
            }
            initECTracking(ecTrackerFiles);
        } else {
            mLogger.warn(eCDirectory.getAbsolutePath() + " is not available");
        }

		if (mLogger.isDebugEnabled()) {
			mLogger.debug(this);
		}
		if (mLogger.isInfoEnabled()) {
			mLogger.info("init: successfully configured DataMapping.");
		}
	}

	/**
	 * Initialize site map holder with all the site/sitemap info.
	 * 
	 * @param siteDirs
	 *            array of site directories.
	 */
	protected void initSites(File[] siteDirs) {
		for (int cnt = 0; cnt < siteDirs.length; cnt++) {
			final File siteFile = new File(siteDirs[cnt], "default.site");

			if (siteFile.exists()) {
				try {
					final EndUserSite s = EndUserSite.create(siteDirs[cnt].getName(), siteFile);
					final File siteMapFile = new File(siteDirs[cnt], "default.sitemap");

					mSiteMapCache.put(s.getName(), new BaseSiteMap(siteMapFile));
					putSite(s);

					if (mLogger.isDebugEnabled()) {
						mLogger
								.debug("initSites: loading site and site map: " + s.getName()
										+ ", descriptor: " + siteFile.getAbsolutePath());
					}
				} catch (RuntimeException e) {
					if (mLogger.isErrorEnabled()) {
						mLogger.error("initSites: error while loading site: "
								+ siteDirs[cnt].getName() + ", message: " + e.getMessage(), e);
					}
				}
			} else {
				mLogger.error("initSites: could not load site: " + siteDirs[cnt].getName()
						+ ",  missing site descriptor: " + siteFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Find the sites with pageAlias and initialize the pageAlias holder pageAlias
	 * info.
	 * 
	 * @param siteDirs
	 *            array of site directories.
	 */
	protected void initPageAlias(File[] siteDirs) {
		for (int cnt = 0; cnt < siteDirs.length; cnt++) {
			final File siteFile = new File(siteDirs[cnt], "default.site");

			if (siteFile.exists()) {
				final File pageAliasFile = new File(siteDirs[cnt], "default.pagealias");

				if (pageAliasFile.exists()) {
					cachePageAliasFile(siteDirs[cnt].getName(), pageAliasFile);
				}
			}
		}
	}
    /**
     * Initialize the EC Tracking Data from the given tracker files.
     */
	protected void initECTracking(File[] ecTrackerFiles){
	    
	    if (mLogger.isDebugEnabled()) {
            this.mLogger.debug( "Entered in the  EC initECTracking()");
        }
	    for (int cnt = 0; cnt < ecTrackerFiles.length; cnt++) {
	        final File ecFile = ecTrackerFiles[cnt];
	        if (ecFile.exists()) {
	            cacheECTrackingMapFile(ecFile);
	        }
	    }
	    if (mLogger.isDebugEnabled()) {
            this.mLogger.debug("Exited from initECTracking()");
        }
        
	}

	/**
	 * This method will implement the cache logic of page alias.
	 * <p>
	 * Example of cache holder: 1. mPageAliasCache will store pagealias vs site and
	 * page vpath. 2. mPageAliasReverseCache will store page vpath vs pagealias.
	 * 
	 * @param siteName
	 *            site name.
	 * @param pageAliasFile
	 *            page alias file name.
	 */
	protected void cachePageAliasFile(final String siteName, final File pageAliasFile) {
	

		Element root = AdaptiveMigrationFactory.migrate(Dom4jUtils.newDocument(pageAliasFile).getRootElement());
		Document doc = DocumentHelper.createDocument((Element) root.detach());

		List pageNodes = doc.selectNodes("//*[name() = 'page']");

		// Iterating pages
		for (Object pageNode : pageNodes) {
			StringBuffer alias = new StringBuffer();
			String nodePath = ((Element) pageNode).getUniquePath();
			Element node = (Element) doc.selectNodes("/" + nodePath).get(0);
			String pageVPath = node.attributeValue("path");
			String pageName = node.attributeValue("name");
			String locale = node.attributeValue("locale");
			// removing the starting forward slash
			if (nodePath.startsWith("/")) {
				nodePath = nodePath.substring(1);
			}
			// Storing the parent nodes path
			final String[] paths = nodePath.split("/");
			int length = paths.length - 1;

			StringBuffer xpath = new StringBuffer("//nodes/");

			// Skipping the Root node for id retrieval
			for (int i = 1; i < length; i++) {

				xpath.append(paths[i]);
				Element pnode = (Element) doc.selectNodes(xpath.toString()).get(0);

				alias.append(pnode.attributeValue("id") + "/");

				xpath.append("/");
			}
			StringBuffer pageAlias = new StringBuffer();
			
			if (locale != null && !locale.equals("")) {
				pageAlias.append(locale + "/");
			}
			
			pageAlias.append(alias.substring(0, alias.length() - 1).toString());
			
			mPageAliasCache.put(pageAlias.toString(), new PageAliasInfo(siteName, pageVPath,
							pageName));
			mPageAliasReverseCache.put(pageVPath, pageAlias.toString());
		}
		
	}

	/**
	 * Initialize the DCR FURL file to cache with all the dcr/furl info.
	 * 
	 * @param dcrFURLDirs
	 *            array of dcr furl files.
	 */
	protected void initDCRFURL(File[] dcrFURLDirs) {
		for (int cnt = 0; cnt < dcrFURLDirs.length; cnt++) {

			String path = dcrFURLDirs[cnt].getPath();
			try {
				Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs)
							throws IOException {
						final File file = filePath.toFile();
						if(!file.isDirectory() && file.getName().endsWith("ci-furl.mapping")){
							cacheDCRFURLMapFile(file);
						}
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException ie) {
				if (mLogger.isErrorEnabled()) {
					mLogger.error("initDCRFURL: error while getting dcr furl file: "
							+ dcrFURLDirs[cnt].getName() + ", message: " + ie.getMessage(), ie);
				}
			}
		}
	}

	/**
	 * This method will implement the cache logic of dcr furl.
	 * <p>
	 * Example of cache holder: 1. mFurlMapCache will store furl vs file path.
	 * 
	 * @param xml
	 *            dcr furl file name.
	 */
	private void cacheDCRFURLMapFile(File xml) {
	

		Element root = AdaptiveMigrationFactory.migrate(Dom4jUtils.newDocument(xml).getRootElement());
		Document mDocument = DocumentHelper.createDocument((Element) root.detach());

		List dcrPathsList = mDocument.selectNodes("//DCR");

		// Iterating DCR using XPATH selector
		for (Iterator itr = dcrPathsList.iterator(); itr.hasNext();) {

			final Element dcrPath = (Element) itr.next();

			final String furl = dcrPath.attributeValue("furl");
			final String path = dcrPath.attributeValue("path");

			mFurlMapCache.put(furl, path);
		}
	}
    /**
     * This method will implement the cache logic for EC Tracker Mapping.
     * <p>
     * Example of cache holder: 1. eCPathCacheMap will store Tracker vs file path. 
     * 2.eCEntityCacheMap will store Tracker/Entity map info 
     * 
     * @param ecInfoFile
     *            EC Tracker file.
     */

	  private void cacheECTrackingMapFile( File ecInfoFile){
	      

        if (mLogger.isDebugEnabled()) {
            this.mLogger.debug("Entered in the  EC cacheECTrackingMapFile()");
        }
        Map<String,Object> ecInfo;
        try {

            ecInfo = ECRuntimeUtil.getAllTrackerInfo(ecInfoFile);

            if (!ecInfo.isEmpty()) {
                String fileCacheKey = ecInfoFile.getName();

                Iterator<String> iterator = ecInfo.keySet().iterator();

                Map<String, String> eCPathCacheFileMap = new ConcurrentHashMap<String, String>();
                Map<String, ECEntityInfo> eCEntityCacheFileMap = new ConcurrentHashMap<String, ECEntityInfo>();

                while (iterator.hasNext()) {
                    String key=iterator.next();
                    Object value = ecInfo.get(key);
                    if(value instanceof String){
                        eCPathCacheFileMap.put(key, (String)value);
                    } else if(value instanceof Map){
                        ECEntityInfo ecEntityInfo = ECRuntimeUtil.getEntity((Map) value);
                        eCEntityCacheFileMap.put(key, ecEntityInfo);
                    }
                   
                }

                if (!eCPathCacheFileMap.isEmpty()) {
                    eCPathCacheMap.put(fileCacheKey, eCPathCacheFileMap);
                }
                if (!eCEntityCacheFileMap.isEmpty()) {
                    eCEntityCacheMap.put(fileCacheKey, eCEntityCacheFileMap);
                }
            }
        } catch (IOException e) {
            this.mLogger.error(
                    "cacheECTrackingMapFile:Unable to load EC tracking Data for file:"
                            + ecInfoFile.getAbsolutePath(), e);
        }
        
        if (mLogger.isDebugEnabled()) {
            this.mLogger.debug("Exited from cacheECTrackingMapFile()");
        }
		}

	/**
	 * Initialized sites for the corresponding keys.
	 * <p>
	 * 
	 * @param sitesInKey
	 *            List of site keys.
	 */
	@Override
	public synchronized void reset(List sitesInKey) {
		EndUserSite s;
		int noOfSitesToReset = 0;
		final String siteRootPath = mSitesDir.getAbsolutePath();
		final HashSet<String> uniqueSites = new HashSet<String>();

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("************   sitesInKey ########## is  " + sitesInKey);
		}
		if (sitesInKey != null && sitesInKey.size() > 0) {
			noOfSitesToReset = sitesInKey.size();
		}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("************   noOfSitesToReset ########## is  " + noOfSitesToReset);
		}
		for (int i = 0; i < noOfSitesToReset; i++) {

			final LivesiteKey key = (LivesiteKey) sitesInKey.get(i);
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("************   siteDirs No: " + i + " is  " + key.getSite());
			}
			if (!uniqueSites.contains(key.getSite())) {
				// Site descriptor of the site to reload.
				final File f = new File(siteRootPath + "/" + key.getSite(), "default.site");

				if (f.exists()) {
					try {
						s = EndUserSite.create(key.getSite(), f);

						if (mLogger.isDebugEnabled()) {
							mLogger.debug("************ EndUserSite is " + s);
							mLogger.debug(">>>>>>>>>>>>>" + f.getAbsolutePath());
						}

						final EndUserSite old = mSiteNameMapping.remove(s.getName());
						if (old != null) {
							mSiteIdMapping.remove(old.getId());
							mSiteDirectoryMapping.remove(old.getDirectory());
							for (SiteHost oldHost : old.getHosts()) {
								if (mSiteHostMapping.get(oldHost.getHostName()) == old) {
									mSiteHostMapping.remove(oldHost.getHostName());
								}
							}
						}
						mSiteIdMapping.remove(s.getId());
						mSiteDirectoryMapping.remove(s.getDirectory());
						final Iterator itrHosts = s.getHosts().iterator();
						while (itrHosts.hasNext()) {
							final SiteHost sh = (SiteHost) itrHosts.next();
							mSiteHostMapping.remove(sh.getHostName());
						}

						final Iterator<Map.Entry<String, EndUserSite>> itLocale = mSiteLocaleMapping
								.entrySet().iterator();
						while (itLocale.hasNext()) {
							final Map.Entry<String, EndUserSite> entry = itLocale.next();
							final EndUserSite localeSite = entry.getValue();
							if ((localeSite != null) && (localeSite == old || s.getId().equals(localeSite.getId()))) {
								itLocale.remove();
							}
						}
						mSiteMapCache.remove(s.getName());

						putSite(s);

						uniqueSites.add(key.getSite());
						final File siteMapFile = new File(f.getParentFile(), "default.sitemap");
						mSiteMapCache.put(s.getName(), new BaseSiteMap(siteMapFile));

					} catch (RuntimeException e) {
						if (mLogger.isErrorEnabled()) {
							mLogger.error("initSites: error while loading site: " + key.getSite()
									+ ", message: " + e.getMessage(), e);
						}
					}

				}
			}

			final String pageKey = key.getSite() + ":" + key.getPage();
			mPrivatePageMapping.remove(pageKey);
		}

	}

	/**
	 * Save the site information to the appropriate holders and perform some
	 * validations before doing that.
	 * 
	 * @param site
	 *            site obj.
	 */
	protected void putSite(EndUserSite site) {
		if (mSiteNameMapping.containsKey(site.getName())) {
			mLogger.error("Site name collision " + site.getName() + " with site "
					+ mSiteNameMapping.get(site.getName()).getName()
					+ ",  Site " + site.getDirectory() + " will not be loaded");
			return;
		}
		if (mSiteDirectoryMapping.containsKey(site.getDirectory())) {
			mLogger.error("Site directory collision "
					+ site.getDirectory()
					+ " with site "
					+ mSiteDirectoryMapping.get(site.getDirectory())
							.getName() + ",  Site " + site.getDirectory()
					+ " will not be loaded");
			return;
		}
		if (mSiteIdMapping.containsKey(site.getId())) {
			mLogger.error("Site id collision "
					+ site.getId()
					+ " with site "
					+ mSiteIdMapping.get(site.getId()).getName()
					+ ",  Site " + site.getName() + " will not be loaded");
			return;
		}
		Iterator<SiteHost> itrHosts = site.getHosts().iterator();
		while (itrHosts.hasNext()) {
			SiteHost sh = itrHosts.next();
			if (mSiteHostMapping.containsKey(sh.getHostName())) {
				mLogger.error("Site host collision "
						+ sh.getHostName()
						+ " with site "
						+ mSiteHostMapping.get(sh.getHostName())
								.getName() + ",  Site " + site.getDirectory()
						+ " will not be loaded");
				return;
			}
		}
		File f = new File(mSitesDir, site.getName() + "/" + site.getStartPage()
				+ ".page");
		if (!f.exists()) {
			mLogger.error("Start Page " + site.getStartPage()
					+ " doesn't exist " + site.getName()
					+ " Site will not be loaded");
			return;
		}
		if (site.getIsPrivate()) {
			f = new File(mSitesDir, site.getName() + "/" + site.getLoginPage()
					+ ".page");
			if (!f.exists()) {
				mLogger.error("Private site login page "
						+ site.getLoginPage() + " doesn't exist "
						+ site.getName() + " Site will not be loaded");
				return;
			}
		}

		if (site.getErrorPage() != null && site.getErrorPage().length() > 0) {
			f = new File(mSitesDir,
					site.getName() + "/" + site.getErrorPage() + ".page");
			if (!f.exists()) {
				mLogger.warn("Error Page " + site.getErrorPage()
						+ " doesn't exist " + site.getName());
				// do not return if the error page does not exist
			}
		}

		mSiteNameMapping.put(site.getName(), site);
		mSiteIdMapping.put(site.getId(), site);
		mSiteDirectoryMapping.put(site.getDirectory(), site);
		itrHosts = site.getHosts().iterator();
		while (itrHosts.hasNext()) {
			SiteHost sh = itrHosts.next();
			mSiteHostMapping.put(sh.getHostName(), site);
		}
		if (site.getLocale() != null) {

			final Locale locale = LocaleUtils.toLocale(site.getLocale());
			final List<Locale> localeSearchPath = LocaleUtils.localeLookupList(
					locale, site.isMasterLocale() ? Constants.UNKNOWN_LOCALE : locale);
			for (Locale localeLookup : localeSearchPath) {
				final EndUserSite existing = mSiteLocaleMapping.get(site.getMasterSiteId()
						+ ":" + localeLookup);
				if ((existing == null)
						|| ((localePriority(site.getLocale()) < localePriority(existing
								.getLocale()))
								|| ((localePriority(site.getLocale()) == localePriority(existing.getLocale()))
								&& ((site.getLocale().length() < existing.getLocale().length())
								|| ((site.getLocale().length() == existing.getLocale().length())
								&& (site.getLocale().compareTo(existing.getLocale()) < 0)))))) {

					mSiteLocaleMapping.put(site.getMasterSiteId() + ":" + localeLookup,
							site);

				}
			}
		}
	}

	protected int localePriority(final String localeString) {
		final int index = mLocalePriority.indexOf(localeString);
		if (index < 0) {
			return Integer.MAX_VALUE;
		} else {
			return index;
		}
	}

	/**
	 * Get the site info by name.
	 * 
	 * @param siteName
	 *            site name.
	 */
	protected EndUserSite getSite(String siteName) {
		EndUserSite site = new EndUserSite();

		if (mSiteNameMapping.containsKey(siteName)) {
			site = mSiteNameMapping.get(siteName);
		}

		return site;
	}

	/**
	 * Get the site info by Id.
	 * 
	 * @param siteId
	 *            site Id.
	 * @return the site object
	 */
	@Override
	public synchronized EndUserSite getSiteById(String siteId, BaseRequestContext context) {
		return mSiteIdMapping.get(siteId);
	}

	/**
	 * Get the rendition of the context's site for the context's locale.
	 * 
	 * @param context
	 *            the current context.
	 * @return the site object
	 */
	@Override
	public synchronized EndUserSite getSiteForLocale(BaseRequestContext context) {

		String masterSiteId = context.getSite().getMasterSiteId();
		Locale locale = context.getLocale();
		EndUserSite site = mSiteLocaleMapping.get(masterSiteId + ":"
				+ locale);

		if (site == null) {
			final List<Locale> localeSearchPath = LocaleUtils.localeLookupList(locale,
					Constants.UNKNOWN_LOCALE);
			for (Iterator it = localeSearchPath.iterator(); (site == null)
					&& (it.hasNext());) {
				Locale localeLookup = (Locale) it.next();
				site = mSiteLocaleMapping.get(masterSiteId + ":"
						+ localeLookup);
			}
			if (site == null) {
				site = context.getSite();
			}
			mSiteLocaleMapping.put(masterSiteId + ":" + locale, site);
		}
		return site;
	}

	/**
	 * Sets the site that corresponds to this page request.
	 * 
	 * @param baseContext
	 *            supplied context
	 * @throws FileNotFoundException
	 *             if no valid site is found
	 */
	@Override
	public synchronized void setSite(BaseRequestContext baseContext)
			throws FileNotFoundException {
		RuntimeRequestContext context = (RuntimeRequestContext) baseContext;
		EndUserSite site = new EndUserSite();
		URLParser parser = context.getUrlParser();

		if (parser.getType() == URLParser.TYPE_HOST) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("URLParser.TYPE_HOST: siteName=" + parser.getSiteName());
			}
			site = getSiteByHost(parser.getSiteName());
			if (site.isValid()) {
				parser.setPageName(site.getStartPage());
			}

		} else if (parser.getType() == URLParser.TYPE_START_PAGE) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("URLParser.TYPE_START_PAGE: siteName="
						+ parser.getSiteName());
			}
			site = getSite(parser.getSiteName());
			if (site.isValid()) {
				parser.setPageName(site.getStartPage());
			}

		} else if (parser.getType() == URLParser.TYPE_PAGE) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("URLParser.TYPE_PAGE: siteName=" + parser.getSiteName());
			}
			if(!parser.isFURLExists() || (mFurlMapCache).get(parser.getFURL()) != null){
				site = getSite(parser.getSiteName());
				if (!site.isValid()) {
					site = getSiteByDirectory(parser.getSiteName());
				}
				if (site.isValid()) {
					parser.setPageName(parser.getPageName());
					parser.setDCRPath((mFurlMapCache).get(parser.getFURL()));
				}
			}
		} else if (parser.getType() == URLParser.TYPE_DIR) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("URLParser.TYPE_DIR: siteName=" + parser.getSiteName());
			}
			
	        mLogger.info("preliminary alias check cross sites and segments for alias " + parser.getAlias());
            site = preliminaryCheckAliasForSite(parser, baseContext);
            if(!site.isValid()){
				site = getSiteByDirectory(parser.getSiteName());
				if (!site.isValid()) {
					site = getSite(parser.getSiteName());
					if(!site.isValid() && fileExists(context, parser.getAlias())) {
						parser.setType(URLParser.TYPE_EXCLUDE);
					}
				}
            }

			if (site.isValid()) {
				if(parser.getSiteName().equals(parser.getAlias())) {
					parser.setPageName(site.getStartPage());
				}
			}

		}else {
			site = getSite(parser.getSiteName());
		}

		context.setSite(site);
		context.setPageName(parser.getPageName());
		if (site.isValid()) {
			setLiveSiteDal(context);
		} else {
			throw new FileNotFoundException("no valid site " + parser);
		}
	}

	/**
	 * Get the site info for a given host name
	 * 
	 * @param host
	 *            host name.
	 * @return the site object
	 */
	protected EndUserSite getSiteByHost(String host) {
		EndUserSite site = new EndUserSite();

		if (mSiteHostMapping.containsKey(host)) {
			site = mSiteHostMapping.get(host);
		} else if (mSiteHostMapping.size() == 1) {
			// there is one site in the repository -- assume that this is the
			// one intended.
			site = mSiteHostMapping.values().iterator().next();
		}
		return site;
	}

	/**
	 * Get the site info for a given directory name
	 * 
	 * @param directory
	 *            site directory.
	 */
	protected EndUserSite getSiteByDirectory(String directory) {
		EndUserSite site = new EndUserSite();

		if (mSiteDirectoryMapping.containsKey(directory)) {
			site = mSiteDirectoryMapping.get(directory);
		}

		return site;
	}

	/**
	 * Look up the site whose site map defines the parser's alias, for the
	 * user's first segment.
	 * 
	 * @param parser
	 *            the URL parser holding the alias
	 * @param baseContext
	 *            supplied context
	 * @return site the site that the page belong to
	 */
	protected EndUserSite getSiteNameFromAlias(URLParser parser,BaseRequestContext baseContext) throws UnsupportedEncodingException {
		
		SortedSet userSegments = null;
		
		if (null != baseContext.getSession() && null != baseContext.getSession().getUserProfile()) {
			userSegments = baseContext.getSession().getUserProfile().getSegments();
		}
		else {
			userSegments = SegmentUtils.getDefaultSegmentSet();
		}
		
		final String alias = parser.getAlias();
		
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("XpathUtils.isValidXPath for alias=" + alias);
		}
		boolean isValid = XpathUtils.isValidXPath(alias);
		if (!isValid) {
			return new EndUserSite();
		}

		final Set keyset = mSiteMapCache.keySet();
		final Segment segment = (Segment)userSegments.first(); 
		final String segmentId = segment.getId();
		SiteMap siteMap;

		// alias already known to match no site for this segment
		if (BaseSiteMap.isAliasHole(alias,segmentId)) {
			return new EndUserSite();
		}

		// alias not set up yet: search the site maps
		if (!BaseSiteMap.isAliasSetup(alias,segmentId, parser)) {
		    String key;
		      
			for (Iterator iter = keyset.iterator(); iter.hasNext();) {
			      key = (String) iter.next();
			      siteMap = mSiteMapCache.get(key);
			      siteMap.setupAlias(alias, segmentId, parser, key);
			      if (parser.isAlias()) {
			    	  break;
			      }
			   }
		}

		if (parser.isAlias()) {
			return getSite(parser.getSiteName());
		} else {
			BaseSiteMap.createAliasHole(alias, segmentId);
		}
		return new EndUserSite();
	}

	protected EndUserSite preliminaryCheckAliasForSite(final URLParser parser,BaseRequestContext baseContext) {
		final String alias = parser.getAlias();
		
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Preliminary look up for potential alias: " + alias);
		}
		boolean isValid;
		try {
			isValid = XpathUtils.isValidXPath(alias);
			if (!isValid) {
				return new EndUserSite();
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Wrong encoding with alias :" + alias);
		}

		final PageAliasInfo aliasInfo = mPageAliasCache.get(alias);
		
		if (aliasInfo != null) {
			parser.setSiteName(aliasInfo.getSiteName());
			parser.setPageName(aliasInfo.getPageName());
			parser.setIsPageAlias(true);
		} else {
		
			String aliasAlternate = (alias.endsWith("/")) ? alias.substring(0, alias.lastIndexOf("/")) : alias;
			String furl = alias.substring(alias.lastIndexOf("/")+1);
			if (aliasAlternate.lastIndexOf("/")!=-1){
				aliasAlternate = aliasAlternate.substring(0,aliasAlternate.lastIndexOf("/"));
			}

			PageAliasInfo aliasInfoAlternate = mPageAliasCache.get(aliasAlternate);
			/**
			 * Look for alias by truncating last element with FURL in the URL 
			 * 
			 */
			if( aliasInfoAlternate != null && (mFurlMapCache).get(furl) != null) {
				parser.setSiteName(aliasInfoAlternate.getSiteName());
				parser.setPageName(aliasInfoAlternate.getPageName());
				parser.setIsPageAlias(true);	
				parser.setFURL(furl);
				parser.setDCRPath((mFurlMapCache).get(furl));
				parser.setIsFURLExists(true);
			} else {
				final Set keyset = mSiteMapCache.keySet();
				SiteMap siteMap;
				
			
				String siteName;
				for (Iterator iter = keyset.iterator(); iter.hasNext();) {
					siteName = (String) iter.next();

					mLogger.debug("Checking potential alias in site " + siteName);
					siteMap = mSiteMapCache.get(siteName);

     				setUpAlias(alias, parser, siteName, siteMap);
	
					if (parser.isAlias()){
						
						mLogger.debug("alias " + alias + " found on site " + siteName);
						break;
					}
				}
			}
		}
		
		if(!parser.isPageAlias() && !parser.isAlias()) {
			return new EndUserSite();
		}
		else if (parser.isFURLExists() && (mFurlMapCache).get(parser.getFURL()) == null ) {
			return new EndUserSite();
		}
		
		return getSite(parser.getSiteName());
	}

	/**
	 * Looks the alias up in the given site map and, when found, sets the alias,
	 * site name and FURL information on the parser.
	 * 
	 * @param alias
	 * @param parser
	 * @param siteName
	 * @param siteMap
	 */
	protected void setUpAlias(String alias, final URLParser parser, String siteName,
			SiteMap siteMap) {
		List nodes;
		ReadOnlySiteMapXml siteMapXml = siteMap.getReadOnlySiteMap();
		alias = (alias.endsWith("/")) ? alias.substring(0, alias.lastIndexOf("/")) : alias;
		final String aliasAlternative;
		if(alias.lastIndexOf("/") == alias.length() - 1) {
			aliasAlternative = alias.substring(0, alias.lastIndexOf("/"));
		}
		else {
			aliasAlternative = alias + "/";
		}

		String xpath = "//aliases/alias[(" + XPATH_VALUE + "='"
				+ alias + "' or " + XPATH_VALUE + "='" + aliasAlternative
				+ "')]";
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Setting Up Alias Xpath: " + xpath);
		}

		nodes = siteMapXml.getDocument().selectNodes(xpath);
		mLogger.debug("Setting Up Alias matches found = " + nodes.size());
		String furl = "";
		
		if (nodes.size() == 0){
			
			furl = alias.substring(alias.lastIndexOf("/")+1);
			
			final String aliasOnly = (alias.lastIndexOf("/") != -1)?alias.substring(0,alias.lastIndexOf("/")):alias;
			
			xpath = "//aliases/alias[(" + XPATH_VALUE + "='"
			+ aliasOnly + "' or " + XPATH_VALUE + "='" + aliasOnly
			+ "/')]";
			nodes = siteMapXml.getDocument().selectNodes(xpath);
		}
		
		if (nodes.size() >= 1) {

			Element aliasElement = (Element) nodes.get(0);

			parser.setAlias(aliasElement.getText());
			parser.setSiteName(siteName);
			parser.setIsAlias(true);
			parser.setFURL(furl);
			
			if((mFurlMapCache).get(furl) != null){
				parser.setDCRPath((mFurlMapCache).get(furl));
				parser.setIsFURLExists(true);
			}else{
				parser.setIsFURLExists(false);
			}
			
			return;
		}
	}

	/**
	 * Get a list of endusersite objects for this realm.
	 * 
	 * @param context
	 *            supplied context
	 * @return a list of end user sites.
	 */
	@Override
	public synchronized List getSites(BaseRequestContext context) {

		final Object[] sites = mSiteNameMapping.values().toArray();
		Arrays.sort(sites);
		return Arrays.asList(sites);
	}

	/**
	 * Create a livesite data access object that is specific to this site.
	 * 
	 * @param context
	 *            base request context.
	 */
	@Override
	public void setLiveSiteDal(BaseRequestContext context) {
		BaseLiveSiteDal dal = new BaseLiveSiteDal(context.getFileDal(),
				mSiteMapCache.get(context.getSite().getName()));
		context.setLiveSiteDal(dal);
	}

	/**
	 * Check the specified page exists for the specified site.
	 * 
	 * @param context
	 *            the current context.
	 * @return true if the page exists
	 */
	@Override
	public boolean pageExists(BaseRequestContext context) {
		String siteName = context.getSite().getName();

		String pageName = context.getPageName();
		File f = null;
		if(pageName != null && pageName.endsWith(".page")){
			f = new File(mSitesDir, siteName + "/" + pageName);
		}
		else{
			if(mLogger.isDebugEnabled()){
				mLogger.debug("Pagefile absolute path without ext: " + (mSitesDir + "/" + siteName + "/" + pageName));
			}
			f = new File(mSitesDir, siteName + "/" + pageName + ".page");
		}
		Document dom = null;
		java.lang.String key = null;

		try {
			if (f.exists() && isWithinSitesDirectory(f)) {
				dom = Dom4jUtils.newDocument(f);
				key = siteName + ":" + pageName;
				mPrivatePageMapping.put(key, new Boolean(dom
						.getRootElement().attributeValue("Private")));
				return true;
			}
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("File does not exist : " + pageName);
			}
			return false;
		} catch (Exception e) {
			mLogger.error(
					"CacheDataMapping.pageExists: Failed to determine if the page exists: "
							+ f.getAbsolutePath(), e);
		}
		return false;
	}
	
	@Override
	public boolean siteFileExists(BaseRequestContext context) {
		String siteName = context.getSite().getName();
		String siteFile = ((RuntimeRequestContext) context).getUrlParser().getSiteFileName();
		
		File f = null;
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("siteFile name: " + ((RuntimeRequestContext) context).getUrlParser().getSiteFileName());
		}
		
		if (isExternalContentRootEnabled(context)) {
			f = new File(getContainerContentRoot() + File.separator + "sites", siteName + File.separator  +siteFile);
		} else {
			f = new File(mSitesDir, siteName + File.separator + siteFile);
		}

		try {
			if (f.exists() && !StringUtils.isEmpty(siteFile)) {
				return true;
			}
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("siteFile doesnot exist : " + siteFile);
			}
			return false;
		} catch (Exception e) {
			mLogger.error(
					"RuntimeDataMapping.siteFileExists: Failed to determine if the file exists: "
							+ f.getAbsolutePath(), e);
		}
		return false;
	}
	
	protected boolean fileExists(BaseRequestContext context, String file) {
		File f = new File(mSitesDir + "/../", file);

		if (!f.exists()) {
			f = new File(getContainerContentRoot(), file);
		}
		try {
			if (f.exists()) {
				return true;
			}
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("File not exist : " + file);
			}
			return false;
		} catch (Exception e) {
			mLogger.error(
					"RuntimeDataMapping.fileExists: Failed to determine if the file exists: "
							+ f.getAbsolutePath(), e);
		}
		return false;
	}

	protected String getContainerContentRoot() {
		WebApplicationContext webAppContext = WebApplicationContextUtils.getApplicationContext();
		XmlWebApplicationContext xmlWebAppContext = (XmlWebApplicationContext) webAppContext;
		return xmlWebAppContext.getServletContext().getRealPath("/");
	}

	protected boolean isExternalContentRootEnabled(BaseRequestContext context) {
		String containerContentRoot = getContainerContentRoot();
		String renderingContextRoot = ((RuntimeRequestContext) context).getRenderingConfig()
				.getContentRoot();
		if (!StringUtils.isEmpty(containerContentRoot)
				&& !StringUtils.isEmpty(renderingContextRoot)
				&& StringUtils.equals(containerContentRoot, renderingContextRoot)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Return true if the page of site is private or the site of the page is
	 * private.
	 * 
	 * @param context
	 *            the current context
	 * @return true if the page or site is private.
	 * @throws FileNotFoundException
	 *             if page does not exist
	 */
	@Override
	public synchronized boolean isPagePrivate(BaseRequestContext context)
			throws FileNotFoundException {
		EndUserSite site = context.getSite();

		if (site.getLoginPage() != null && site.getLoginPage().equals(context.getPageName())) {
			// if this page is the login page, it should NOT be private
			return false;
		}
		if (site.getIsPrivate()) {
			// if the whole site is private, return true
			return true;
		}
		Boolean priv = mPrivatePageMapping.get(site.getName() + ":"
				+ context.getPageName());
		// Flag not known yet: read it from the page file.
		if (priv == null) {
			if (!pageExists(context)) {
				throw new FileNotFoundException("page " + context.getPageName()
						+ " for site " + site.getName() + " does not exist");
			}
			priv = mPrivatePageMapping.get(site.getName() + ":" + context.getPageName());
		}
		return priv;
	}

	/**
	 * Sets the runtime page object for this page request.
	 * 
	 * @param context
	 *            the current context.
	 */
	@Override
	public void setPage(BaseRequestContext context) throws FileNotFoundException {
		try {
			EndUserSite site = context.getSite();

			LivesiteKey key = new LivesiteKey(site.getName(), context.getPageName());
			RuntimePage page = (RuntimePage) mPageCache.get(key);
			File f = null;
			if(context.getPageName() != null && context.getPageName().endsWith(".page")){
				if(mLogger.isDebugEnabled()){
					mLogger.debug("Set pagefile absolute path: " + (mSitesDir + "/" + site.getName() + "/" + context.getPageName()));
				}
				f = new File(mSitesDir, site.getName() + "/" + context.getPageName());
			}else{
				if(mLogger.isDebugEnabled()){
					mLogger.debug("Set pagefile absolute path without page ext: " + (mSitesDir + "/" + site.getName() + "/" + context.getPageName()));
				}
				f = new File(mSitesDir, site.getName() + "/" + context.getPageName() + ".page");
			}
			if (!isWithinSitesDirectory(f)) {
				throw new FileNotFoundException("File not found: " + f.toString());
			}

			
			page = testPageModTime(page, f, key);
			if (page == null) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("getPage: page not in cache, key: " + key.toString());
				}
				if (!f.exists()) {
					throw new FileNotFoundException("File not found: " + f.toString());
				}
				page = RuntimePageConverter.convertXMLToRuntimePage(context, f);
				
				mPageCache.put(key, page);
			} else {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("getPage: page in cache, key: " + key);
				}
			}
			page.setLastModTime(f.lastModified());
			page.setKey(key);
			
			RuntimeRequestContext runtimeContext = (RuntimeRequestContext) context;
			
			StringBuffer pageCIPath = new StringBuffer();
			pageCIPath.append("templatedata").append("/").append(page.getAllowedContentType()).append("/").append("data");
		
			String params[] = null;
			
			// A FURL whose content item is not of the page's allowed content type
			// leaves the page unset on the context
			if(runtimeContext.getUrlParser().isFURLExists() && StringUtils.isNotEmpty(page.getAllowedContentType())) {
				String furlCIPath = mFurlMapCache.get(runtimeContext.getUrlParser().getFURL());
				if (StringUtils.isNotEmpty(furlCIPath) && !furlCIPath.contains(pageCIPath.toString())) {
					return;
				}
			} else {
				resetToDefaultSkin(page);
			}
			String ciPath = runtimeContext.getParameterString("ciPath");
			if(!runtimeContext.getUrlParser().isFURLExists() && StringUtils.isNotEmpty(ciPath)) {
				if (ciPath.startsWith("/")) {
					ciPath = ciPath.substring(1);
				}
				if (ciPath.endsWith("/")) {
					ciPath = ciPath.substring(0, ciPath.length() - 1);
				}
				String contentType = ciPath.split("/").length > 2 ? ciPath.split("/")[2] : ciPath;
				if(mFurlMapCache.containsValue(ciPath) && ciPath.contains(pageCIPath.toString())) {
					runtimeContext.getUrlParser().setDCRPath(ciPath);
				}
				else if(mFurlMapCache.containsValue(ciPath)) {
					 params = new String[] { contentType };
					String key1 = "invalid.page.type.configure";
					checkAndUpdateStylesheetWithError(page, key1, params, context.getLocale());
				}
				else {
					String contentItem = ciPath.substring(ciPath.lastIndexOf("/") + 1);
					params = new String[] { contentItem };
					String key1 = "invalid.content.type";
					checkAndUpdateStylesheetWithError(page, key1, params, context.getLocale());
				}
			}
			else {
				resetToDefaultSkin(page);
			}
			
			context.setPage(page);
			context.setPageTitle(page.getTitle());

		} catch (SAXParseException e) {
			throw new RuntimeException("Failed to parse page: "
					+ context.getPageName() + "\n" + context.getSite(), e);
		}
	}
	
	
	private boolean isWithinSitesDirectory(File f) {
		try {
			String base = mSitesDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	protected void resetToDefaultSkin(RuntimePage page) {
		Object[] components = page.getComponents().toArray();
		
		for(Object component : components){
			String componentName = ((RuntimeComponent)component).getName();
			if(componentName.equals("Dynamic Content Item")){
				Element componentXml = ((RuntimeComponent)component).getComponentXml();
				for(Element xmlStylesheet : componentXml.elements("Stylesheet")){
					String name = xmlStylesheet.element("Name").getText();
					if(!name.equals("Default Empty Skin") && !name.equals("Default")){
						((RuntimeComponent)component).setSelectedSkin(name);
					}
				}
			}
		}
	}
	
	protected void checkAndUpdateStylesheetWithError(RuntimePage page,String errorKey,Object[] params, Locale locale) {
		Object[] components = page.getComponents().toArray();
		
		for(Object component : components){
			String componentName = ((RuntimeComponent)component).getName();
			if(componentName.equals("Dynamic Content Item")){
				Element componentXml = ((RuntimeComponent)component).getComponentXml();
				StringBuffer xPath = new StringBuffer();
				xPath.append("Stylesheet").append("/").append("Name").append("[text() = '").append("Default Empty Skin").append("']/following-sibling::").append("XSL");
				
				Element stylesheet = (Element)componentXml.selectSingleNode("//" + xPath.toString());
				RuntimeMessageResources messageResources = new RuntimeMessageResources(locale);
				String error = messageResources.getMessage(errorKey,params);
				stylesheet.setText(error);
				((RuntimeComponent)component).setSelectedSkin("Default Empty Skin"); 
				
				break;
			}
		}
	}

	/**
	 * Test the page mod time to see if it has been updated
	 * 
	 * @param page
	 *            the cached runtime page object
	 * @param f
	 *            the page file
	 * @param key
	 *            the cache key
	 */
	protected RuntimePage testPageModTime(RuntimePage page, File f, LivesiteKey key) {
	
		if (page != null) {
			if (f.exists()) {
				if (page.getLastModTime() != f.lastModified()) {
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("Purging page due to last mod difference "
								+ f.getAbsolutePath());
					}					
					page = null;
					invalidatePage(key);
				}
			} else {
				page = null;
				invalidatePage(key);
				mLogger.warn("Missing page file may have been deleted during deployment "
						+ f.getAbsolutePath());
			}
		}
		return page;
	}

	/**
	 * Purge this page out of the cache.
	 * 
	 * @param k
	 *            the page's cache key.
	 */
	@Override
	public void invalidatePage(LivesiteKey k) {
		mComponentCache.remove(k);
		RuntimePage page = (RuntimePage) mPageCache.get(k);
		if (null != page) {
			Set<Key> keysToClear = new HashSet<Key>();
			EndUserSite site = getSite(k.getSite());
			for (RuntimeComponent component : page.getComponents()) {
				Key key = mComponentClearKeyGenerator.createClearKey(site, page, component);
				keysToClear.add(key);
			}
			
			for (Key keyC : keysToClear) {
				mComponentCache.remove(keyC);
			}
			
			mPageCache.remove(k);
		}
	}

	/**
	 * Refresh the page alias info for this page request.
	 * 
	 * @param k
	 *            the page's cache key.
	 * @param path
	 *            the page alias path.
	 */
	@Override
	public void refreshPageAliasCache(LivesiteKey k,final String path) {
		final EndUserSite site = getSite(k.getSite());
		if(mPageAliasCache.size() != 0) {
			String oldPageAlias = "";
			for(Map.Entry<String,PageAliasInfo> aliasMap: mPageAliasCache.entrySet()){
				String key = aliasMap.getKey();
				String value = aliasMap.getValue().getPageVPath();
				if(value.equals(path)){
					oldPageAlias = key;
					break;
				}
			}
			String pagePath = "";
			if (path.startsWith("sites/")) {
				pagePath = path.substring(path.indexOf("/") + 1);
			}
			File xml = new File(mSitesDir, pagePath);
			if(!xml.exists()) {
				return;
			}
			Element root = AdaptiveMigrationFactory.migrate(Dom4jUtils.newDocument(xml).getRootElement());
			String pageAlias = root.element("Page_Display_Properties").element("PageAlias").getText();
			if (mPageAliasCache.containsKey(oldPageAlias)) {
				mPageAliasCache.remove(oldPageAlias);
				mPageAliasReverseCache.remove(path);
			}
			final PageAliasInfo aliasInfo = new PageAliasInfo(site.getName(), path, k.getPage());

			mPageAliasCache.put(pageAlias, aliasInfo);
			mPageAliasReverseCache.put(path, pageAlias);
			
		}
		else {
			final File[] siteDirs = FileUtil.getDirectories(mSitesDir);
			if (siteDirs != null) {
				initPageAlias(siteDirs);
			}
		}
	}

	/**
	 * This method would return page alias for a given page.
	 * 
	 * @param pageName
	 *            the page's Urn/vpath.
	 */
	public String getPageAlias(String pageName) {
		return mPageAliasReverseCache.get(pageName);
	}

	/**
	 * Reload the DCR FURL mapping file into the cache. The dcr/furl file will
	 * have all the dcr /furl info.
	 * 
	 * @param dcrCategoryTypePath the DCR category/type path
	 * @param dcrFurlPath path of the DCR FURL mapping file
	 */
	@Override
	public void invalidateDCRFURLAndRecreate(String dcrCategoryTypePath,String dcrFurlPath) {
		final File templateDataDir = getDcrDirectory();
		String templateDataFolderPath = templateDataDir.getAbsolutePath();
		templateDataFolderPath =  templateDataFolderPath.replace("templatedata", dcrCategoryTypePath+"/"+dcrFurlPath.substring(dcrFurlPath.lastIndexOf("/")+1));
		final File dataMappingFile = new File(templateDataFolderPath);
		
		cacheDCRFURLMapFile(dataMappingFile);
	}

	/**
     * Invalidate the EC Tracker file to remove from the cache and recreate the
     * cache entry. The xml file will have all the EC Tracker Information.
     * 
     * @param ecTrackerFilepath EC Tracker File Path.
     */
	 @Override
	 public void invalidateECTrackerAndRecreate(final String ecTrackerFilepath) {
	        if (mLogger.isDebugEnabled()) {
	            this.mLogger.debug("Entered in the invalidateECTrackerAndRecreate()");
	        }
	        
	        final File ecDataDir = getECDirectory();
	        final String ecDataFolderPath = ecDataDir.getAbsolutePath();
	        String ecDataFileFullPath = ecDataFolderPath + "/"+ ecTrackerFilepath;

	        if (mLogger.isDebugEnabled()) {
	            this.mLogger.debug("EC Tracker file to be invalidate cache:" + ecDataFileFullPath);
	        }
	        
	        if (!eCPathCacheMap.isEmpty() && eCPathCacheMap.containsKey(ecTrackerFilepath)) {
	            eCPathCacheMap.remove(ecTrackerFilepath);
	        }
	        if (!eCEntityCacheMap.isEmpty()
	                && eCEntityCacheMap.containsKey(ecTrackerFilepath)) {
	            eCEntityCacheMap.remove(ecTrackerFilepath);
	        }

	        cacheECTrackingMapFile(new File(ecDataFileFullPath));

	        
	        if (mLogger.isDebugEnabled()) {
	            this.mLogger.debug("Exited from invalidateECTrackerAndRecreate()");
	        }
	        
	    }
	
	public Map<String, EndUserSite> getRendtionsOfSite(String siteID, BaseRequestContext requestContext) {
		EndUserSite currentSite = getSiteById(siteID, requestContext);
		if (requestContext.isRuntime() && !StringUtils.isEmpty(currentSite.getLocale()) && !StringUtils.isEmpty(currentSite.getMasterSiteId())) {
			String masterSiteId = currentSite.getMasterSiteId();
			Map<String, EndUserSite> reditionsOfGiveSite = mSiteLocaleMapping.entrySet().stream()
			    .filter(entry -> !entry.getKey().matches(masterSiteId + ":xx_XX_unknown"))
			    .filter(entry -> entry.getKey().matches(masterSiteId + ":.*" ))
			    .collect(Collectors.toMap(entry ->  entry.getKey(), entry -> entry.getValue()));
			Map<EndUserSite,String> inverseMap = new HashMap<EndUserSite,String>();
			for (Map.Entry<String,EndUserSite> entry :  reditionsOfGiveSite.entrySet()) {
				EndUserSite euSite = entry.getValue();
				String locale = entry.getKey();
				if((inverseMap.containsKey(euSite) && inverseMap.get(euSite).matches(".*_.*")) ||
						((!inverseMap.containsKey(euSite) || inverseMap.get(euSite).matches(".*_.*")) && inverseMap.containsKey(euSite))) {
					continue;
				}
				else {
					inverseMap.put(euSite, locale);
				}
			}
			reditionsOfGiveSite = inverseMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue,Map.Entry::getKey));
			
			return reditionsOfGiveSite;
		}
		return null;
	}

	/**
	 * For debugging.
	 * 
	 * @return this as a string.
	 */
	@Override
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.append("mSitesDir", mSitesDir);
		b.append("mSiteMapCache", mSiteMapCache);
		b.append("mSiteHostMapping", mSiteHostMapping);
		b.append("mSiteNameMapping", mSiteNameMapping);
		b.append("mSiteDirectoryMapping", mSiteDirectoryMapping);
		b.append("mPrivatePageMapping", mPrivatePageMapping);
		b.append("mPageCache", mPageCache);
		b.append("mStylesheetCache", mStylesheetCache);

		return b.toString();
	}
}
