package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.SiteMap;
import com.melvaza.livesite.runtime.model.impl.BaseSiteMap;
import com.melvaza.livesite.util.VPathHelper;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process-wide cache of parsed SiteMap objects, one per sitemap file vpath.
 */
public class PreviewSiteMapCache
{
	protected final Log mLogger = LogFactory.getLog(this.getClass());

	private static PreviewSiteMapCache mInstance = new PreviewSiteMapCache();
	
	public static PreviewSiteMapCache getInstance()
	{
		return mInstance;
	}

	private final HashMap<String, CacheData> mCacheMap  = new HashMap<String, CacheData>();
	
	
	protected PreviewSiteMapCache()
	{
	}

	
	private class CacheData
	{
		private SiteMap mSiteMap;
		private Date mDateModified;
		
		CacheData(SiteMap siteMap, Date dateModified)
		{
			mSiteMap = siteMap;
			mDateModified = dateModified;
		}
		
		public SiteMap getSiteMap()
		{
			return mSiteMap;
		}
		
		public Date getDateModified()
		{
			return mDateModified;
		}
		
		
	}
	
	
	/**
	 * Synchronized, so lookup, reparse and alias-cache clearing happen as one step for all
	 * callers.
	 */
	public synchronized SiteMap get(BaseRequestContext context, CSClient csclient)
	{
		CacheData cacheData = null;
		try
		{
			//we use the path to the file as key
			String smPath = VPathHelper.getInstance().getSiteMapVPath(context.getSite().getPath());
			
			CSSimpleFile smFile = (CSSimpleFile) csclient.getRoot().lookupByVPath(new CSVPath(smPath));
			cacheData = mCacheMap.get(smPath);
			
			// A reparse happens only when the file is strictly newer. An equal date reuses the
			// cached object.
			if (null == cacheData || (null != cacheData && smFile.getContentModificationDate().after(cacheData.getDateModified())))
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("SiteMap object did not exist in cache or newer file was detected, reading and parsing from CSClient, for site: "
							+ context.getSite().getName());
				}
				
				// The stored date is read again from the file, not taken from the comparison
				// above.
				InputStream smStream = smFile.getInputStream(true);
				SiteMap siteMap;
				try
				{
					siteMap = new BaseSiteMap(smStream);
				}
				finally
				{
					smStream.close();
				}
				cacheData = new CacheData(siteMap, smFile.getContentModificationDate());
				
				// A newer file replaces the old entry under the same key.
				mCacheMap.put(smPath, cacheData);
				
				//since we are creating a new SiteMap object that is potentially different from the one that was used to build the cache
				//then clear the aliases cache 
				BaseSiteMap.clearAliasCache();
				
			}
			else
			{
				//SiteMap was found in cache and no newer file was detected on disk 
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("SiteMap object found in cache for site: " + context.getSite().getName());
				}
			}			
		}
		catch (Exception ex)
		{
			//if SiteMap was not in cache and we can't read and parse the file, it's big trouble
			throw new RuntimeException("Failed to read SiteMap file using CSClient",ex);
		}
		
		// Reached only when no exception was thrown, so cacheData is set here.
		return cacheData.getSiteMap();
		
	}

}
