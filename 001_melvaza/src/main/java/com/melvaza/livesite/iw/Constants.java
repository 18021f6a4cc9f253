package com.melvaza.livesite.iw;

/**
 * Iw specific constants.
 *
 */
public final class Constants implements
        com.melvaza.livesite.system.Constants {

    /**
     * Ends with a slash, so each appended name forms a path such as TeamSite/LiveSite/Id.
     */
    public static final String LIVESITE_EA_PREFIX = "TeamSite/LiveSite/";
    public static final String LIVESITE_ID_ATTRIBUTE =
            LIVESITE_EA_PREFIX + "Id";
    /**
     * The name of the a live-site attribute that mandates publish date on
     * source item
     */
    public static final String EA_PUBLISH_DATE =
            LIVESITE_EA_PREFIX + "PublishDate";
    /**
     * Constants that represent at getStatus defined in an ea on components and
     * pages for management of SitePub migration
     */
    public static final String EA_SITEPUB_MIGRATION_STATUS =
            LIVESITE_EA_PREFIX + "SitePubMigration/status";
    /**
     * Values stored under EA_SITEPUB_MIGRATION_STATUS.
     */
    public static final String EA_SITEPUB_MIGRATION_IN_PROGRESS_VALUE =
            "InProgress";
    public static final String EA_SITEPUB_MIGRATION_IN_COMPLETE_VALUE =
            "MigrationComplete";

    public static final String EA_SITEPUB_MIGRATION_LAYOUT_FIXUP_VALUE =
            "MigrationLayoutFixup";

    /*
     * Pre migration version for which the component can be reverted from Page
     */
    public static final String EA_SITEPUB_PREMIGRATION_VER =
            LIVESITE_EA_PREFIX + "SitePubMigration/PreMigrationVersion";
    /*
     * Status on ea on site item to legally mark a site item to next global
     * level.
     * Revert of components is done by page object at leaf level if set to
     * SitePubMigration
     * At lower levels segment, styletmplate, site page simply reverts
     * themselves and the page gets other
     * objects to do the same using navigation context
     */
    public static final String EA_SITEPUB_MIGRATION_RREVERT_STATUS =
            LIVESITE_EA_PREFIX + "SitePubMigration/RevertStatus";
    /**
     * Same strings as the migration status values; only the attribute key tells status and revert
     * status apart.
     */
    public static final String EA_SITEPUB_MIGRATION_REVERT_IN_PROGRESS_VALUE =
            "InProgress";
    public static final String EA_SITEPUB_MIGRATION_REVERT_IN_COMPLETE_VALUE =
            "MigrationComplete";

    /*
     * EA that marks a component as revertible when it gets migrated
     */
    public static final String EA_SITEPUB_MIGRATION_REVERTIBLE_EA =
            LIVESITE_EA_PREFIX + "SitePubMigration/Revert";
    
    //Property key to store the cloud segment id reference
    public static final String EA_CLOUDSEGMENT = "TeamSite/Metadata/CloudSegment";

    /**
     * Cloud segment keys use the same prefix as TEAMSITE_METADATA_PREFIX in the metadata service,
     * not LIVESITE_EA_PREFIX.
     */
    public static final String EA_CLOUDSEGMENT_ID = "TeamSite/Metadata/CloudSegmentId";

    public static final String EA_CLOUDSEGMENT_AUDITID = "TeamSite/Metadata/CloudSegmentAuditId";
    
    /**
     * Same string that CloudSegmentType.OPTIMOST_CLOUD returns from toString, so either can be
     * compared with stored values.
     */
    public static final String EA_CLOUDSEGMENT_OPTIMOST = "Optimost";
    /**
     * Plain values rather than attribute keys, so they carry no prefix.
     */
    public static final String PARENT_TYPE = "parent";
    public static final String CHILD_TYPE = "child";
    public static final String EA_OT_WINNER_TMP_PAGE = "OptimostWinnerTmpPage";

    protected Constants() {
        /**
         * Prevent instantiation of class
         **/
    }

}
