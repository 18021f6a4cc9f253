package com.melvaza.livesite.web;

import com.melvaza.livesite.common.spring.XMLMessageResources;
import com.melvaza.livesite.common.web.LabelValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides a canonical list of common cache time values with localized labels.
 * <p>
 * All of the cache times are in seconds.
 * </p>
 * <p>
 * Some cache times use an "illegal" value for their string keys to indicate special behavior (for instance -1 means the
 * cache is valid until a publish).
 * </p>
 */
public final class CacheTimeList {

    private CacheTimeList() {

    }

    private static final String MESSAGE_RESOURCE_CONTAINER_PROPERTIES_CACHE_TIME_PREFIX = "ComponentProperties.Container.CacheTimeOptions.";

    /**
     * Not a duration: a cache entry with this value stays valid until a publish.
     */
    private static final String CACHE_TIME_UNTIL_PUBLISHED = "-1";

    /**
     * Zero seconds means the result is not cached.
     */
    private static final String CACHE_TIME_DO_NOT_CACHE = "0";

    private static final String CACHE_TIME_60_SECONDS = "60";

    private static final String CACHE_TIME_300_SECONDS = "300";

    private static final String CACHE_TIME_600_SECONDS = "600";

    private static final String CACHE_TIME_1800_SECONDS = "1800";

    private static final String CACHE_TIME_3600_SECONDS = "3600";

    /**
     * The larger values in hours and days: 21600 is 6 hours, 43200 is 12 hours, 86400 is 1 day,
     * 604800 is 7 days and 2592000 is 30 days.
     */
    private static final String CACHE_TIME_21600_SECONDS = "21600";

    private static final String CACHE_TIME_43200_SECONDS = "43200";

    private static final String CACHE_TIME_86400_SECONDS = "86400";

    private static final String CACHE_TIME_604800_SECONDS = "604800";

    private static final String CACHE_TIME_2592000_SECONDS = "2592000";

    /**
     * Retrieves a list of common cache times in seconds.
     * 
     * @param msgResources
     *            The application's message resources.
     * @param locale
     *            The client's locale.
     * @return A list of cache times.
     */
    public static List getCacheTimes(XMLMessageResources msgResources, Locale locale) {
        final String keyPrefix = MESSAGE_RESOURCE_CONTAINER_PROPERTIES_CACHE_TIME_PREFIX;
        // The capacity matches the twelve entries added below. The list is rebuilt on each call,
        // so callers may modify it.
        List cacheTimes = new ArrayList(12);
        // Entries are ordered special values first, then increasing durations. Each label is
        // looked up from the key prefix plus the seconds value, for example
        // ComponentProperties.Container.CacheTimeOptions.3600.
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_UNTIL_PUBLISHED),
                CACHE_TIME_UNTIL_PUBLISHED));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_DO_NOT_CACHE),
                CACHE_TIME_DO_NOT_CACHE));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_60_SECONDS),
                CACHE_TIME_60_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_300_SECONDS),
                CACHE_TIME_300_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_600_SECONDS),
                CACHE_TIME_600_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_1800_SECONDS),
                CACHE_TIME_1800_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_3600_SECONDS),
                CACHE_TIME_3600_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_21600_SECONDS),
                CACHE_TIME_21600_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_43200_SECONDS),
                CACHE_TIME_43200_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_86400_SECONDS),
                CACHE_TIME_86400_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_604800_SECONDS),
                CACHE_TIME_604800_SECONDS));
        cacheTimes.add(new LabelValueBean(msgResources.getMessage(locale, keyPrefix + CACHE_TIME_2592000_SECONDS),
                CACHE_TIME_2592000_SECONDS));
        return cacheTimes;
    }

}
