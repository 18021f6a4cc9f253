/*
 * Runs as a background thread that polls one directory for cache-invalidation files, each listing
 * one repository path per line, and clears the runtime caches those paths affect. On each poll it
 * holds a lock on the shared DataMapping while getIncludedFiles picks the candidates, renames them
 * with a processing. prefix and returns them oldest first. processCacheFile then reads each file
 * twice, first invalidating pages and resetting the mapping, then refreshing page aliases, before
 * clearing the rules engine and stylesheet caches and deleting the file. The directory, data
 * mapping and caches must all be set before start.
 */
package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.runtime.DataMapping;
import com.melvaza.livesite.runtime.model.impl.BaseSiteMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class monitors the file system for cache files. These cache files list the paths
 * of any pages and components that should be invalidated in the content cache. As this invalidates any
 * cache related to the object, all cache entries related to these paths will be removed (all locales, user profiles, etc).
 */
public class InvalidationMonitor extends Thread {

	/**
	 * Seconds between polls; setPollingIntervalSeconds falls back to it for zero or negative
	 * values.
	 */
	public static final long DEFAULT_POLLING_INTERVAL = 30; //seconds
	/**
	 * Minutes a file dated at or before the last invalidation is kept before getIncludedFiles
	 * deletes it.
	 */
	public static final long DEFAULT_PURGE_TTL = 10; //minutes
	
	private final Log mLogger = LogFactory.getLog(InvalidationMonitor.class);

	/**
	 * Set by shutdown; run checks it once per cycle, before each scan.
	 */
	private boolean mShutdown = false;
	private File mMonitoredDirectory;
	private DataMapping mDataMapping;
	private long mPollingIntervalSeconds = DEFAULT_POLLING_INTERVAL;
	private Cache mPageCache;
	private Cache mComponentCache;
	private Cache mRulesEngineCache;
	private Cache mStylesheetCache;
	/**
	 * One reusable Matcher per exclusion pattern, rebuilt by setExclusionPatterns and reset
	 * against each file path in turn.
	 */
	private List mExclusionMatchers;
	private List mExclusionPatterns;  
	/**
	 * Modification time, in milliseconds, of the oldest file handled in the latest poll that found
	 * any; zero until then.
	 */
	private long mLastInvalidation = 0; 
	private long mPurgeTTLMinutes = DEFAULT_PURGE_TTL;
	
	/**
	 * Orders files by modification time, ascending, so the oldest comes first.
	 */
	protected class FileTimeComparator implements Comparator {
		
		public int compare(Object o1, Object o2){
			return Long.compare(((File)o1).lastModified(), ((File)o2).lastModified());
		}
	}
		
	public InvalidationMonitor() {
		mExclusionPatterns = new LinkedList();
		mExclusionMatchers = new LinkedList();
	}
	
	public void setPageCache(Cache pPageCache) {
		this.mPageCache = pPageCache;
	}

	public void setComponentCache(Cache pComponentCache) {
		this.mComponentCache = pComponentCache;
	}

	public File getMonitoredDirectory() {
		return mMonitoredDirectory;
	}

	public void setMonitoredDirectory(File pMonitoredDirectory) {
		mMonitoredDirectory = pMonitoredDirectory;
	}
	
	public void setDataMapping(DataMapping pDataMapping) {
		this.mDataMapping = pDataMapping;
	}

	public long getPollingIntervalSeconds() {
		return mPollingIntervalSeconds;
	}
	
	public void setPurgeTTLMinutes(long purgeTTLMinutes) {
		this.mPurgeTTLMinutes = purgeTTLMinutes;
	}
	
	/**
	 * The interrupt cuts the current sleep short, so the loop sees the flag without waiting out
	 * the polling interval; a scan already under way still finishes.
	 */
	public void shutdown() {
		mShutdown = true;
		//interrupt from sleep
		this.interrupt();
		if (mLogger.isInfoEnabled()) {
			mLogger.info("shutdown: successfully shutdown InvalidationMonitor.");
		}
	}

	/**
	 * Start the monitoring thread.
	 */
	public void run() {
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("run: starting invalidation monitor.");
		}
		// Read once, so calling setPollingIntervalSeconds after start has no effect on a running
		// thread.
		final long pollingInterval = getPollingIntervalSeconds();

		File monitoredDirectory = getMonitoredDirectory();

		// This check only gates the startup log messages; the loop below runs whether or not the
		// directory exists.
		if (monitoredDirectory.exists()) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("run: using cache invalidation file directory: " +
						monitoredDirectory.getAbsolutePath());
				mLogger.debug("run: using polling interval: " + pollingInterval + "s");
			}

			if (mLogger.isInfoEnabled()) {
				mLogger.info("run: successfully started InvalidationMonitor.");
			}
		}

		// The DataMapping lock covers the scan and all processing but is released before the
		// sleep, so other code synchronizing on the same mapping waits only while files are
		// handled.
		while (!mShutdown){
			// lock the data mapping while the cache files are processed
			synchronized (mDataMapping) {
				try{
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("run: checking for cache files " + monitoredDirectory.getAbsolutePath());
					}

					// The regex passed to FileUtil.getFiles names both fresh cache.* files and
					// processing.* files left by an earlier cycle.
					List cacheFiles = getIncludedFiles(FileUtil.getFiles(monitoredDirectory,"(cache|processing)\\..+"));

					long oldestTime = cacheFiles.size() > 0 ? ((File)cacheFiles.get(0)).lastModified() : 0;
					for (Iterator iter = cacheFiles.iterator(); iter.hasNext();) {
						// If processCacheFile throws, the rest of this cycle's files are skipped;
						// they already carry the processing. prefix and are picked up as they
						// stand on the next poll.
						processCacheFile((File)iter.next());
					}

					// The list is sorted oldest first, so this is the oldest file's time, read
					// before processCacheFile deleted the file.
					if(cacheFiles.size() > 0) 
						mLastInvalidation = oldestTime;
				} catch (Exception e) {
					// Any failure is logged and the thread carries on to the next poll instead of
					// ending.
					mLogger.error("error checking cache files", e);
				}
			} //end synchronized on mDataMapping
			
			try {
				// With the default 30 seconds this sleeps 30000 ms.
				Thread.sleep(pollingInterval * 1000);
			} catch (InterruptedException e) {
				// do nothing
			}

		}
	}

	/**
	 * Builds the list of files to process; a null array yields an empty list. A file whose
	 * absolute path fits an exclusion matcher is dropped. When a matcher does not fit, a file not
	 * newer than mLastInvalidation is dropped too, and deleted once its age reaches the purge TTL.
	 * Each remaining file is renamed to processing.name unless already so prefixed, and the
	 * renamed file is what enters the list.
	 */
	protected List<File> getIncludedFiles(File[] cacheFiles) {
		List<File> files = new ArrayList<File>();
		Matcher m = null;
		for (int cnt = 0; (cacheFiles != null) && (cnt < cacheFiles.length); ++cnt) {
			File f = cacheFiles[cnt];
			final String path = f.getAbsolutePath();
			boolean exclude = false;
			for (Iterator i = mExclusionMatchers.iterator(); i.hasNext() && !exclude; ) {
				m = (Matcher)i.next();
                if (m.reset(path).matches()) {
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("isExcludedFile: exclusion found - matched pattern: " + m.pattern().toString() + " to path: " + path);
					}
					exclude = true;
				} else {
					if (f.lastModified() <= mLastInvalidation) {
						if (mLogger.isDebugEnabled()) {
							mLogger.debug("File is older that last invalidation(" + new Date(mLastInvalidation) + ") file time: " + new Date(f.lastModified()) + " " + path);
						}
				        // what is the lifetime of the file?
				        long life = (System.currentTimeMillis() - f.lastModified()) / (1000 * 60);

				        // Age is in whole minutes, rounded down: a file modified 9 min 59 s ago
				        // gives 9 and survives a 10-minute TTL, one modified 10 min ago gives 10
				        // and is deleted.
				        if (life >= mPurgeTTLMinutes) {
					        if (mLogger.isDebugEnabled()) {
					        	mLogger.debug("file past purge interval (" + mPurgeTTLMinutes + ") file time: " + new Date(f.lastModified()) + " " + path);
					        }
					        // force garbage collection before trying to purge the file
					        System.gc();
					        // A failed delete is only logged; the file is still excluded from this
					        // poll.
					        if (!f.delete()) {
					            mLogger.warn("unable to purge " + f.getAbsolutePath());
					        }
				        }
						exclude = true;
					}
 				}
			}
			if (!exclude) {
				File fileInProc = null;
				// A file already named processing.* is taken as it is; otherwise cache.x becomes
				// processing.cache.x in the same directory.
				if (f.getName().startsWith("processing")) {
				    fileInProc = f;
				} else {
					fileInProc = new File(f.getParent(), "processing." + f.getName());
				}
	            // The reference comparison marks the already-prefixed case, so no rename is
	            // attempted for it.
	            boolean renamed = fileInProc == f || f.renameTo(fileInProc);
	            if (renamed) {
	            	if (mLogger.isDebugEnabled()) mLogger.debug("renamed file " + path + " to " + fileInProc.getAbsolutePath());
	            }
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Cache File will be processed (" + new Date(mLastInvalidation) + ") file time: " + new Date(f.lastModified()) + " " + path);
				}
				if (renamed) {
					files.add(fileInProc);
				} else {
					mLogger.warn("unable to rename " + path);
				}
			}

			// The list is re-sorted after each file is considered, so it is in ascending time
			// order when returned, which run relies on when reading the first entry's time.
			Collections.sort(files, new FileTimeComparator());
		}
		return files;
	}
	
	/**
	 * Process a file scheduled for cache invalidation.
	 * 
	 * @param f the file to be processed.
	 *
	 * @throws IOException if the file cannot be read
	 */
	public synchronized void processCacheFile(final File f) throws IOException {
		BufferedReader in = null;
        // Keys of site and sitemap files seen in the first pass; they reach mDataMapping.reset
        // only after every line has been invalidated.
        List<Key> siteNameList = new ArrayList<Key>();
		LivesiteKey livesiteKey;
        // Set by any line ending in default.sitemap; acted on once, after both passes.
        boolean clearAliasCache = false;
                
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("processCacheFile: processing file: " + f.getCanonicalPath());
			}

			//we need to modify the data mapping in order, so lock
			synchronized (this.mDataMapping) {
                //first pass: invalidate every listed path
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Lines of zero or one character are ignored; anything longer is treated as a
                    // path.
                    if(line.length() > 1) { //skip blank lines
                        if(mLogger.isDebugEnabled()) {
                            mLogger.debug("line " + line);
                        }

                        if(line.endsWith("default.sitemap")) {
                            clearAliasCache = true;
                        }

                        // invalidate CDC FURLs bound to this DCR category
                        if(line.endsWith("ci-furl.mapping")) {
                            // strip the file name to get the category type path
                            String categoryTypeRelativePath = line.substring(0, line.lastIndexOf("/"));
                            // Example: a line a/b/ci-furl.mapping gives category path a/b, and the
                            // full line is passed as the second argument.
                            mDataMapping.invalidateDCRFURLAndRecreate(categoryTypeRelativePath, line);
                        }

                        if (line.endsWith(".trackermap")) {
                        	// Only the name after the last slash is passed on: a/b/site.trackermap
                        	// gives site.trackermap; a line with no slash is passed whole, since
                        	// lastIndexOf returns -1.
                        	String ecTrackerRelativePath = line.substring(line.lastIndexOf("/")+1);
                        	mDataMapping.invalidateECTrackerAndRecreate(ecTrackerRelativePath);
                        }

                        // A path that yields no key is logged and skipped, but the FURL and
                        // tracker steps above have already run for it.
                        livesiteKey = LivesiteKey.getKeyFromPath(line);
                        if (livesiteKey != null) {					
                            // A default.sitemap line is both a site to reset and a page key to
                            // invalidate.
                            if(line.endsWith("default.site") || line.endsWith("default.sitemap")) {
                                siteNameList.add(livesiteKey);
                            }
                            
                            mDataMapping.invalidatePage(livesiteKey);
                        } else {
                            mLogger.warn("Invalid path: " + line);
                        }
                    }
                }
                //we need to reset the DataMapping
                mDataMapping.reset(siteNameList);

                //second pass: refresh the page alias cache for listed pages
				//open a new in, so we can read twice.
				in.close();
				in = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));			
                // Only lines ending in .page that yield a key refresh their alias entry, and this
                // runs after reset has completed.
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    livesiteKey = LivesiteKey.getKeyFromPath(line);
                    if (livesiteKey != null) {
						if(line.endsWith(".page")) {
							mDataMapping.refreshPageAliasCache(livesiteKey, line);	
						}
				    }				 
                }				
			} //end synchronized(mDataMapping)

			// The rules engine and stylesheet caches are cleared entirely for every processed
			// file, whatever paths it lists.
			synchronized (mRulesEngineCache) {
                mRulesEngineCache.clear();
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("processCacheFile: Rules engine cache cleared");
				}
			}

            synchronized (mStylesheetCache) {
                mStylesheetCache.clear();
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("processCacheFile: Stylesheet cache cleared");
				}
			}

            //clear alias cache after the data mapping has been reset
            if(clearAliasCache) {
                BaseSiteMap.clearAliasCache();
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("processCacheFile: SiteMap alias cache cleared");
				}				
            }
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("**********************************************************");
				mLogger.debug("processCacheFile: Page cache:\n " + mPageCache.toString());
				mLogger.debug("processCacheFile: Component cache:\n " + mComponentCache.toString());
				mLogger.debug("**********************************************************");
			}


		} finally {
			if (in != null) {
				in.close();
			}

            // Because the delete sits in finally, the file is removed even when processing threw,
            // so a failing file is not processed again while its exception still reaches run.
            System.gc();
			// cache file no longer needed
			if (!f.delete()) {
				mLogger.warn("Cannot delete deploy cache file: " +
						f.getAbsolutePath());
			}
		}
	}

	public void setPollingIntervalSeconds(long pPollingIntervalSeconds) {
		// Zero or negative values, such as an unset 0, fall back to 30 seconds.
		if (pPollingIntervalSeconds <= 0) {
		    mLogger.warn("setPollingIntervalSeconds: missing or invalid value for pollingIntervalSeconds, using default: " + DEFAULT_POLLING_INTERVAL);
			this.mPollingIntervalSeconds = DEFAULT_POLLING_INTERVAL;
		} else {
			this.mPollingIntervalSeconds = pPollingIntervalSeconds;
		}

	}
	
	public List getExclusionPatterns() {
		return mExclusionPatterns;
	}

	/**
	 * Null empties both lists. Otherwise the given list is kept and one Matcher built per entry:
	 * Pattern objects keep their own flags, anything else is compiled from toString()
	 * case-insensitively, so .*tmp.* also matches /d/CACHE.TMP.
	 */
	public void setExclusionPatterns(List patterns) {
		if (patterns == null) {
			mExclusionPatterns.clear();
			mExclusionMatchers.clear();
		} else {
			mExclusionPatterns = patterns;
			mExclusionMatchers.clear();
			Object o;
			for (Iterator i = mExclusionPatterns.iterator(); i.hasNext(); ) {
				o = i.next();				
				if (Pattern.class.isAssignableFrom(o.getClass())){
					mExclusionMatchers.add(((Pattern)o).matcher(""));
				} else {
					mExclusionMatchers.add(Pattern.compile(o.toString(), Pattern.CASE_INSENSITIVE).matcher("")); 
				}
			}
		}
	}		
	
	public void setRulesEngineCache(Cache rulesEngineCache) {
		mRulesEngineCache = rulesEngineCache;
	}

	public void setStylesheetCache(Cache stylesheetCache) {
		mStylesheetCache = stylesheetCache;
	}
}
