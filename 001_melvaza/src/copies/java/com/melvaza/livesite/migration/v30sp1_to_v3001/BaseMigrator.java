package com.melvaza.livesite.migration.v30sp1_to_v3001;

import com.melvaza.livesite.migration.Migrator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base migrator.  The abstract migrator fills the mLogger field and the
 * from and to versions.
 */
public abstract class BaseMigrator implements Migrator
{
    /**
     * getClass names the log after the concrete subclass, not after BaseMigrator.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    private static final String VERSION_FROM = "3.0sp1";
    /**
     * Equals the from version of the v3001_to_v3020 migrators, which continue from here.
     */
    private static final String VERSION_TO = "3.0.0.1";

    @Override
    public String getFromVersion()
    {
        return VERSION_FROM;
    }

    @Override
    public String getToVersion()
    {
        return VERSION_TO;
    }
}
