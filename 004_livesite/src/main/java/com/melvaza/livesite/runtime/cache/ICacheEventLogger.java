package com.melvaza.livesite.runtime.cache;

/**
 * Logger of cache events that a JCS auxiliary cache is handed. JCS 1.3 hands none; the type
 * only names what {@link NoOpAuxiliaryCache#setCacheEventLogger} accepts.
 */
public interface ICacheEventLogger {
}
