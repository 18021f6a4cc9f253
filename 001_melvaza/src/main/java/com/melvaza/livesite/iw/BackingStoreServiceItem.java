package com.melvaza.livesite.iw;

/**
 * A backing store service item, looked up by its vpath.
 */
public interface BackingStoreServiceItem {
  /**
   * @return the vpath associated to this item
   */
  String getVpath();

  /**
   * @return the description associated to this item
   */
  String getDescription();

  /**
   * @return the designation associated to this item
   */
  String getDesignation();
}
