package com.melvaza.livesite.iw;

import com.melvaza.livesite.common.service.Service;

import java.util.Collection;
import java.util.List;

/**
 * Service for creating and listing backing stores and their branches and workareas. The one-name
 * createBranch and the two-name createWorkarea act on the Master store; the longer overloads take
 * the store name first. Creation failures are reported as unchecked RuntimeException, so callers
 * are not forced to catch them. getStoreNames returns an empty list, never null. getServiceItems
 * returns a wildcard-typed collection, so callers cannot add items to it through that type.
 */
public interface BackingStoreService extends Service {

  /**
   * Creates a <code>PlacesBackingStore</code> with the specified name.
   *
   * @param name the name of the store.
   * @throws RuntimeException if an error occurs creating the store.
   */
  void createStore(String name) throws RuntimeException;

  /**
   * Gets a list of the names of all existing stores. If no stores exist, the returned <code>List</code>
   * will be empty, but not <code>null</code>.
   *
   * @return the list of store names.
   */
  List getStoreNames();

  /**
   * Gets the root path of the backing store.
   *
   * @return the root path.
   */
  String getRootPath();

  /**
   * Creates the specified branch on the Master backing store.
   *
   * @param branchName
   *          The name of the branch to create.
   * @throws RuntimeException
   *           if the branch already exists.
   */
  public void createBranch(String branchName)
          throws RuntimeException;

  /**
   * Creates the specified branch on the store specified by the Store Name.
   *
   * @param storeName
   *          The name of the store.
   * @param branchName
   *          The name of the branch to create.
   * @throws RuntimeException
   *           if the branch already exists.
   */
  public void createBranch(String storeName, String branchName)
          throws RuntimeException;

  /**
   * Creates a Workarea on the Master Backing store
   *
   * @param branchName
   *          The name of the branch on which to create the workarea.
   * @param workareaName
   *          The name of the workarea to create.
   * @throws RuntimeException
   *           if the Workarea creation fails.
   */
  public void createWorkarea(String branchName, String workareaName)
          throws RuntimeException;

  /**
   * Creates a Workarea on the specified store.
   *
   * @param storeName
   *          The name of the Store.
   * @param branchName
   *          The name of the branch on which to create the workarea.
   * @param workareaName
   *          The name of the workarea to create.
   * @throws RuntimeException
   *           if the Workarea creation fails.
   */
  public void createWorkarea(String storeName, String branchName,
                             String workareaName) throws RuntimeException;

    /**
     * Get Collection of BackingStoreService items.
     *
     * @return the items.
     */
    Collection<? extends BackingStoreServiceItem> getServiceItems();

    /**
     * Gets a service item by the vpath.
     * @param vpath the backing store service item vpath.
     *
     * @return the item.
     */
    BackingStoreServiceItem getServiceItem(String vpath);
}
