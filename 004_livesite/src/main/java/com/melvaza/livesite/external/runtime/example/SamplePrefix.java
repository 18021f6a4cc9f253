package com.melvaza.livesite.external.runtime.example;

import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * Simple prefix generator that counts accesses
 * and a dummy prefix that does nothing
 *
 */
public class SamplePrefix
{
    /**
      * Used to report log output.
      */
     private final Log mLogger = LogFactory.getLog(getClass());
     
    /**
     * Static, so one count is shared by every instance; reads and updates go through mLock.
     */
    private static int mAccessCnt = 0;
    protected static ReentrantWriterPreferenceReadWriteLock mLock = new ReentrantWriterPreferenceReadWriteLock();


    /**
     * Prefix that logs and increments the access counter
     */
    public Document access(RequestContext context)
    {
        try
        {
            mLock.readLock().acquire();
            // Logs the count before it is incremented, so the first call reports 0.
            mLogger.error("Access ["+mAccessCnt+"]");
        }
        catch (Exception e)
        {
            mLogger.error("Failed to read", e);
        }
        finally
        {
            mLock.readLock().release();
        }

        try
        {
            mLock.writeLock().acquire();
            mAccessCnt ++;
        }
        catch (Exception e)
        {
            mLogger.error("Failed to write", e);
            return null;
        }
        finally
        {
            mLock.writeLock().release();
        }
        // Always returns null, whether or not the increment succeeded.
        return  null;
    }

    /**
     * Generator that does nothing, useful as another prototype
     */
    public Document dummy(RequestContext context)
    {
        // Always returns null.
        return  null;
    }
}
