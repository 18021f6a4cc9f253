package com.melvaza.livesite.runtime.cache;

/**
 * Matcher of cache keys that a JCS auxiliary cache is handed. JCS 1.3 hands none; the type
 * only names what {@link NoOpAuxiliaryCache#setKeyMatcher} accepts.
 */
public interface IKeyMatcher {
}
