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
 * InvalidationMonitor is a utility class that runs in its own
 * Thread which is responsible for executing cache purge processing on behalf of
 * the Runtime Engine. The requestor writes cache purge requests to a
 * well-known Livesite location (folder). This thread will periodically check
 * this directory and execute the purge. Request files will be identified
 * by the filename prefixed with the word 'cache'. The content of the file(s)
 * must be a set of paths, one per line reflecting the Livesite keys which must
 * be purged from cache.
 */

public class InvalidationMonitor
extends Thread
{
    /**
     * The default polling interval in seconds.
     */
    public final static long DEFAULT_POLLING_INTERVAL = 30;
    /**
     * The default max file life in minutes.
     */
    public final static long DEFAULT_PURGE_TTL = 10;
    private final Log mLogger = LogFactory.getLog(InvalidationMonitor.class);
    /**
     * Set by shutdown() and read by run() at the top of each loop; the interrupt in shutdown()
     * cuts the current sleep short.
     */
    private boolean mShutdown = false;
    private File mMonitoredDirectory;
    private DataMapping mDataMapping;
    // Time, in seconds, to sleep between checks
    private long mPollingIntervalSeconds = DEFAULT_POLLING_INTERVAL;
    private Cache mPageCache;
    private Cache mComponentCache;
    private Cache mRulesEngineCache;
    private Cache mStylesheetCache;
    /**
     * Each matcher is built from the pattern at the same position in mExclusionPatterns. It is
     * reset to a file path before every match.
     */
    private List mExclusionMatchers;
    private List mExclusionPatterns;
    /**
     * Modification time in ms of the first file in the last processed batch. Files not newer than
     * this are skipped, and later deleted once old enough.
     */
    private long mLastInvalidation = 0;
    /**
     * Age in minutes after which a skipped request file is deleted.
     */
    private long mPurgeTTLMinutes = DEFAULT_PURGE_TTL;

    /**
     * A comparator implementation to sort file listings by last modified time.
     */
    protected class FileTimeComparator implements Comparator {
        /**
         * Perform the sort algorithm by comparing file last modified time.
         *
         * @param o1 The first file
         * @param o2 The second file
         * @return < 0 if first file is older, = 0 if same time, > 0 if second file is older
         */
        public int compare(Object o1, Object o2) {
            File file1 = (File)o1;
            File file2 = (File)o2;
            // Older files sort first.
            return file1.lastModified() < file2.lastModified() ? -1 : (file1.lastModified() > file2.lastModified() ? 1 : 0);
        }
    }    

    /**
     * Create a new Cache Invalidation Monitor. Note: Thread is NOT started by
     * the constructor. The caller must make a call to start() to initialize
     * and begin the monitor.
     */
    public InvalidationMonitor()
    {
        // Empty lists mean no exclusions until setExclusionPatterns is called.
        mExclusionPatterns = new LinkedList();
        mExclusionMatchers = new LinkedList();
    }

    /**
     * inject the cache
     *
     * @param pPageCache
     */
    public void setPageCache(Cache pPageCache)
    {
        mPageCache = pPageCache;
    }

    /**
     * inject the component cache
     *
     * @param componentCache
     */
    public void setComponentCache(Cache componentCache)
    {
        mComponentCache = componentCache;
    }

    /**
     * Returns the monitoredDirectory.
     *
     * @return File
     */
    public File getMonitoredDirectory()
    {
        return mMonitoredDirectory;
    }

    /**
     * Sets the monitoredDirectory.
     *
     * @param pMonitoredDirectory
     */
    public void setMonitoredDirectory(File pMonitoredDirectory)
    {
        mMonitoredDirectory = pMonitoredDirectory;
    }

    /**
     * Inject the data mapping whose pages are invalidated and reset.
     */
    public void setDataMapping(DataMapping pDataMapping)
    {
        mDataMapping = pDataMapping;
    }

    /**
     * Returns the pollingIntervalSeconds.
     *
     * @return long
     */
    public long getPollingIntervalSeconds()
    {
        return mPollingIntervalSeconds;
    }

    public void setPurgeTTLMinutes(long purgeTTLMinutes) {
		mPurgeTTLMinutes = purgeTTLMinutes;
	}

	/**
     * Perform a graceful shutdown and interrupt the thread.
     */
    public void shutdown()
    {
        mShutdown = true;
        // Wakes run() from its sleep so the flag is seen without waiting out the polling interval.
        interrupt();
        if (mLogger.isInfoEnabled())
        {
        	mLogger.info("shutdown: successfully shutdown InvalidationMonitor.");
        }
    }

    /**
     * The actual processing which runs in its own thread. The monitor will
     * periodically check the specified configuration directory for the presence
     * of cache request files. If a file is found it will be renamed with a
     * "processing." prefix and then processed.
     *
     * @see java.lang.Thread#run()
     */
    public void run()
    {
        if (mLogger.isDebugEnabled())
        {
        	mLogger.debug("run: starting invalidation monitor.");
        }

        // Read once, so changing the interval after start does not affect a running monitor.
        long pollingInterval = getPollingIntervalSeconds();
        
        
        // Only the startup logging depends on the directory existing; the loop runs either way.
        File monitoredDirectory = getMonitoredDirectory();
        if (monitoredDirectory.exists())
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("run: using cache invalidation file directory: " + monitoredDirectory.getAbsolutePath());
            	mLogger.debug("run: using polling interval: " + Long.toString(pollingInterval)+"s");
            }
            if (mLogger.isInfoEnabled())
            {
            	mLogger.info("run: successfully started InvalidationMonitor.");

            }
        }

        while (mShutdown == false)
        {
            // Holds the data mapping lock for the whole batch. processCacheFile takes the same
            // lock again, which Java monitors allow.
            synchronized (mDataMapping)
            {
                try
                {
                    if (mLogger.isDebugEnabled())
                    {
                    	mLogger.debug("run: checking for cache files " + monitoredDirectory.getAbsolutePath());
                    }
                    // The name pattern needs 'cache.' and at least one more character. Files
                    // renamed with the 'processing.' prefix start differently.
                    List cacheFiles = getIncludedFiles(FileUtil.getFiles(monitoredDirectory,"cache\\..+"));
                    for (Iterator iter=cacheFiles.iterator();iter.hasNext();)
                    {
                        File cacheFile = (File)iter.next();
                        try
                        {
                            processCacheFile(cacheFile);
                        }
                        catch (Exception e)
                        {
                            mLogger.error("error processing cache file " + cacheFile.getAbsolutePath(), e);
                        }
                    }   
                                     
                    if(cacheFiles.size() > 0)
                    {
                    	// The list is sorted oldest first, so this records the oldest processed
                    	// file's time.
                    	mLastInvalidation = ((File)cacheFiles.get(0)).lastModified();
                    }
                }
                catch (Exception e)
                {
                	// Failures are logged, not rethrown, so the thread keeps polling.
                	mLogger.error("error checking cache files", e);
                }
            }

            try
            {
                // Seconds to milliseconds: the default of 30 gives 30000 ms.
                Thread.sleep(pollingInterval * 1000);
            }
            catch (InterruptedException ie)
            {
                // Interrupt handled on each iteration.
            }

        } // while
    } // run

    /**
     * Method to sift through unqualified invalidation file names and return a
     * list of qualified files (processible) which have timestamps later than
     * the last invalidation and have not violated any exclustion patterns.
     *
     * @param cacheFiles List
     * @return List
     */
    protected List<File> getIncludedFiles(File[] cacheFiles)
    {
    	List<File> files = new ArrayList<File>();
        // A null array yields an empty list.
        for(int cnt = 0; cacheFiles != null && cnt < cacheFiles.length; cnt++)
        {
        	File f = cacheFiles[cnt];
        	String path = f.getAbsolutePath();
        	
            // check if it has violated any exclusion rules
            boolean exclude = false;
            // compare against each exclusion pattern and utilize if matched
            for (Iterator i = mExclusionMatchers.iterator(); i.hasNext() && exclude == false; )
            {
                Matcher m = (Matcher)i.next();
                // matches() needs the pattern to cover the whole absolute path, not just the file
                // name. The age test in the else branch sits inside this loop, so it runs only
                // when at least one exclusion pattern is set.
                if (m.reset(path).matches()) //NOPMD
                {
                    if (mLogger.isDebugEnabled())
                    {
                    	mLogger.debug("isExcludedFile: exclusion found - matched pattern: " + m.pattern().toString() + " to path: " + path);
                    }
                    exclude = true;
                }
                else if(f.lastModified() <= mLastInvalidation)
                {
               	 	if (mLogger.isDebugEnabled())
                    {
	                      mLogger.debug("File is older that last invalidation(" + new Date(mLastInvalidation) + ") file time: " + new Date(f.lastModified()) +" "+ path);
                    }
                 	exclude = true;
                 	// Whole minutes, rounded down: a file modified 9 min 59 s ago counts as 9 and
                 	// is kept under the default TTL of 10.
                 	long life = (System.currentTimeMillis()-f.lastModified())/60000;
                 	if(life >= mPurgeTTLMinutes)
                 	{
						 if (mLogger.isDebugEnabled())
	                     {
						       mLogger.debug("file past purge interval ("+mPurgeTTLMinutes+") file time: " + new Date(f.lastModified()) + " " + path);
	                     }
						 // A failed delete is only logged; the file stays excluded and is tried
						 // again on the next poll.
						 if (!f.delete()) 
						 {
						    mLogger.warn("unable to purge "+f.getAbsolutePath());
						 }
                 	}
               	         
                }
            }
            if(exclude == false)
            {
            	// Renamed in the same directory so the next scan for 'cache.' files passes over
            	// it. The renamed path is what gets returned.
            	File fileInProc = new File(f.getParent(),"processing."+f.getName());
            	boolean renamed = f.renameTo(fileInProc);
            	if(renamed && mLogger.isDebugEnabled())
            	{
            		mLogger.debug("renamed file " + path + " to " + fileInProc.getAbsolutePath());
            	}
            			

           		if (mLogger.isDebugEnabled())
                 {
                 	 mLogger.debug("Cache File will be processed (" + new Date(mLastInvalidation) + ") file time: " + new Date(f.lastModified()) +" "+ path);
                 }
                /* we have a file to process, remember it */
            	if (renamed)
            	{
            		files.add(fileInProc);
            	}
            	else
            	{
            		mLogger.warn("unable to rename " + path);
            	}
            }
            // Sort files by modification time ascending.
            Collections.sort(files, new FileTimeComparator());
        }
        return files;
    }
    
    /**
     * Process a single cache config file. Parse the content of the file and
     * assemble a set of Livesite keys that are provided by a set of paths, one
     * per line. Each line is processed individually and the pages matching
     * the resulting keys are invalidated in the data mapping. The rules engine
     * and stylesheet caches are cleared afterwards.
     *
     * @param f The cache configuration file
     * @throws IOException on error 
     */
    public synchronized void processCacheFile(File f)
    throws IOException
    {
        String line;
        BufferedReader in = null;
        // Keys are collected so the data mapping is reset once for the whole file, after every
        // page has been invalidated.
        List<Key> siteNameList = new ArrayList<Key>();
        boolean clearAliasCache = false;
        try
        {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            if (mLogger.isDebugEnabled())
            {
            	mLogger.debug("processCacheFile: processing file: " + f.getCanonicalPath());
            }
            // Same lock as run(). It is taken here too because this method is public and can be
            // called on its own.
            synchronized(mDataMapping)
            {	
	            while ((line = in.readLine()) != null)
	            {
	                // Lines of zero or one character are skipped, which drops blank lines.
	                if (line.length() > 1)
	                {
	                    if (mLogger.isDebugEnabled())
	                    {
	                        mLogger.debug("line "+line);
	                    }
	                    // Checked on the raw line before key parsing, so a path the parser rejects
	                    // can still trigger the alias cache clear.
	                    if (line.endsWith("default.sitemap"))
	                    { 
	                        //clear the sitemap alias cache when any sitemap file cached
	                        clearAliasCache = true;
	                    }
	                    // Returns null for lines that are not a .page, .site or .sitemap path
	                    // under a sites folder.
	                    LivesiteKey k = LivesiteKey.getKeyFromPath(line);
	                    if (k != null)
	                    {
	                        siteNameList.add(k);
	                        mDataMapping.invalidatePage(k);
	                    }
	                    else
	                    {
	                    	mLogger.warn("Invalid path: " + line);
	                    }
	                }
	            }
	            // Runs even when no line gave a key; the list is then empty.
	            mDataMapping.reset(siteNameList);            
            }

            // The rules engine and stylesheet caches are cleared in full for every file. Their
            // keys do not name pages, so they cannot be purged by path.
            synchronized (mRulesEngineCache)
            {
                mRulesEngineCache.clear();
                if (mLogger.isDebugEnabled())
                {
                	mLogger.debug("processCacheFile: Rules engine cache cleared");
                }
            }

            synchronized (mStylesheetCache)
            {
                mStylesheetCache.clear();
                if (mLogger.isDebugEnabled())
                {
                	mLogger.debug("processCacheFile: Stylesheet cache cleared");
                }
            }

            if (clearAliasCache )
            {
                BaseSiteMap.clearAliasCache();
                if (mLogger.isDebugEnabled())
                {
                	mLogger.debug("processCacheFile: SiteMap alias cache cleared");
                }
            }
        						
            if (mLogger.isDebugEnabled()) 
            {
                mLogger.debug("**********************************************************");
				mLogger.debug("processCacheFile: Page cache:\n " + mPageCache.toString());
            	mLogger.debug("processCacheFile: Component cache:\n " + mComponentCache.toString());
            	mLogger.debug("**********************************************************");
            }           
        }
        finally
        {
            // Closing in finally releases the file even when a line or a cache call throws.
            if (in != null)
            {
                in.close();
            }
        }
     }

    /**
     * Inject the polling interval time.
     *
     * @param pPollingIntervalSeconds The polling interval
     */
    public void setPollingIntervalSeconds(long pPollingIntervalSeconds)
    {
        // Zero would make the loop poll without pausing, and a negative value makes Thread.sleep
        // throw, so both fall back to 30.
        if (pPollingIntervalSeconds <= 0)
        {
            mLogger.warn("setPollingIntervalSeconds: missing or invalid value for pollingIntervalSeconds, using default: " + InvalidationMonitor.DEFAULT_POLLING_INTERVAL);
            mPollingIntervalSeconds = DEFAULT_POLLING_INTERVAL;
        }
        else
        {
            mPollingIntervalSeconds = pPollingIntervalSeconds;
        }
    }

    /**
     * Returns the exclusionPatterns.
     *
     * @return the exclusionPatterns
     */
    public List getExclusionPatterns()
    {
        return mExclusionPatterns;
    }

    /**
     * Sets the exclusionPatterns.
     * @param patterns the exclusionPatterns to set
     */
    public void setExclusionPatterns(List patterns)
    {
        // Null clears both existing lists in place.
        if (patterns == null)
        {
            mExclusionPatterns.clear();
            mExclusionMatchers.clear();
        }
        else
        {
            // The caller's list is kept, not copied, and getExclusionPatterns returns that same
            // list.
            mExclusionPatterns = patterns;
            mExclusionMatchers.clear();

            // build the list of compiled patterns and initialized matchers.
            for (Iterator i = mExclusionPatterns.iterator();i.hasNext();)
            {
                Object o = i.next();
                // Pattern objects keep their own flags. Anything else is turned into a string and
                // compiled case-insensitively.
                if (Pattern.class.isAssignableFrom(o.getClass()))
                {
                    mExclusionMatchers.add(((Pattern)o).matcher("")); //NOPMD
                }
                else
                {
                    mExclusionMatchers.add(Pattern.compile(o.toString(), Pattern.CASE_INSENSITIVE).matcher(""));
                }
            }
        }
    }

    /**
     * Inject the rules engine cache.
     */
    public void setRulesEngineCache(Cache rulesEngineCache)
    {
        this.mRulesEngineCache = rulesEngineCache;
    }

    /**
     * Inject the stylesheet cache
     */
    public void setStylesheetCache(Cache stylesheetCache)
    {
        this.mStylesheetCache = stylesheetCache;
    }
    
}
