package com.melvaza.livesite.common.concurrent;

import java.util.HashMap;
import java.util.Map;

/**
 * Useful when an object or class is required for synchronization but a string
 * is really what is needed. This deals with all of the annoyances of using
 * string literals in sync blocks. For example in order to ensure a piece of
 * code executes only one thread at a time you would ordinarily do synchronized
 * (&quot;someName&quot;) { // do something }. However if someone else in another
 * class (or another jar file) also uses &quot;someName&quot; you may end up
 * with an improper locking. for example class X: synchronized (&quot;
 * someName&quot;) {code here} class Y: synchronized (&quot;someName&quot;)
 * {code here}
 */
public class StringLock {
    /**
     * Map of all locks.
     */
    protected static Map<String, StringLock> sLocks;

    /**
     * String used to make the lock.
     */
    protected final String mString;

    /**
     * use the default HashMap static init-ctor.
     */
    static {
        // Starts with room for 1024 keys at load factor 0.5, so the table first resizes after 512
        // locks. This class never removes an entry, so every distinct string asked for stays
        // mapped.
        sLocks = new HashMap<String, StringLock>(1024, .5f);
    }

    /**
     * Protected init-ctor.
     * 
     * @param string used as a lock key.
     */
    protected StringLock(String string) {
        mString = string;
    }

    /**
     * Public method for obtaining the lock object for a given string. Two
     * strings that are equal should result in the same StringLock object being
     * returned.
     * 
     * @param string used to construct the lock object.
     * @return a lock object unique to the string passed in.
     */
    public static StringLock get(String string) {
        // Lock object for the string that was passed in, return this lock with
        // is unique to the string.
        StringLock lock = null;

        // Base string used for locking. Possibly a clone of string, but will be
        // the unique string used in the map of locks and equal by reference.
        String myString = null;

        // Check string passed in for null.
        if (null != string) {
            myString = string;
            // Computes and caches the string's hash before taking the map lock, so the lookup
            // inside the lock does less work.
            myString.hashCode();
        }

        // Check the map for existing lock object.
        synchronized (sLocks) {
            // A null string is a valid key because HashMap accepts null, so all null callers share
            // one lock whose string is null.
            lock = sLocks.get(myString);
        }

        // No lock found, attempt to create one.
        if (null == lock) {
            // Get unique string.
            if (null != string) {
                // The map keeps the interned copy, so the string held by a lock is the pooled
                // instance and is the same reference for equal text.
                myString = new String(string).intern();
                myString.hashCode();
            }

            // Create a new lock with the unique string.
            lock = new StringLock(myString);

            // Add to the map of locks, but someone else could have snuck one in
            // before us.
            synchronized (sLocks) {
                // Another thread may have stored a lock between the two synchronized blocks.
                // Rechecking under the lock and keeping the winner makes equal strings always get
                // the same StringLock.
                StringLock otherThreadLock = sLocks.get(myString);
                if (null == otherThreadLock) {
                    sLocks.put(myString, lock);
                } else {
                    lock = otherThreadLock;
                }
            }
        }

        // Return the lock.
        return lock;
    }

    /**
     * Returns the string value of lock of which this is a synonym
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return mString;
    }

    /**
     * Returns the hash code of the string value of this
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return (mString == null ? 0 : mString.hashCode());
    }

    /**
     * Equivalent lock if it's underlying string are equivalent.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The exact class is compared, so a subclass instance never equals a StringLock even with
        // the same string.
        if (obj == null || (this.getClass() != obj.getClass()))
            return false;
        StringLock other = (StringLock) obj;

        if (mString != null) {
            return mString.equals(other.mString);
        }

        else {
            return other.mString == null;
        }
    }


}
