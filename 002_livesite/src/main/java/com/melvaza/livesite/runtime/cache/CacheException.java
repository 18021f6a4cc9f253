package com.melvaza.livesite.runtime.cache;

/**
 * Thrown when a cache cannot add, remove or clear its entries. Unchecked, since clear() throws it
 * without declaring it.
 */
public class CacheException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public CacheException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CacheException(Throwable cause)
    {
        super(cause);
    }
}
