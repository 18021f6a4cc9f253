package com.melvaza.livesite.migration;

/**
 * Utility class containing know types and Element versions of objects
 * that have implementations of <code>Migrator</code>s registered and used by the 
 * corresponding <code>AdaptiveMigrationFactory</code> implementation.
 * 
 * Each supported constant will contain the exact string representation of what is
 * stored as the <code>Version</code> attribute on the actual Element expressed as
 * a variable named using the Element type followed by "_VERSION" and its value 
 * set to the appropriate java.lang.String representation used as the value for 
 * the <code>Version</code> attribute of the corresponding Element.
 * 
 * @see com.melvaza.livesite.migration.Migrator
 * @see com.melvaza.livesite.migration.AdaptiveMigrationFactory
 */
public class LiveSiteVersion 
{
    /**
     * This is the attribute used to specify what version of a given
     * object is represented in the DOM.  Object migration strategies are based on 
     * this value.
     */
    public static final String VERSION_ATTIBUTE = "Version";

    // Versions
    public static final String V1     = "1";
    public static final String V2     = "2";
    /**
     * Versions are plain strings compared for exact equality, never ordered numerically, so a
     * value like "3.0sp1" is a valid key.
     */
    public static final String V30   = "3.0";
    public static final String V3001  = "3.0.0.1";
    public static final String V30SP1 = "3.0sp1";
    public static final String V301   = "3.0.1";
    public static final String V3020  = "3.0.2.0";
    public static final String V3100  = "3.1.0.0";
    public static final String V3102  = "3.1.0.2";
    public static final String V3110  = "3.1.1.0";
    public static final String V31101  = "3.1.1.0.1";
    public static final String V7010  = "7.0.1.0";
    public static final String V7200  = "7.2.0.0";
    public static final String V7220  = "7.2.2.0";

    // Current Element versions
    public static final String CURRENT_COMPONENT_VERSION = V3110;
    public static final String CURRENT_PAGE_VERSION = V3110;
    /**
     * Site ends at V7200 while Component, Page, SiteMap and Taxonomy stop at V3110; each chain
     * must end at exactly its value here or the factory logs an error.
     */
    public static final String CURRENT_SITE_VERSION = V7200;
    public static final String CURRENT_SITEMAP_VERSION = V3110;
    public static final String CURRENT_TAXONOMY_VERSION = V3110;
    public static final String CURRENT_PROVIDER_VERSION = V1;
    public static final String CURRENT_RULE_VERSION = V1;
    public static final String CURRENT_SEGMENT_PRIORITY_VERSION = V1;
    /**
     * Conditions and actions are at "2"; each has one registered migrator, whose to-version must
     * equal this.
     */
    public static final String CURRENT_CONDITION_VERSION = V2;
    public static final String CURRENT_VERBALIZATION_VERSION = V1;
    public static final String CURRENT_ACTION_VERSION = V2;
    public static final String CURRENT_OPERATOR_VERSION = V1;

    /**
     * Internal Constructor used to avoid instantiation
     */
    protected LiveSiteVersion() 
    {
    }
}
