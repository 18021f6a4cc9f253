package com.melvaza.livesite.common.io;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facade class to aide in loading cached objects from a storage repository.
 * This allows the downstream repository to only be hit once every X period (specified as a millisecond delay in the ctor).
 * 
 */
public class CachedLoader {

    /**
     * internal map structure used to cache objects by key.
     */
    protected final Map mCache = new HashMap();
    
    /**
     * the delay between reads and object store.
     */
    protected final long mReadDelayMilis;
    
    /**
     * Log to use.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());
    
    /**
     * internal cached object.
     */
    protected class CacheEntry{
        protected String mKey = null;
        protected Object mObject = null;
        protected long mLastReadTime = 0;
        
        /**
         * @return Returns the key.
         */
        public String getKey() {
            return mKey;
        }
        /**
         * @param key The key to set.
         */
        public void setKey(String key) {
            mKey = key;
        }
        /**
         * @return Returns the object.
         */
        public Object getObject() {
            return mObject;
        }
        /**
         * @param object The object to set.
         */
        public void setObject(Object object) {
            mObject = object;
        }
        /**
         * @return Returns the lastReadTime.
         */
        public long getLastReadTime() {
            return mLastReadTime;
        }
        /**
         * @param lastReadTime The lastReadTime to set.
         */
        public void setLastReadTime(long lastReadTime) {
            mLastReadTime = lastReadTime;
        }
        
    }
    
    /**
     * external store object
     */
    public static interface ExternalStore{
        /**
         * check to see if an entry is modified since the last read. If the entry doesn't exist
         * an implementation may return true.
         * 
         * @param entry the entry to check
         * @param lastReadTime the time the asset was last read at.
         * 
         * @return if the external store's asset that is represented by entry was modified since the lastReadTime.
         */
        public boolean isObjectModified(String entry, long lastReadTime);
        
        /**
         * load the object for the specified entry.
         * @param entry
         * 
         * @return an object that represents the given entry or null if no entry exists.
         */
        public Object loadObject(String entry);
    }
    
    /**
     * Ctor for specifying the minuimum delta beteen asset reads.
     * @param readDelayMilis
     */
    public CachedLoader(long readDelayMilis){
        // Milliseconds between store checks for one key. With zero, a call is checked whenever the
        // clock has moved at least one millisecond past the last check.
        mReadDelayMilis = readDelayMilis;
    }
    
    
    /**
     * Loads the object for the key, consulting the external store at most once per read delay.
     * @param key the key of the object to load.
     * @param external the store to read from when the cached entry is stale.
     * @return the cached or freshly loaded object.
     */
    public Object load(String key, ExternalStore external){
        if(mLogger.isDebugEnabled()){
            mLogger.debug("loading: " + key);
        }
        CacheEntry entry = null;
        key.hashCode();//compute the string hash outside the lock.
        // Lookup and insert happen under one lock, so concurrent first calls for a key share a
        // single entry. This class never removes entries.
        synchronized(mCache){
            entry = (CacheEntry)mCache.get(key);
            
            if(entry == null){
                if(mLogger.isDebugEnabled()){
                    mLogger.debug("new entry: " + key);
                }
                entry = new CacheEntry();
                
                //copy the key.
                key = new String(key);
                entry.setKey(key);
                mCache.put(key, entry);
            }
        }
        
        
        Object object = null;          
        // Locking the entry, not the map, lets different keys load in parallel while callers of
        // the same key wait for one store read.
        synchronized(entry){ 
            object = entry.getObject();
            
            //check to see if we should hit the repository.
            long now = System.currentTimeMillis();
            // Example: with a delay of 5000 and a last check at 1000, the store is consulted only
            // once now exceeds 6000. The initial read time of 0 makes the first call check. A
            // delay near Long.MAX_VALUE wraps the sum negative, so every call checks.
            if((entry.getLastReadTime()+mReadDelayMilis) < now){
                if(mLogger.isDebugEnabled()){
                    mLogger.debug("read time: " + key + ", lastReadTime: " + entry.getLastReadTime() + ", now: " + now);
                }
                //read from the source if it's been modified
                if(external.isObjectModified(key, entry.getLastReadTime())){
                    if(mLogger.isDebugEnabled()){
                        mLogger.debug("reading from store: " + key);
                    }
                    object = external.loadObject(key);                
                
                    // A null result is cached too and returned until the store reports a change.
                    entry.setObject(object);   
                }
                // Updated even when nothing changed, so isObjectModified is asked at most once per
                // delay per key.
                entry.setLastReadTime(now);
            }            
        }
        
        return object;
    }
}
