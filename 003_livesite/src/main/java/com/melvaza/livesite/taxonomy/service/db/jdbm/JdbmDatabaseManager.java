/*
 * Stores one taxonomy in an embedded JDBM record store and serves category lookups from it. Four
 * B-trees keyed by string (taxonomy, category, relation, path) are found through named objects and
 * created on first use. A build runs initialize, then persistTaxonomy, persistCategories,
 * persistRelations and persistTraversalPath, because each later step reads what the earlier ones
 * wrote. The read methods browse or look up those trees and, on request, attach the precomputed
 * paths to root. The store is held in one field that initialize opens, and that cleanup and close
 * release.
 */
package com.melvaza.livesite.taxonomy.service.db.jdbm;

import com.melvaza.livesite.taxonomy.service.db.DataAccessException;
import com.melvaza.livesite.taxonomy.service.db.DatabaseManager;
import com.melvaza.livesite.taxonomy.service.model.Category;
import com.melvaza.livesite.taxonomy.service.model.Relation;
import com.melvaza.livesite.taxonomy.service.model.Taxonomy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.StringComparator;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbmDatabaseManager implements DatabaseManager {
  protected static final Log LOGGER = LogFactory.getLog(JdbmDatabaseManager.class);
  /**
   * The open store that every tree helper reads; it is null before initialize and after cleanup or
   * close, and any tree access needs it open.
   */
  private RecordManager mRecordManager;

  /**
   * Opens the store whose base file name is dbHome plus the platform separator plus taxonomyId, so
   * each taxonomy gets its own files under dbHome. An already open store is closed first, so
   * calling this twice moves the manager to the new location.
   */
  @Override
  public void initialize(String taxonomyId, String dbHome) throws DataAccessException {

    Properties dbProperties = new Properties();

    // JDBM reads this property as the number of records kept in its object cache.
    dbProperties.put("jdbm.cache.size", "10000");
    LOGGER.info("Initializing DB with taxonomy " + taxonomyId + " at " + dbHome
        + " with cache size 10000");

    if (null != mRecordManager) {
      close();
    }

    try {
      // An IOException here leaves the field null, because the previous store has already been
      // closed.
      mRecordManager = RecordManagerFactory.createRecordManager(dbHome + File.separator + taxonomyId,
          dbProperties);
    } catch (IOException e) {
      throw new DataAccessException("Error occured during the creation of RecordManager", e);
    }
  }

  /**
   * Detaches and deletes the root record of each of the four trees, then commits and closes the
   * store, so initialize must run again before any other call.
   */
  public void cleanup() throws DataAccessException {
    LOGGER.info("Cleaning the database, deleting all the taxonomy records");

    try {
      long taxonomyRecId = 0;
      long categoryRecId = 0;
      long relationRecId = 0;
      long pathId = 0;

      taxonomyRecId = mRecordManager.getNamedObject("taxonomy");
      // A name that was never bound reads as 0, so this test skips trees that were never created.
      if (taxonomyRecId != 0) {
        // The name is reset to 0 before the record is deleted, so a later loadOrCreateBTree builds
        // a new empty tree instead of loading a deleted record.
        mRecordManager.setNamedObject("taxonomy", (long) 0);
        mRecordManager.delete(taxonomyRecId);
      }

      categoryRecId = mRecordManager.getNamedObject("category");
      if (categoryRecId != 0) {
        mRecordManager.setNamedObject("category", (long) 0);
        mRecordManager.delete(categoryRecId);
      }

      relationRecId = mRecordManager.getNamedObject("relation");
      if (relationRecId != 0) {
        mRecordManager.setNamedObject("relation", (long) 0);
        mRecordManager.delete(relationRecId);
      }

      pathId = mRecordManager.getNamedObject("path");
      if (pathId != 0) {
        mRecordManager.setNamedObject("path", (long) 0);
        mRecordManager.delete(pathId);
      }
      mRecordManager.commit();
      mRecordManager.close();
      mRecordManager = null;
    } catch (IOException e) {
      throw new DataAccessException("The records in Jdbm DB could not be deleted", e);
    }
  }

  /**
   * Stores the taxonomy under its id, replacing any earlier entry with that id, and commits at
   * once.
   */
  public void persistTaxonomy(Taxonomy taxonomy) throws DataAccessException {
    if (null == taxonomy) {
      throw new DataAccessException("Cannot persist a null taxonomy. Aborting persistTaxonomy operation");
    }

    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Persisting taxonomy " + taxonomy.getId());
      }
      BTree taxonomyTree = loadTaxonomyTree();

      taxonomyTree.insert((Object) taxonomy.getId(), (Object) taxonomy, true);
      mRecordManager.commit();
    } catch (IOException e) {
      throw new DataAccessException("Error persisting taxonomy object", e);
    }
  }

  /**
   * Writes each Category under its UID, replacing entries with the same UID, and commits once
   * after the whole list. An IOException partway through leaves the earlier inserts uncommitted.
   */
  public void persistCategories(List categories) throws DataAccessException {

    if (null == categories) {
      throw new DataAccessException(
          "The list containing category objects is null. Aborting persistCategories operation");
    }

    BTree categoryTree = loadCategoryTree();

    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Persisting " + categories.size() + " category objects into the db");
      }

      Category category = null;
      Iterator categoryIterator = categories.iterator();

      while (categoryIterator.hasNext()) {
        category = (Category) categoryIterator.next();
        // The list is raw, so an element that is not a Category fails here with a
        // ClassCastException.
        categoryTree.insert((Object) category.getUID(), (Object) category, true);
      }

      mRecordManager.commit();
    } catch (IOException e) {
      throw new DataAccessException("Error persisting category objects", e);

    }
  }

  /**
   * Stores each Relation under its category UID. The category entry with the same key gets its
   * child count from the relation's object list and its parent count from its subject list.
   * Categories must already be persisted for the counts to be written, since a key with no
   * category is skipped.
   */
  public void persistRelations(Map relationMap) throws DataAccessException {
    if (null == relationMap) {
      throw new DataAccessException(
          "The Map containing relations is null, Aborting persistRelations operation");
    }

    BTree relationTree = loadRelationTree();
    BTree categoryTree = loadCategoryTree();

    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Persisting relationships into the db");
      }

      Set relationMapKeySet = relationMap.keySet();
      Category category = null;

      Iterator relationMapKeySetIterator = relationMapKeySet.iterator();

      while (relationMapKeySetIterator.hasNext()) {
        String key = (String) relationMapKeySetIterator.next();
        Relation relation = (Relation) relationMap.get(key);

        // persist relation
        relationTree.insert((Object) key, (Object) relation, true);

        // persist child count and parent count in category
        Object obj = categoryTree.find((Object) key);
        // Category values come back from the tree as deserialized objects, so the counts only
        // persist because the changed object is inserted again.
        if (null != obj) {
          category = (Category) obj;
          category.setChildCount(relation.getObject().size());
          category.setParentCount(relation.getSubject().size());
          categoryTree.insert((Object) key, (Object) category, true);
        }
      }
      mRecordManager.commit();
    } catch (IOException e) {
      throw new DataAccessException("Error persisting relation objects", e);
    }
  }

  /**
   * Precomputes every category's paths to the root and stores them in the path tree under the
   * category UID. It reads both the relation and category trees, so it must run after
   * persistRelations.
   */
  public void persistTraversalPath(String taxonomyId) throws DataAccessException {
    if (null == taxonomyId) {
      throw new DataAccessException("The taxonomy id is null. Aborting persistTraversalPath operation");
    }

    BTree pathTree = loadPathTree();
    BTree categoryTree = loadCategoryTree();
    // The UIDs are collected up front, so the walk below does not browse the category tree while
    // other lookups hit it.
    List categoryUIDList = getCategoryUIDList(categoryTree);

    try {
      Iterator categoryUIDListIterator = categoryUIDList.iterator();
      String uid = null;
      List categoryPathList = null;

      while (categoryUIDListIterator.hasNext()) {
        uid = (String) categoryUIDListIterator.next();
        // createTraversalPathsToRoot always returns a list, so the null check below never skips an
        // insert; a category with no recorded path gets an empty list.
        categoryPathList = createTraversalPathsToRoot(taxonomyId, uid);
        if (null != categoryPathList) {
          pathTree.insert((Object) uid, (Object) categoryPathList, true);
        }

      }
      mRecordManager.commit();
    } catch (IOException e) {
      throw new DataAccessException("Error persisting relation objects", e);
    }
  }

  /**
   * Scans every category in key order and keeps those whose parent count is 0, so the result
   * depends on persistRelations having set the counts. The taxonomyId is only logged.
   */
  @Override
  public List getRootCategories(String taxonomyId) throws DataAccessException {

    List rootCategoryList = new ArrayList();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Retrieving root categories for " + taxonomyId);
    }

    BTree categoryTree = loadCategoryTree();

    Category category = null;
    try {
      TupleBrowser categoryBrowser = categoryTree.browse();
      Tuple categoryTuple = new Tuple();
      while (categoryBrowser.getNext(categoryTuple)) {
        category = (Category) categoryTuple.getValue();
        if (category.getParentCount() == 0) {
          rootCategoryList.add(category);
        }
      }
      return rootCategoryList;

    } catch (IOException ex) {
      throw new DataAccessException("Error getting root categories ", ex);
    }
  }

  /**
   * Looks up the relation of categoryId and resolves each UID in its object list to a Category, in
   * that list's order. UIDs with no category entry are skipped, and a category with no relation
   * yields an empty list.
   */
  @Override
  public List getChildCategories(String taxonomyId, String categoryId, boolean providePathsToRoot)
      throws DataAccessException {

    List childCategoryList = new ArrayList();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Retrieving child categories for " + categoryId + " category in taxonomy "
          + taxonomyId);
    }

    BTree relationTree = loadRelationTree();
    BTree categoryTree = loadCategoryTree();

    Relation relation = getRelation(categoryId, relationTree);

    if (relation != null) {
      List childUIDs = relation.getObject();
      Iterator childUIDIterator = childUIDs.iterator();
      String uid = null;
      Category childCategory;

      while (childUIDIterator.hasNext()) {
        uid = (String) childUIDIterator.next();
        childCategory = getCategory(uid, categoryTree);
        if (null != childCategory) {
          // Paths come from the path tree and are not computed here, so they are empty until
          // persistTraversalPath has run.
          if (providePathsToRoot) {
            childCategory.setHierarchyPaths(getTraversalPathsToRoot(taxonomyId, uid));
          }
          childCategoryList.add(childCategory);
        }
      }
    }
    return childCategoryList;
  }

  /**
   * Matches labels case-insensitively as substrings, in key order. Paths are set on the returned
   * objects only when asked for.
   */
  @Override
  public List searchCategories(String taxonomyId, String labelSearchQualifier, boolean providePathsToRoot)
      throws DataAccessException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Searching categories with labels containing " + labelSearchQualifier + " in taxonomy "
          + taxonomyId);
    }

    List searchResults = getCategories(labelSearchQualifier);
    if (providePathsToRoot) {
      Iterator searchResultsIterator = searchResults.iterator();
      Category category = null;
      while (searchResultsIterator.hasNext()) {
        category = (Category) searchResultsIterator.next();
        category.setHierarchyPaths(getTraversalPathsToRoot(taxonomyId, category.getUID()));
      }
    }
    return searchResults;
  }

  /**
   * Returns categories in the order of the given UIDs, silently dropping UIDs that are not in the
   * category tree; a UID listed twice appears twice.
   */
  @Override
  public List getCategories(String taxonomyId, List categoryUIDList, boolean providePathsToRoot)
      throws DataAccessException {

    List categoryList = new ArrayList();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Retrieving categories for the specified UIDs");
    }
    BTree categoryTree = loadCategoryTree();
    Iterator categoryUIDListIterator = categoryUIDList.iterator();
    String categoryUID = null;
    Category category = null;

    while (categoryUIDListIterator.hasNext()) {
      categoryUID = (String) categoryUIDListIterator.next();
      category = getCategory(categoryUID, categoryTree);

      if (null != category) {
        if (providePathsToRoot) {
          category.setHierarchyPaths(getTraversalPathsToRoot(taxonomyId, categoryUID));
        }
        categoryList.add(category);
      }
    }
    return categoryList;
  }

  /**
   * Looks up the Date stored under name in the separate taxonomyProperties store, returning null
   * if none is stored. Because it calls initialize, the manager is left pointing at that store,
   * and taxonomy operations afterwards need another initialize.
   */
  public Date retrieveTaxonomyCreationDate(String name, String dbHome) throws DataAccessException {
    Date taxonomyCreationDate = null;
    initialize("taxonomyProperties", dbHome);
    BTree taxonomyDetailsTree = loadOrCreateBTree("taxonomydetails", mRecordManager, new StringComparator());
    try {
      Object obj = taxonomyDetailsTree.find((Object) name);
      if (null != obj) {
        taxonomyCreationDate = (Date) obj;
      }
      return taxonomyCreationDate;
    } catch (IOException ex) {
      throw new DataAccessException ("error retrieving taxonomy creation date", ex);
    }

  }

  /**
   * Stores or replaces the Date under name in the taxonomyProperties store and commits. Like the
   * read above, it leaves the manager switched to that store.
   */
  public void updateTaxonomyCreationDate(String name, Date contentModificationDate, String dbHome) throws DataAccessException {
    initialize("taxonomyProperties", dbHome);
    BTree taxonomyDetailsTree = loadOrCreateBTree("taxonomydetails", mRecordManager, new StringComparator());
    try {
      taxonomyDetailsTree.insert((Object) name, (Object)contentModificationDate, true);
      mRecordManager.commit();
    } catch (IOException ex) {
      throw new DataAccessException ("error updating taxonomy creation date", ex);
    }
  }

  /**
   * Returns the B-tree bound to name, creating it and binding its record id when the name reads as
   * 0. The comparator is only used on creation, because a loaded tree is restored from its stored
   * record.
   */
  private BTree loadOrCreateBTree(
      String name,
      RecordManager recordManager, Comparator comparator) throws DataAccessException {
    BTree tree = null;
    try {
      long recordId = recordManager.getNamedObject(name);
      if (recordId == 0) {
        tree = BTree.createInstance(recordManager, comparator);
        recordManager.setNamedObject(name, tree.getRecid());
      } else {
        tree = BTree.load(recordManager, recordId);
      }
    } catch (IOException e) {
      throw new DataAccessException("Could not create or load " + name, e);
    }
    return tree;
  }

  private BTree loadTaxonomyTree() throws DataAccessException {
    return loadOrCreateBTree("taxonomy", mRecordManager, new StringComparator());
  }

  private BTree loadCategoryTree() throws DataAccessException {
    return loadOrCreateBTree("category", mRecordManager, new StringComparator());
  }

  private BTree loadRelationTree() throws DataAccessException {
    return loadOrCreateBTree("relation", mRecordManager, new StringComparator());
  }

  private BTree loadPathTree() throws DataAccessException {
    return loadOrCreateBTree("path", mRecordManager, new StringComparator());
  }

  /**
   * Browses all categories and keeps those whose lower-cased label contains the lower-cased
   * qualifier. An empty qualifier matches every category, because indexOf of an empty string is 0.
   */
  private List getCategories(String labelSearchQualifier) throws DataAccessException {
    List categoryList = new ArrayList();
    BTree categoryTree = loadCategoryTree();

    try {
      TupleBrowser categoryBrowser = categoryTree.browse();
      Tuple categoryTuple = new Tuple();
      Category category = null;
      while (categoryBrowser.getNext(categoryTuple)) {
        category = (Category) categoryTuple.getValue();
        String categoryLabel = category.getLabel();

        categoryLabel = categoryLabel.toLowerCase();
        labelSearchQualifier = labelSearchQualifier.toLowerCase();

        int i = categoryLabel.indexOf(labelSearchQualifier);
        if (i != -1) {
          categoryList.add(category);
        }
      }
      return categoryList;

    } catch (IOException e) {
      throw new DataAccessException("Could not browse through the category records", e);
    }
  }

  /**
   * Collects every key of the category tree in the tree's string order.
   */
  private List getCategoryUIDList(BTree categoryTree) throws DataAccessException {
    List categoryUIDList = new ArrayList();

    try {
      TupleBrowser categoryBrowser = categoryTree.browse();
      Tuple categoryTuple = new Tuple();
      String categoryUID = null;

      while (categoryBrowser.getNext(categoryTuple)) {
        categoryUID = (String) categoryTuple.getKey();
        categoryUIDList.add(categoryUID);
      }
      return categoryUIDList;

    } catch (IOException e) {
      throw new DataAccessException("Could not browse through the category records", e);
    }
  }

  /**
   * Returns the stored Category for the UID, or null when the key is absent.
   */
  private Category getCategory(String categoryUID, BTree categoryTree) throws DataAccessException {
    Category category = null;
    try {
      Object obj = categoryTree.find((Object) categoryUID);
      if (null != obj) {
        category = (Category) obj;
      }
      return category;
    } catch (IOException e) {
      throw new DataAccessException("Error occured while retrieving category with UID" + categoryUID, e);
    }
  }

  /**
   * Returns the stored Relation for the UID, or null when the key is absent.
   */
  private Relation getRelation(String categoryUID, BTree relationTree) throws DataAccessException {
    Relation categoryRelation = null;
    try {
      Object obj = relationTree.find((Object) categoryUID);
      if (null != obj) {
        categoryRelation = (Relation) obj;
      }
      return categoryRelation;
    } catch (IOException e) {
      throw new DataAccessException("Error occured while loading relation of the category " + categoryUID, e);
    }
  }

  /**
   * Returns the stored path list for the UID, or an empty list when none was stored. The
   * taxonomyId does not affect the lookup.
   */
  private List getTraversalPathsToRoot(String taxonomyId, String uid) throws DataAccessException {
    List pathList = new ArrayList();
    BTree pathTree = loadPathTree();
    try {
      Object pathObject = pathTree.find((Object) uid);
      if (null != pathObject) {
        pathList = (List) pathObject;
      }
      return pathList;
    } catch (IOException e) {
      throw new DataAccessException("Error occured while retrieving paths for the category", e);
    }
  }

  /**
   * Builds the paths from one category up to every root it reaches, each as a string of UID$label
   * segments, each segment ending in a slash.
   */
  private List createTraversalPathsToRoot(String taxonomyId, String uid) throws DataAccessException {
    List pathList = new ArrayList();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Retrieving paths for category " + uid + " in taxonomy " + taxonomyId);
    }

    StringBuffer pathBuffer = new StringBuffer();
    BTree relationTree = loadRelationTree();
    BTree categoryTree = loadCategoryTree();
    getIndividualPath(pathBuffer, uid, pathList, relationTree, categoryTree);
    return pathList;
  }

  /**
   * Appends this category's segment, then climbs to its parents. With one parent it keeps
   * extending the same buffer; with several it hands a copy to getMultiplePaths for each. For
   * example, C with label Cars whose only parent is B (label Vehicles), where B has no parents,
   * gives the single path C$Cars/B$Vehicles/.
   */
  private List getIndividualPath(
      StringBuffer pathBuffer,
      String categoryId,
      List pathList,
      BTree relationTree,
      BTree categoryTree)
      throws DataAccessException {

    Relation relation = getRelation(categoryId, relationTree);
    // A category with no relation is treated as having no parents, so its own segment is recorded
    // as a complete path.
    if (null == relation) {
      relation = new Relation();
    }

    // An unknown UID appends nothing and records no path, so a dangling parent reference drops
    // that branch.
    Category category = getCategory(categoryId, categoryTree);
    if (null != category) {
      pathBuffer.append(category.getUID() + "$" + category.getLabel());
      pathBuffer.append("/");

      Iterator subjectIterator = relation.getSubject().iterator();
      while (subjectIterator.hasNext()) {
        String parent = (String) subjectIterator.next();
        // with several parents, each parent continues on its own copy of the path so far
        if (relation.getSubject().size() > 1) {
          StringBuffer sb = new StringBuffer().append(pathBuffer);
          getMultiplePaths(sb,
              parent,
              pathList,
              relationTree,
              categoryTree);
        }
        if (relation.getSubject().size() == 1) {
          getIndividualPath(pathBuffer,
              parent,
              pathList,
              relationTree,
              categoryTree);
        }
      }

      // Only a category with no parents closes a path; a path is added once it reaches such a
      // category.
      if (relation.getSubject().size() == 0) {
        pathList.add(pathBuffer.toString());
      }
    }
    return pathList;
  }

  /**
   * Unlike getIndividualPath, a category without a relation record ends the branch with no path
   * recorded. Every parent here continues on its own copy of the buffer.
   */
  private void getMultiplePaths(
      StringBuffer pathBuffer,
      String categoryId,
      List pathList,
      BTree relationTree,
      BTree categoryTree)
      throws DataAccessException {

    Relation relation = getRelation(categoryId, relationTree);
    Category category = getCategory(categoryId, categoryTree);

    // A branch ends without a path when either the relation or the category is missing.
    if (null != relation && null != category) {
      pathBuffer.append(categoryId + "$" + category.getLabel());

      pathBuffer.append("/");

      Iterator subjectIterator = relation.getSubject().iterator();

      while (subjectIterator.hasNext()) {
        String parent = (String) subjectIterator.next();
        // Each parent gets a fresh copy of the buffer, so sibling branches never see each other's
        // segments. For example, with parents P1 and P2 the results are prefix/P1.../ and
        // prefix/P2.../.
        getMultiplePaths(new StringBuffer().append(pathBuffer),
            parent,
            pathList,
            relationTree,
            categoryTree);
      }

      if (relation.getSubject().size() == 0) {
        pathList.add(pathBuffer.toString());
      }
    }
  }

  /**
   * Logs an IOException from closing instead of throwing it, then clears the field, so a later
   * initialize does not try to close the store again.
   */
  @Override
  public void close() {
    try {
      mRecordManager.close();
    } catch (IOException e) {
      LOGGER.error("Unable to close recordmanager", e);
    }
    mRecordManager = null;
  }
}
