package com.melvaza.livesite.migration.v3010_to_v3020;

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

    private static final String VERSION_FROM = "3.0.1";
    /**
     * Equals the from version of the v3020_to_v3100 migrators, which continue from here.
     */
    private static final String VERSION_TO = "3.0.2.0";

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
