package com.melvaza.livesite.business.update;

import java.util.HashSet;
import java.util.Set;

/**
 * This class model update information about a page that is to be updated.
 */
public class PageUpdate
{
  protected final String mVPath;
  /**
   * The getters return these sets themselves, not copies, so changes made through them change this
   * update.
   */
  protected final Set mComponentIDs = new HashSet();
  protected final Set mTemplateVPaths = new HashSet();

  // Was the page updated?
  protected boolean mUpdated = false;

  /**
   * Create the object.
   */
  public PageUpdate(String path)
  {
    this.mVPath = path;
  }

  /**
   * Get the page's component IDs.
   */
  public Set getComponentIDs()
  {
    return this.mComponentIDs;
  }

  /**
   * Get the page's template VPaths.
   */
  public Set getTemplateVPaths()
  {
    return this.mTemplateVPaths;
  }

  /**
   * Get the page VPath.
   */
  public String getVPath()
  {
    return mVPath;
  }

  /**
   * Was the page updated?
   */
  public boolean isUpdated()
  {
    return this.mUpdated;
  }

  /**
   * Set whether or not the page was updated.
   */
  public void setUpdated(boolean newValue)
  {
    // UpdateTask sets this to the updater's result after a page update that threw no exception.
    this.mUpdated = newValue;
  }

}
