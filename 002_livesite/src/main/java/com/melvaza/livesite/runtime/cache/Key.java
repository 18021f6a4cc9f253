package com.melvaza.livesite.runtime.cache;

/**
 * Abstract key implementation which allows calculation
 * of the index based upon the key hash and supplied pool size.
 */
public abstract class Key {
    /**
     * Gets the pool index.
     * @param poolSize the number of caches in the pool
     * @return the index from a pool.
     */
    public int getPoolIndex(int poolSize) {
        int hc = hashCode();
        // Negating the remainder keeps negative hashes off negative indexes: hash -7 with a pool of 3
        // gives -(-7 % 3) = 1.
        return (hc < 0) ? -(hc % poolSize) : hc % poolSize;
    }
}
