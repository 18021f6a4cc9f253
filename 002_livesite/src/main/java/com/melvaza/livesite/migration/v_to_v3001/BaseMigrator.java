package com.melvaza.livesite.migration.v_to_v3001;

import com.melvaza.livesite.migration.Migrator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets the target version for every migrator in this package. Subclasses only supply migrate.
 */
public abstract class BaseMigrator implements Migrator
  {
  /**
   * logger for Migrator class
   */
  protected final Log mLogger = LogFactory.getLog(this.getClass());

  /**
   * the version to update from
   */
  private static final String VERSION_FROM = "";
  /**
   * the version to update to
   */
  private static final String VERSION_TO = "3.0.0.1";

  /**
   * Gets the fromVersion attribute of the Migrator object
   *
   * @return   The fromVersion value
   **/
  public String getFromVersion()
    {
    return VERSION_FROM;
    }

  /**
   * Gets the toVersion attribute of the Migrator object
   *
   * @return   The toVersion value
   **/
  public String getToVersion()
    {
    // All subclasses return the same value, because the constant is private and static.
    return VERSION_TO;
    }
  }
