package com.melvaza.livesite.migration;

import com.melvaza.livesite.migration.v3120_to_v7010.ActionMigrator;
import com.melvaza.livesite.migration.v3120_to_v7010.ConditionsMigrator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * The AdaptiveMigrationFactory manages the actual {@link com.melvaza.livesite.migration.Migrator}
 * implementations which control migrations for each known object type at every 
 * minor version change.  This Factory implementation, returned as singleton using
 * {@link #getInstance}, encapsulates the version migration strategy and makes 
 * sure that each and every object beeing serialized or otherwise requested is 
 * migrated such that it works with the current version regardless of its creation
 * date.
 * 
 * <p><b>NOTE:</b> All element version migrations must be on-the-fly migratable.  In 
 * other words, if the given element, as loaded, does not contain enough information 
 * to be migrated as a stand-alone element (no relys of other data) then it is not
 * eligible for on-the-fly migration.</p>
 * 
 * @see com.melvaza.livesite.migration.Migrator
 */
public final class AdaptiveMigrationFactory 
{
    // Singleton Pattern
    protected static final AdaptiveMigrationFactory INSTANCE = new AdaptiveMigrationFactory();

    private static final Log LOGGER = LogFactory.getLog( AdaptiveMigrationFactory.class );

    /**
     * Map of ElementType keys which map to nested Maps containing version keys and Migrator
     * implementations to be used to on-the-fly migrate the current object to the current 
     * version.  These are built at startup based on the known migrations as described in 
     * each internal Migrator implementation.
     * 
     */
    protected Map<String, Map<String, Migrator>> mElementMigratorMap;
    
    /**
     * List of know ElementTypes and the associated latest versions.  These are used to 
     * validate the results of a migration to the current version.
     * 
     */
    protected Map<String, String> mCurrentVersions;

    /**
     * Internal Factory constructor
     */
    private AdaptiveMigrationFactory() 
    {
        // Both maps are filled only by the static block below.
        mElementMigratorMap = new HashMap<String, Map<String, Migrator>>();
        mCurrentVersions = new HashMap<String, String>();
    }

    private static void addMigrator(Map<String, Migrator> map, Migrator migrator) {
        // Keyed by from-version, so within one element type a later migrator with the same
        // from-version replaces the earlier one, and each version has at most one next step.
        map.put(migrator.getFromVersion(), migrator);
    }
    
    /**
     * Returns the singleton Factory instance.
     * 
     * @return  the  single Factory instance.
     */
    public static AdaptiveMigrationFactory getInstance() 
    {
        return INSTANCE;
    }

    /**
     * Migrate the specified <code>org.dom4j.Element</code> objects based on it's 
     * current version to the current version of its element type as defined by 
     * <code>com.melvaza.livesite.migration.LiveSiteVersion</code>.
     * 
     * In general, no validation of the results is performed however, if the 
     * migrated element does not end up at the current version, an error is logged.
     * 
     * If the input element has no Version attribute, the value of a lowercase 
     * version attribute (or an empty string) is added as its Version attribute.
     * 
     * @param element   the <code>Element</code> to be migrated.
     * @return          the migrated <code>Element</code>.
     * 
     */
    public static Element migrate( Element element )
    {
        // The guard avoids serializing the element with asXML when debug logging is off.
        if( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug( "Adaptive migration check for: " + element.asXML() );
        }
        
        // see if anything is registered for this Element type
        Map<String, Migrator> elementMigrators = INSTANCE.mElementMigratorMap.get( element.getName() );
        // Element names without migrators, including ones with only a current version such as
        // Rule, are returned untouched and never checked against their current version.
        if( null == elementMigrators )
        {
            if( LOGGER.isDebugEnabled() ) 
                LOGGER.debug( "No element migrator found " + element.getName() );
            return element;
        }
        
        // The attribute name is the capitalized Version; a lowercase version attribute is only a
        // fallback.
        String initialVersion = element.attributeValue( LiveSiteVersion.VERSION_ATTIBUTE );
        
        // if no version is given, fall back to a lowercase version attribute
        if( StringUtils.isBlank( initialVersion ) )
        {
            // The fallback is written back even when no migrator applies, so from here on the
            // returned element carries Version. With neither attribute present it gets an empty
            // value and is looked up under that.
            initialVersion = StringUtils.defaultString( element.attributeValue( LiveSiteVersion.VERSION_ATTIBUTE.toLowerCase() ), "" );
            element.addAttribute( LiveSiteVersion.VERSION_ATTIBUTE, initialVersion );
        }
        
        Migrator migrator = elementMigrators.get( initialVersion );
        if( null == migrator )
        {
            if( LOGGER.isDebugEnabled() ) 
                LOGGER.debug( "Migrator for " + element.getName() + " " + LiveSiteVersion.VERSION_ATTIBUTE + "='" + initialVersion + 
                              "' is either up to date or not migratable on-the-fly, known on-the-fly migrators: " + elementMigrators.toString() );
            // Returning here skips the current-version check, so an unregistered old version is
            // not logged as an error.
            return element;
        }
        
        // ...otherwise migrate the object from the given version to the current version
        while( null != migrator )
        {
            if( LOGGER.isDebugEnabled() ) 
                LOGGER.debug( "Executing migrator for " + element.getName() + " " + LiveSiteVersion.VERSION_ATTIBUTE + "='" + initialVersion + "'" );
            
            // Checked only when assertions are enabled.
            assert ( element.attributeValue( LiveSiteVersion.VERSION_ATTIBUTE ).equals( migrator.getFromVersion() ) );
            // A migrator may return a different element; the result replaces the one being
            // migrated.
            element = migrator.migrate( element );
            // Version is set from getToVersion regardless of what migrate wrote.
            element.addAttribute( LiveSiteVersion.VERSION_ATTIBUTE, migrator.getToVersion() );
            // The chain continues from the new version until one has no migrator, so from- and
            // to-versions must never form a cycle or this loop does not end.
            initialVersion = element.attributeValue( LiveSiteVersion.VERSION_ATTIBUTE );

            // get the next migrator, if there is one
            migrator = elementMigrators.get( initialVersion );            
        }
        
        // make sure the element is now at the current version, if not, log & error
        String currentVersion = INSTANCE.mCurrentVersions.get( element.getName() );
        // The current version is looked up by the migrated element's name; a name with no entry
        // gives null and is always reported.
        if( !element.attributeValue( LiveSiteVersion.VERSION_ATTIBUTE ).equals( currentVersion) )
        {
            // Only logged; the partly migrated element is still returned.
            LOGGER.error( "Failed to correctly migrate to the current product version(" + currentVersion + "): " + element.asXML() );
        }

        return element;
    }
    
    /**
     * Runs after INSTANCE is assigned because it comes later in the source; moved above that
     * field, INSTANCE would be null here. Call order within a map matters only where two migrators
     * share a from-version.
     */
    static 
    {
        // Component version migration strategies
        Map<String, Migrator> componentMigrators = new HashMap<String, Migrator>();
        addMigrator( componentMigrators, new com.melvaza.livesite.migration.v3000_to_v3010.MigratorComponent() );
        addMigrator( componentMigrators, new com.melvaza.livesite.migration.v3010_to_v3020.MigratorComponent() );
        addMigrator( componentMigrators, new com.melvaza.livesite.migration.v30sp1_to_v3001.MigratorComponent() );
        addMigrator( componentMigrators, new com.melvaza.livesite.migration.v3001_to_v3020.MigratorComponent() );
        addMigrator( componentMigrators, new com.melvaza.livesite.migration.v3020_to_v3100.MigratorComponent() );
        addMigrator( componentMigrators, new com.melvaza.livesite.migration.v3100_to_v3110.MigratorComponent() );
        addMigrator( componentMigrators, new com.melvaza.livesite.migration.v3100_to_v3110.MigratorComponent() );
        INSTANCE.mElementMigratorMap.put( "Component", componentMigrators);
        
        // Page version migration strategies
        Map<String, Migrator> pageMigrators = new HashMap<String, Migrator>();
        addMigrator( pageMigrators, new com.melvaza.livesite.migration.v3000_to_v3010.MigratorPage() );
        addMigrator( pageMigrators, new com.melvaza.livesite.migration.v3010_to_v3020.MigratorPage() );
        addMigrator( pageMigrators, new com.melvaza.livesite.migration.v30sp1_to_v3001.MigratorPage() );
        addMigrator( pageMigrators, new com.melvaza.livesite.migration.v3001_to_v3020.MigratorPage() );
        addMigrator( pageMigrators, new com.melvaza.livesite.migration.v3020_to_v3100.MigratorPage() );
        addMigrator( pageMigrators, new com.melvaza.livesite.migration.v3100_to_v3110.MigratorPage() );
        INSTANCE.mElementMigratorMap.put( "Page", pageMigrators);
        
        // Site version migration strategies
        Map<String, Migrator> siteMigrators = new HashMap<String, Migrator>();
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v3000_to_v3010.MigratorSite() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v3010_to_v3020.MigratorSite() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v_to_v3001.MigratorSite() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v30sp1_to_v3001.MigratorSite() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v3001_to_v3020.MigratorSite() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v3020_to_v3100.MigratorSite() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v3100_to_v3110.MigratorSite0() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v3100_to_v3110.MigratorSite1() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v3110_to_v3120.MigratorSite() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v3120_to_v7010.MigratorSite() );
        addMigrator( siteMigrators, new com.melvaza.livesite.migration.v7010_to_v7200.MigratorSite() );
        INSTANCE.mElementMigratorMap.put( "Site", siteMigrators);

        // SiteMap version migration strategies
        Map<String, Migrator> siteMapMigrators = new HashMap<String, Migrator>();
        addMigrator( siteMapMigrators, new com.melvaza.livesite.migration.v3000_to_v3010.MigratorSiteMap() );
        addMigrator( siteMapMigrators, new com.melvaza.livesite.migration.v3010_to_v3020.MigratorSiteMap() );
        addMigrator( siteMapMigrators, new com.melvaza.livesite.migration.v_to_v3001.MigratorSiteMap() );
        addMigrator( siteMapMigrators, new com.melvaza.livesite.migration.v30sp1_to_v3001.MigratorSiteMap() );
        addMigrator( siteMapMigrators, new com.melvaza.livesite.migration.v3001_to_v3020.MigratorSiteMap() );
        addMigrator( siteMapMigrators, new com.melvaza.livesite.migration.v3020_to_v3100.MigratorSiteMap() );
        addMigrator( siteMapMigrators, new com.melvaza.livesite.migration.v3100_to_v3110.MigratorSiteMap() );
        INSTANCE.mElementMigratorMap.put( "site-map", siteMapMigrators);

        // Taxonomy version migration strategies
        Map<String, Migrator> taxonomyMigrators = new HashMap<String, Migrator>();
        addMigrator( taxonomyMigrators, new com.melvaza.livesite.migration.v3000_to_v3010.MigratorTaxonomy() );
        addMigrator( taxonomyMigrators, new com.melvaza.livesite.migration.v3010_to_v3020.MigratorTaxonomy() );
        addMigrator( taxonomyMigrators, new com.melvaza.livesite.migration.v_to_v3001.MigratorTaxonomy() );
        addMigrator( taxonomyMigrators, new com.melvaza.livesite.migration.v30sp1_to_v3001.MigratorTaxonomy() );
        addMigrator( taxonomyMigrators, new com.melvaza.livesite.migration.v3001_to_v3020.MigratorTaxonomy() );
        addMigrator( taxonomyMigrators, new com.melvaza.livesite.migration.v3020_to_v3100.MigratorTaxonomy() );
        addMigrator( taxonomyMigrators, new com.melvaza.livesite.migration.v3100_to_v3110.MigratorTaxonomy() );
        INSTANCE.mElementMigratorMap.put( "area", taxonomyMigrators);
        
        // Condition version migration strategies
        Map<String, Migrator> conditionsMigrators = new HashMap<String, Migrator>();
        addMigrator( conditionsMigrators, new ConditionsMigrator() );        
        INSTANCE.mElementMigratorMap.put( "If", conditionsMigrators);
        
        // Action version migration strategies
        Map<String, Migrator> actionsMigrators = new HashMap<String, Migrator>();
        addMigrator( actionsMigrators, new ActionMigrator() );        
        INSTANCE.mElementMigratorMap.put( "Actions", actionsMigrators);

        // Build the current versions Map
        INSTANCE.mCurrentVersions.put( "site-map", LiveSiteVersion.CURRENT_SITEMAP_VERSION );
        // These names must match the keys of mElementMigratorMap; a migrated type missing here is
        // logged as failed after every migration.
        INSTANCE.mCurrentVersions.put( "area", LiveSiteVersion.CURRENT_TAXONOMY_VERSION );
        INSTANCE.mCurrentVersions.put( "Component", LiveSiteVersion.CURRENT_COMPONENT_VERSION );
        INSTANCE.mCurrentVersions.put( "Page", LiveSiteVersion.CURRENT_PAGE_VERSION );
        INSTANCE.mCurrentVersions.put( "Site", LiveSiteVersion.CURRENT_SITE_VERSION );
        
        // add segmentation related ElementTypes
        INSTANCE.mCurrentVersions.put( "Rule", LiveSiteVersion.CURRENT_RULE_VERSION );
        INSTANCE.mCurrentVersions.put( "If", LiveSiteVersion.CURRENT_CONDITION_VERSION );
        INSTANCE.mCurrentVersions.put( "Actions", LiveSiteVersion.CURRENT_ACTION_VERSION );
    }
}
