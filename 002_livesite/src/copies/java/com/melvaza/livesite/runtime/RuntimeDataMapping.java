/*
 * Keeps in-memory lookup tables of end-user sites, built from each subdirectory of the sites
 * directory that holds a "default.site" descriptor, and resolves each request's site and page from
 * them. setSitesDirectory, and setLocalePriority if it is used, must be called before init,
 * because init reads the directory and may swap some maps for case-insensitive ones before
 * loading. putSite fills the name, id, directory, host and locale maps together, and reset
 * rebuilds single sites in place. setSite picks the site from the parsed URL and attaches a
 * data-access object; setPage then parses a page or reuses a cached one, comparing file
 * modification times and purging component cache entries through invalidatePage. Lookup and
 * rebuild methods such as setSite, reset and isPagePrivate are synchronized on this instance,
 * while setPage locks only on a per site:page string lock.
 */
package com.melvaza.livesite.runtime;

import com.melvaza.livesite.common.concurrent.StringLock;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.util.CaseInsensitiveMap;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.SiteHost;
import com.melvaza.livesite.model.page.RuntimePageConverter;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SegmentUtils;
import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.ComponentClearKey;
import com.melvaza.livesite.runtime.cache.Key;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.impl.BaseLiveSiteDal;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.model.SiteMap;
import com.melvaza.livesite.runtime.model.impl.BaseSiteMap;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.system.config.ApplicationConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.xml.sax.SAXParseException;

/**
 * This implementation builds an in-memory map of the sites, provides path-mapping facility and other data related
 * functionality.
 */
public class RuntimeDataMapping implements DataMapping
{
   public static final String APP_CONTEXT_ID = "runtime.DataMapping";

   // site map, key is site name and value is end user site
   protected Map<String, EndUserSite> mSiteNameMapping = new HashMap<String, EndUserSite>();

   // site map, key is site id and value is end user site
   protected Map<String, EndUserSite> mSiteIdMapping = new CaseInsensitiveMap<String, EndUserSite>();

   // site map, key is masterSiteId:locale and value is end user site
   protected Map<String, EndUserSite> mSiteLocaleMapping = new HashMap<String, EndUserSite>();

   // site map, key is host and value is end user site
   protected Map<String, EndUserSite> mSiteHostMapping = new CaseInsensitiveMap<String, EndUserSite>();

   // site & directory map, key is directory and value is end user site
   protected Map<String, EndUserSite> mSiteDirectoryMapping = new HashMap<String, EndUserSite>();

   // key is site name and value is the site map cache
   protected Map<String, SiteMap> mSiteMapCache = new HashMap<String, SiteMap>();

   // page cache, key is site name:page name and value is Boolean; true if private
   protected Map<String, Boolean> mPrivatePageMapping = new HashMap<String, Boolean>();

   // pointer to sites directory
   protected File mSitesDir = null;

   // page map
   protected Cache mPageCache;

   // component cache
   protected Cache mComponentCache;

   // css cache
   protected static Cache mStylesheetCache = null;

   /**
    * Ordered locale strings; a lower index means a higher priority when two sites of the same
    * master compete for one locale key. Strings not in the list rank below all listed ones.
    */
   protected final List<String> mLocalePriority = new ArrayList<String>();

   // logging
   protected final Log mLogger = LogFactory.getLog(getClass().getName());

   /**
    * Replaces the contents rather than the reference, so the final list stays the same object. It
    * must run before init or reset to affect how locales are registered; a null argument makes
    * addAll throw NullPointerException.
    */
   public void setLocalePriority(List<String> localePriority)
   {
      mLocalePriority.clear();
      mLocalePriority.addAll(localePriority);
   }

   /**
    * Looks the bean up by name on first use and keeps it in the static field, so every instance
    * shares one stylesheet cache.
    */
   public static Cache getStylesheetCache()
   {
      if (mStylesheetCache == null)
      {
         mStylesheetCache = (Cache) WebApplicationContextUtils.getBean("runtime.cache.StylesheetCache");
      }
      return mStylesheetCache;
   }

   public File getSitesDirectory()
   {
      return mSitesDir;
   }

   /**
    * Only the first non-null value is accepted; any later call throws, even with the same
    * directory. init dereferences this field, so it must be set first.
    */
   public void setSitesDirectory(File sitesDirectory)
      throws IllegalStateException
   {
      if (mSitesDir != null)
      {
         throw new IllegalStateException("Sites directory is already set to \""
            + mSitesDir + "\"; can't set to \"" + sitesDirectory + "\"");
      }
      mSitesDir = sitesDirectory;
   }

   public void setPageCache(Cache pPageCache)
   {
      mPageCache = pPageCache;
   }

   public void setComponentCache(Cache componentCache)
   {
      mComponentCache = componentCache;
   }

   /**
    * Must run once after the sites directory is set; each valid site directory found is loaded
    * through initSites.
    */
   public synchronized void init()
   {
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("init: case-sensitive URLs: "
            + ApplicationConfig.getInstance().getGlobalConfig().isCaseSensitiveUrls());
      }

      // The id and host maps are always case-insensitive; with case-insensitive URLs the name,
      // directory, site map and private page maps switch too. This is done before any site is
      // loaded, so every key goes into the map type that will be queried. The locale map always
      // stays case-sensitive.
      if(! ApplicationConfig.getInstance().getGlobalConfig().isCaseSensitiveUrls())
      {
         mPrivatePageMapping = new CaseInsensitiveMap<String, Boolean>();
         mSiteDirectoryMapping = new CaseInsensitiveMap<String, EndUserSite>();
         mSiteMapCache = new CaseInsensitiveMap<String, SiteMap>();
         mSiteNameMapping = new CaseInsensitiveMap<String, EndUserSite>();
      }

      // Creates the directory and any missing parents, so a fresh install lists an empty directory
      // instead of failing.
      mSitesDir.mkdirs();

      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("init: sites directory: " + mSitesDir.getAbsolutePath());
      }

      // A null listing is only logged, which leaves every map empty.
      File[] siteDirs = FileUtil.getDirectories(mSitesDir);
      if (siteDirs != null)
      {
         initSites(siteDirs);
      }
      else
      {
         mLogger.warn(mSitesDir.getAbsolutePath() + " is not available");
      }

      if (mLogger.isDebugEnabled())
      {
         mLogger.debug(this);
      }

      if (mLogger.isInfoEnabled())
      {
         mLogger.info("init: successfully configured DataMapping.");
      }
   }

    /**
     * The site name is the directory name. A RuntimeException while loading one site is logged and
     * the loop moves on to the next directory, so one bad descriptor never stops the others from
     * loading.
     */
    protected void initSites(File[] siteDirs)
    {

        // establish the site and alias maps
        for (int cnt = 0; cnt < siteDirs.length; cnt++)
        {
            File siteFile = new File(siteDirs[cnt], "default.site");
            if (siteFile.exists())
            {
                try
                {

                    EndUserSite s = EndUserSite.create(siteDirs[cnt].getName(), siteFile);

                    File siteMapFile = new File(siteDirs[cnt], "default.sitemap");
                    // The site map is cached before putSite runs, so a site that putSite rejects
                    // still has an entry here, and getSiteNameFromAlias will search it.
                    mSiteMapCache.put(s.getName(), new BaseSiteMap(siteMapFile));

                    putSite(s);
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug("initSites: loading site and site map: "
                                + s.getName() + ", descriptor: "
                                + siteFile.getAbsolutePath());
                    }
                }
                catch (RuntimeException e)
                {
                    if (mLogger.isErrorEnabled())
                    {
                        mLogger.error("initSites: error while loading site: "
                                + siteDirs[cnt].getName() + ", message: " + e.getMessage(), e);
                    }
                }
            }
            else
            {
                mLogger.error("initSites: could not load site: " + siteDirs[cnt].getName()
                        + ",  missing site descriptor: " + siteFile.getAbsolutePath());
            }
        }
    }

   /**
    * Method that recives a list of "key" object regarding volatile pages or sites and rebuild those specifice site data
    * @param sitesInKey
    */
   public synchronized void reset(List sitesInKey)
   {
      int noOfSitesToReset = 0;
      String siteRootPath = mSitesDir.getAbsolutePath();
      HashSet uniqueSites = new HashSet();
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("************   sitesInKey ########## is  " + sitesInKey);
      }

      // A null or empty list gives zero iterations and changes nothing.
      if (sitesInKey != null && sitesInKey.size() > 0)
      {
         noOfSitesToReset = sitesInKey.size();
      }
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("************   noOfSitesToReset ########## is  " + noOfSitesToReset);
      }

      for (int i = 0; i < noOfSitesToReset; i++)
      {
         // Each element must be a LivesiteKey, otherwise the cast throws ClassCastException.
         LivesiteKey key = (LivesiteKey) sitesInKey.get(i);
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("************   siteDirs No: " + i + " is  " + key.getSite());
         }
         if (!uniqueSites.contains(key.getSite()))
         {
            File f = new File(siteRootPath + "/" + key.getSite(), "default.site");

            if (f.exists())
            {
               try
               {
                  EndUserSite s = EndUserSite.create(key.getSite(), f);
                  if (mLogger.isDebugEnabled())
                  {
                     mLogger.debug("************ EndUserSite is "+
                            s);
                     mLogger.debug(">>>>>>>>>>>>>" + f.getAbsolutePath());
                  }
                  // Entries of the previously loaded site are removed by name, id and directory.
                  // Its hosts are removed only while they still point to that same object, so a
                  // host that now maps to another site is kept.
                  EndUserSite old = mSiteNameMapping.remove(s.getName());
                  if (old != null)
                  {
                     mSiteIdMapping.remove(old.getId());
                     mSiteDirectoryMapping.remove(old.getDirectory());
                     for (SiteHost oldHost : old.getHosts())
                     {
                        if (mSiteHostMapping.get(oldHost.getHostName()) == old)
                        {
                           mSiteHostMapping.remove(oldHost.getHostName());
                        }
                     }
                  }
                  // The new descriptor's id, directory and host keys are also removed, whichever
                  // site they map to, so putSite's collision checks do not reject the reloaded
                  // site over values it reuses.
                  mSiteIdMapping.remove(s.getId());
                  mSiteDirectoryMapping.remove(s.getDirectory());

                  //the siteHostMapping may point to multiple sites, need to de-reference it
                  Iterator itrHosts = s.getHosts().iterator();
                  while (itrHosts.hasNext())
                  {
                     SiteHost sh = (SiteHost) itrHosts.next();
                     mSiteHostMapping.remove(sh.getHostName());
                  }

                  // Drops locale entries that point to the old object or share the new site's id,
                  // including entries cached by getSiteForLocale; putSite then registers the fresh
                  // ones.
                  Iterator<Map.Entry<String, EndUserSite>> itLocale = mSiteLocaleMapping.entrySet().iterator();
                  while (itLocale.hasNext())
                  {
                      Map.Entry<String, EndUserSite> entry = itLocale.next();
                      EndUserSite localeSite = entry.getValue();
                      if(localeSite != null && (localeSite == old || s.getId().equals(localeSite.getId())))
                      {
                          itLocale.remove();
                      }
                  }

                  mSiteMapCache.remove(s.getName());
                  putSite(s);
                  uniqueSites.add(key.getSite());
                  // The new site map is read from "default.sitemap" next to the descriptor and
                  // stored under the reloaded site's name.
                  File siteMapFile = new File(f.getParentFile(), "default.sitemap");
                  mSiteMapCache.put(s.getName(), new BaseSiteMap(siteMapFile));
               }
               catch (RuntimeException e)
               {
                  if (mLogger.isErrorEnabled())
                  {
                     mLogger.error("initSites: error while loading site: "
                        + key.getSite() + ", message: " + e.getMessage(), e);
                  }
               }
            }
         }
         String pageKey = key.getSite() + ":" + key.getPage();
         mPrivatePageMapping.remove(pageKey);
      }
   }

   /**
    * Checks run in order: name, directory, id, then each host; the first collision logs an error
    * and returns before anything is stored. The start page must then exist, and a private site
    * also needs its login page, while a missing error page only logs a warning. Because every
    * check comes before the first put, a rejected site leaves no entry in any lookup map. Page
    * files are found by site name, as sitesDir/name/page.page, not by the site's directory.
    */
   protected void putSite(EndUserSite site)
   {
      // ensure the site name, id, directory and hosts are unique;
      // no collisions are tolerated

      if (mSiteNameMapping.containsKey(site.getName()))
      {
         mLogger.error("Site name collision " + site.getName()
                       + " with site " + mSiteNameMapping.get(site.getName()).getName()
                       + ",  Site " + site.getDirectory() + " will not be loaded");
         return;
      }

      if (mSiteDirectoryMapping.containsKey(site.getDirectory()))
      {
         mLogger.error("Site directory collision " + site.getDirectory()
                       + " with site "
                       + mSiteDirectoryMapping.get(site.getDirectory()).getName()
                       + ",  Site " + site.getDirectory() + " will not be loaded");
         return;
      }

      if (mSiteIdMapping.containsKey(site.getId()))
      {
         mLogger.error("Site id collision " + site.getId() + " with site "
                       + mSiteIdMapping.get(site.getId()).getName()
                       + ",  Site " + site.getName() + " will not be loaded");
         return;
      }

      // All hosts are checked before any is stored, so a site is never registered under only some
      // of its hosts.
      for(SiteHost sh : site.getHosts())
      {
          if(mSiteHostMapping.containsKey(sh.getHostName()))
          {
            mLogger.error("Site host collision " + sh.getHostName() + " with site "
                  + mSiteHostMapping.get(sh.getHostName()).getName()
                  + ",  Site " + site.getDirectory() + " will not be loaded");
            return;
          }
      }

      // ensure the start page exists
      File f = new File(mSitesDir, site.getName() + "/" + site.getStartPage() + ".page");
      if (!f.exists())
      {
         mLogger.error("Start Page "+site.getStartPage() + " doesn't exist "
                       + site.getName() + " Site will not be loaded");
         return;
      }


      // ensure the login page exists
      if(site.getIsPrivate())
      {
         f = new File(mSitesDir, site.getName() + "/" + site.getLoginPage() + ".page");
         if (!f.exists())
         {
            mLogger.error("Private site login page "+ site.getLoginPage() + " doesn't exist "
                          + site.getName() + " Site will not be loaded");
            return;
         }
      }

      if (site.getErrorPage() != null && site.getErrorPage().length() > 0)
      {
         f = new File(mSitesDir, site.getName() + "/" + site.getErrorPage() + ".page");
         if (!f.exists())
         {
            mLogger.warn("Error Page " + site.getErrorPage() + " doesn't exist "
                         + site.getName());
         }
      }

      // now add the site
      mSiteNameMapping.put(site.getName(), site);
      mSiteIdMapping.put(site.getId(), site);
      mSiteDirectoryMapping.put(site.getDirectory(), site);

      for(SiteHost sh : site.getHosts())
      {
          mSiteHostMapping.put(sh.getHostName(), site);
      }

      // The site is registered under each locale in its lookup list: its own locale, then the less
      // specific forms, and a master site also under Constants.UNKNOWN_LOCALE. Example: a
      // non-master "fr_CA" site is stored under master:fr_CA and master:fr.
      if (site.getLocale() != null)
      {
          Locale locale = LocaleUtils.toLocale(site.getLocale());
          List<Locale> localeSearchPath = LocaleUtils.localeLookupList(locale,
                  site.isMasterLocale() ? Constants.UNKNOWN_LOCALE : locale);

          // In case a site is created for a less specific locale and there already exist a site for more specific,
          // the less specific locale site should not replace the more specific one
          for(Locale localeLookup : localeSearchPath)
          {
              // A key is taken over when it is free, when the new site's locale has a lower
              // priority index, or on a tie when its locale string is shorter, or of equal length
              // and alphabetically smaller. Example with no priority list: "fr_CA" and "fr_FR"
              // both compete for master:fr; the lengths are equal and "fr_CA" sorts first, so it
              // owns master:fr whatever the load order. A "fr" site beats both on length.
              EndUserSite existing = mSiteLocaleMapping.get(site.getMasterSiteId() + ":" + localeLookup);
              if (existing == null ||
                      localePriority(site.getLocale()) < localePriority(existing.getLocale()) ||
                      (localePriority(site.getLocale()) == localePriority(existing.getLocale()) &&
                      (site.getLocale().length() < existing.getLocale().length() ||
                      (site.getLocale().length() == existing.getLocale().length() &&
                      site.getLocale().compareTo(existing.getLocale()) < 0))))
               {
                  mSiteLocaleMapping.put(site.getMasterSiteId() + ":" + localeLookup, site);
              }
          }
      }
   }

   /**
    * Example with priorities "en_US", "en": "en" gives 1, while "de" gives Integer.MAX_VALUE and
    * loses to any listed locale.
    */
   protected int localePriority(String localeString)
   {
       int index = mLocalePriority.indexOf(localeString);
       if (index < 0)
       {
           return Integer.MAX_VALUE;
       }
       return index;
   }

   /**
    * Falls back to the only loaded site when the name is unknown and exactly one site exists;
    * otherwise it returns a blank EndUserSite, which callers test with isValid.
    */
   protected EndUserSite getSite(String siteName)
   {
      EndUserSite site = new EndUserSite();

      if (mSiteNameMapping.containsKey(siteName))
      {
         site = (EndUserSite) mSiteNameMapping.get(siteName);
      }
      else if (mSiteNameMapping.size() == 1)
      {
         site = (EndUserSite) mSiteNameMapping.values().iterator().next();

         mLogger.warn("Invalid site name in URL: \"" + siteName
                      + "\", defaulting to: \"" + site.getName() + "\"");
      }

      return site;
   }

   /**
    * Returns null when no site has that id.
    */
   public synchronized EndUserSite getSiteById(String siteId, BaseRequestContext context)
   {
      return (EndUserSite) mSiteIdMapping.get(siteId);
   }

    /**
     * Tries masterSiteId:locale first; on a miss it walks the locale's lookup list down to
     * Constants.UNKNOWN_LOCALE and finally falls back to the context's current site. The result is
     * stored under the exact requested key, so the next request hits directly. Example: a de_CH
     * request with only a "de" site finds it via master:de and then caches it under master:de_CH.
     * The context must already hold a site.
     */
    public synchronized EndUserSite getSiteForLocale(BaseRequestContext context)
    {
        String masterSiteId = context.getSite().getMasterSiteId();
        Locale locale = context.getLocale();

        EndUserSite site = mSiteLocaleMapping.get(masterSiteId + ":" + locale);
        if (site == null)
        {
            List<Locale> localeSearchPath = LocaleUtils.localeLookupList(locale, Constants.UNKNOWN_LOCALE);

            Iterator it = localeSearchPath.iterator();
            while (site == null && it.hasNext())
            {
                Locale localeLookup = (Locale) it.next();
                site = mSiteLocaleMapping.get(masterSiteId + ":" + localeLookup);
            }

            if (site == null) {
                site = context.getSite();
            }

            mSiteLocaleMapping.put(masterSiteId + ":" + locale, site);
        }

        return site;
    }

   /**
    * The parser type chooses the lookup: host map, name, or directory then alias, and AJAX
    * requests resolve by name without touching the page name. Any other type leaves a blank site.
    * The context gets the site and page name before validity is checked, so even a failing request
    * carries them when FileNotFoundException is thrown.
    */
   public synchronized void setSite(BaseRequestContext baseContext)
      throws FileNotFoundException
   {
      // The context must be a RuntimeRequestContext, otherwise the cast throws ClassCastException.
      RuntimeRequestContext context = (RuntimeRequestContext) baseContext;

      EndUserSite site = new EndUserSite();
      URLParser parser = context.getUrlParser();

      // #1, host only
      if (parser.getType() == URLParser.TYPE_HOST)
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("URLParser.TYPE_HOST: siteName=" + parser.getSiteName());
         }

         // get site by host
         site = getSiteByHost(parser.getSiteName());

         // use the site's start page
         if (site.isValid())
         {
            parser.setPageName(site.getStartPage());
         }
      }
      // #2, server:start-page
      else if (parser.getType() == URLParser.TYPE_START_PAGE)
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("URLParser.TYPE_START_PAGE: siteName=" + parser.getSiteName());
         }

         site = getSite(parser.getSiteName());

         // use the site's start page
         if (site.isValid())
         {
            parser.setPageName(site.getStartPage());
         }
      }
      // #3, server:site-name:page-name
      else if (parser.getType() == URLParser.TYPE_PAGE)
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("URLParser.TYPE_PAGE: siteName=" + parser.getSiteName());
         }

         site = getSite(parser.getSiteName());

         if (site.isValid())
         {
            // user supplied pageName, change page parameter
            parser.setPageName(parser.getPageName());
         }
      }
      // #4, try 'site name' in 'site directory' url
      // and #5, otherwise try 'alias'
      else if (parser.getType() == URLParser.TYPE_DIR)
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("URLParser.TYPE_DIR: siteName=" + parser.getSiteName());
         }

         site = getSiteByDirectory(parser.getSiteName());

         if (site.isValid())
         {
            // use the site's start page
            parser.setPageName(site.getStartPage());
         }
         else // fallback to 'alias' approach
         {
            site = getSiteNameFromAlias(parser, baseContext);

            if (site.isValid())
            {
               parser.setPageName(site.getStartPage());
            }
            else if (mSiteDirectoryMapping.size() == 1)
            {
               site = (EndUserSite) mSiteDirectoryMapping.values().iterator().next();

               // use the site's start page
               parser.setPageName(site.getStartPage());
            }
         }
      }
      else if(parser.getType() == URLParser.TYPE_AJAX) {
          site = getSite(parser.getSiteName());
      }

      context.setSite(site);
      context.setPageName(parser.getPageName());

      if (site.isValid())
      {
         setLiveSiteDal(context);
      }
      else
      {
         throw new FileNotFoundException("no valid site " + parser);
      }
   }

   /**
    * Looks for a site matching that host name. Returns invalid site if not found
    *
    * @param host - host name to be searched
    * @return EndUserSite - an end user site with a matched host name, invalid site if not found
    */
   protected EndUserSite getSiteByHost(String host)
   {

      EndUserSite site = new EndUserSite();
      if (mSiteHostMapping.containsKey(host))
      {
         site = (EndUserSite) mSiteHostMapping.get(host);
      }
      else if(mSiteHostMapping.size() == 1)
      {
         site = (EndUserSite) mSiteHostMapping.values().iterator().next();
      }
      return site;
   }

   protected EndUserSite getSiteByDirectory(String directory)
   {
      EndUserSite site = new EndUserSite();
      if (mSiteDirectoryMapping.containsKey(directory))
      {
         site = (EndUserSite) mSiteDirectoryMapping.get(directory);
      }
      return site;
   }

    /**
     * Uses the first segment of the user's sorted segment set, or of the default set when there is
     * no session or profile; an empty set makes first() throw NoSuchElementException. An alias and
     * segment pair that once failed is recorded as a hole and returns a blank site straight away,
     * without searching again.
     */
    protected EndUserSite getSiteNameFromAlias(URLParser parser, BaseRequestContext baseContext)
    {
        SortedSet userSegments = null;
        if (null != baseContext.getSession()
                && null != baseContext.getSession().getUserProfile())
        {
            userSegments = baseContext.getSession().getUserProfile().getSegments();
        }
        else
        {
            userSegments = SegmentUtils.getDefaultSegmentSet();
        }

        String alias = parser.getAlias();
        Set keyset = mSiteMapCache.keySet();

        // only the first of the user's segments is used
        Segment segment = (Segment) userSegments.first();
        String segmentId = segment.getId();
        if (BaseSiteMap.isAliasHole(alias, segmentId))
        {
            return new EndUserSite();
        }

        if (!BaseSiteMap.isAliasSetup(alias, segmentId, parser))
        {
            // Site maps are tried in the map's iteration order, stopping at the first one that
            // marks the parser as an alias, so when several sites define the same alias that order
            // decides which one wins.
            Iterator iter = keyset.iterator();
            while (iter.hasNext())
            {
                String key = (String) iter.next();
                SiteMap siteMap = (SiteMap) mSiteMapCache.get(key);

                //set up the parser with the first match
                siteMap.setupAlias(alias, segmentId, parser, key);

                if (parser.isAlias())
                {
                    //setup suceeded
                    break;
                }
            }
        }
        if (parser.isAlias())
        {
            return getSite(parser.getSiteName());
        }

        //if we couldn't "match" alias to any sitemap after searching
        //remember the missing match and don't search again.
        BaseSiteMap.createAliasHole(alias, segmentId);
        return new EndUserSite();
    }

   /**
    * The sort needs EndUserSite to be Comparable. The list is a fixed-size view over a new array,
    * so later site changes do not show in it, and add or remove calls throw.
    */
   public synchronized List getSites(BaseRequestContext context)
   {
      Object[] sites = mSiteNameMapping.values().toArray();
      Arrays.sort(sites);
      return Arrays.asList(sites);
   }

   /**
    * The site map is found by the context site's name; when none is cached, null is passed to the
    * data-access object.
    */
   public void setLiveSiteDal(BaseRequestContext context)
   {
      context.setLiveSiteDal(new BaseLiveSiteDal(context.getFileDal(),
                                                 (SiteMap) mSiteMapCache.get(context.getSite().getName())));
   }

    /**
     * Also records the page's "Private" root attribute for isPagePrivate: only a value equal to
     * "true", ignoring case, gives true, and a missing attribute gives false. Any failure, a parse
     * error included, is logged and treated as a missing page.
     */
    public boolean pageExists(BaseRequestContext context)
    {
        String siteName = context.getSite().getName();
        String pageName = context.getPageName();

        File f = new File(mSitesDir, siteName + "/" + pageName + ".page");

        // file doesn't exist
        try
        {
            // A page name such as "../other/home" can point outside the site directory; such a
            // file is treated as absent.
            if (!f.exists() || !isInSiteDirectory(f, siteName))
            {
                return false;
            }

            Document dom = Dom4jUtils.newDocument(f);

            String key = siteName + ":" + pageName;
            mPrivatePageMapping.put(key, new Boolean(dom.getRootElement()
                    .attributeValue("Private")));

        }
        catch (Exception e)
        {
            mLogger.error("CacheDataMapping.pageExists: Failed to determine if the page exists: "
                    + f.getAbsolutePath(), e);
            return false;
        }

        return true;
    }

   /**
    * The login page is checked first so it stays reachable even on a private site; a private site
    * makes every other page private. Otherwise the cached per-page flag is used, and on a miss
    * pageExists loads it, throwing FileNotFoundException when the page is absent.
    */
   public synchronized boolean isPagePrivate(BaseRequestContext context)
      throws FileNotFoundException
   {
      EndUserSite site = context.getSite();

      // is this the login page ?
      if (site.getLoginPage() != null && site.getLoginPage().equals(context.getPageName()))
      {
         return false;
      }

      if(site.getIsPrivate())
      {
         return true;
      }

      // otherwise use site to determine page 'private-ness'
      Boolean priv = (Boolean) mPrivatePageMapping.get(site.getName() + ":" + context.getPageName());

      if (priv == null)
      {
         if (!pageExists(context))
         {
            throw new FileNotFoundException("page " + context.getPageName()
               + " for site " + site.getName() + " does not exist");
         }
         else
         {
            // pageExists returned true, so it has just stored this key and the value is not null.
            priv = (Boolean) mPrivatePageMapping.get(site.getName() + ":" + context.getPageName());
         }
      }

      return priv.booleanValue();
   }

   /**
    * A cached page is reused only while its file's modification time is unchanged. A missing or
    * out-of-directory page is replaced by the error page if one is configured, else the start
    * page, and the key is rewritten to that page. That fallback page is parsed but never cached,
    * so it is parsed again on each such request; only a normally found page is put in the page
    * cache.
    */
   public void setPage(BaseRequestContext context)
      throws FileNotFoundException
   {
      try
      {
         EndUserSite site = context.getSite();
         LivesiteKey key = new LivesiteKey(site.getName(), context.getPageName());
         StringLock lock = StringLock.get(key.toString());

        // The lock is obtained by the site:page key string, so requests for different pages
        // proceed in parallel while two requests for the same page parse it only once.
        synchronized (lock) {
            RuntimePage page = (RuntimePage) mPageCache.get(key);

            File f = new File(mSitesDir, site.getName() + "/" + context.getPageName() + ".page");

            // remove stale pages or pages who's PageDefinition was deleted
            page = testPageModTime(page, f, key);

            if (page == null)
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("getPage: page not in cache, key: " + key.toString());
                }

                // page doesn't exist; use the error page or start page, as default
                if (!f.exists() || !isInSiteDirectory(f, site.getName()))
                {
                    if (site.getErrorPage() != null && site.getErrorPage().length() > 0)
                    {
                        f = new File(mSitesDir, site.getName() + "/" + site.getErrorPage() + ".page");
                        key.setPage(site.getErrorPage());
                    }
                    else
                    {
                        f = new File(mSitesDir, site.getName() + "/" + site.getStartPage() + ".page");
                        key.setPage(site.getStartPage());
                    }

                    if (f.exists())
                    {
                        page = RuntimePageConverter.convertXMLToRuntimePage(context, f);
                    }
                    else
                    {
                        throw new FileNotFoundException("File not found: " + f.toString());
                    }
                }
                else
                {
                    page = RuntimePageConverter.convertXMLToRuntimePage(context, f);

                    // save page in the cache map
                    mPageCache.put(key, page);
                }
            }
            else if (mLogger.isDebugEnabled())
            {
                mLogger.debug("getPage: page in cache, key: " + key);
            }

            // store last modified
            page.setLastModTime(f.lastModified());
            page.setKey(key);


            // store page in the request context
            context.setPage(page);

        }

      }
      catch (SAXParseException e)
      {
         // A malformed page file surfaces as an unchecked exception naming the page and site.
         throw new RuntimeException("Failed to parse page: " + context.getPageName() + "\n" + context.getSite(), e);
      }
   }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator stops a
     * sibling such as "/sites/ab" from matching the base "/sites/a". An I/O failure counts as
     * outside.
     */
    private boolean isInSiteDirectory(File f, String siteName)
    {
        try
        {
            String base = new File(mSitesDir, siteName).getCanonicalPath();
            return f.getCanonicalPath().startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Returns null, after invalidating the cache entries, when the file is gone or its
     * modification time differs in either direction; a null page passes through unchanged.
     */
    protected RuntimePage testPageModTime(RuntimePage page, File f, LivesiteKey key)
    {
        if (page != null)
        {
            if (f.exists())
            {
                if (page.getLastModTime() != f.lastModified())
                {
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug("Purging page due to last mod difference " + f.getAbsolutePath());
                    }
                    page = null;
                    invalidatePage(key);
                }
            }
            //page file doesn't exist, may have been deleted during deployment, remove all cache
            else
            {
                page = null;
                invalidatePage(key);
                mLogger.warn("Missing page file may have been deleted during deployment " + f.getAbsolutePath());
            }
        }
        return page;
    }

    /**
     * Always removes the component entry stored under the page key. When the page is cached, one
     * ComponentClearKey per component base path is removed too, with the set collapsing paths that
     * repeat, and then the page itself. Without a cached page only the first removal happens.
     */
    public void invalidatePage(LivesiteKey k)
    {
        // remove the component cache entry stored under the page key
        mComponentCache.remove(k);

        //in case of volatile pages, we have to remove from the page cache component cache with its reference
        RuntimePage page = (RuntimePage) mPageCache.get(k);
        if (null != page)
        {
            // iterate over each component for element name
            Set<Key> keysToClear = new HashSet<Key>();
            for (RuntimeComponent component : page.getComponents())
            {
                keysToClear.add(new ComponentClearKey(component.getBaseComponentPath()));
            }

            // iterate over each cached element key
            for (Key keyC : keysToClear)
            {
                mComponentCache.remove(keyC);
            }

            // remove the page from the cache
            mPageCache.remove(k);
        }

    }

    /**
     * The id and locale maps and the component cache are left out of this text.
     */
    @Override
    public String toString()
   {
      return new ToStringBuilder(this).append("mSitesDir", mSitesDir)
         .append("mSiteMapCache", mSiteMapCache)
         .append("mSiteHostMapping", mSiteHostMapping)
         .append("mSiteNameMapping", mSiteNameMapping)
         .append("mSiteDirectoryMapping", mSiteDirectoryMapping)
         .append("mPrivatePageMapping", mPrivatePageMapping)
         .append("mPageCache", mPageCache)
         .append("mStylesheetCache", mStylesheetCache)
         .toString();
   }
}
