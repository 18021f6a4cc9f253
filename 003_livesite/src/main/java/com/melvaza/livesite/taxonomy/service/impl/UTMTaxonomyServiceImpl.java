/*
 * Answers taxonomy queries (root categories, categories by UID, child categories, label search and
 * descendants to a given depth) by delegating to a single injected DatabaseManager. Each query
 * method first rejects null arguments. It then splits the combined taxonomy id at its last slash
 * into a storage directory, resolved through TaxonomyServiceUtil, and a bare taxonomy name. Next
 * it calls initialize on the manager for that pair, runs one query inside a try, and closes the
 * manager in the finally block. DataAccessException from the manager is rethrown as
 * TaxonomyServiceException with the original as cause. setDatabaseManager has to be called before
 * any query method.
 */
package com.melvaza.livesite.taxonomy.service.impl;

import com.melvaza.livesite.common.service.AbstractService;
import com.melvaza.livesite.system.Version;
import com.melvaza.livesite.taxonomy.service.TaxonomyService;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;
import com.melvaza.livesite.taxonomy.service.db.DataAccessException;
import com.melvaza.livesite.taxonomy.service.db.DatabaseManager;
import com.melvaza.livesite.taxonomy.service.model.Category;
import com.melvaza.livesite.taxonomy.service.util.TaxonomyServiceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TaxonomyService implementation backed by a DatabaseManager
 */
public class UTMTaxonomyServiceImpl extends AbstractService
    implements
        TaxonomyService
{
    /**
     * Shared by all instances; a rejected null argument is logged at info level just before the
     * exception is thrown.
     */
    protected static final Log LOGGER = LogFactory.getLog(UTMTaxonomyServiceImpl.class);

    /**
     * One manager is reused by every query method. Each call initializes it for one taxonomy and
     * closes it before returning, so it holds no open state between calls. It stays null until
     * setDatabaseManager is called, and a query made before that fails with a NullPointerException
     * at the initialize call.
     */
    private DatabaseManager mDatabaseManager;

    public DatabaseManager getDatabaseManager()
    {
        return mDatabaseManager;
    }

    public void setDatabaseManager(DatabaseManager databaseManager)
    {
        this.mDatabaseManager = databaseManager;
    }

    /**
     * Implementation of {@link TaxonomyService#getRootCategories(String)}
     */
    public List getRootCategories(String taxonomyId) throws TaxonomyServiceException
    {
        // A null id is rejected before any parsing, with error code INVALID_TAXONOMY_UID; the same
        // check and code open every query method in this class.
        if (null == taxonomyId)
        {
            LOGGER.info("getRootCategories:: taxonomyId parameter is null");
            throw new TaxonomyServiceException("The taxonomy id is null. A valid taxonomy id is required to "
                + "get its root categories", "INVALID_TAXONOMY_UID");
        }

        // The guard avoids building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getRootCategories:: Obtaining list of root categories for taxonomy " + taxonomyId);
        }

        List rootCategories = new ArrayList();

        try
        {
            // The id is a storage path followed by the taxonomy name after the last slash. For
            // "/a/b/tax1", endSlash is 4, giving home "/a/b" and id "tax1". An id with no slash
            // gives endSlash -1, so substring(0, -1) throws StringIndexOutOfBoundsException, which
            // this method does not catch.
            int endSlash = taxonomyId.lastIndexOf("/");
            String mDbHome = taxonomyId.substring(0, endSlash);

            // The directory part is mapped to a storage location before the manager sees it;
            // initialize and the query receive only the bare name, not the full id.
            mDbHome = TaxonomyServiceUtil.resolveTaxonomyStoragePath(mDbHome);
            taxonomyId = taxonomyId.substring(taxonomyId.lastIndexOf("/") + 1);
            // initialize must come before the query. The inner finally closes the manager even
            // when the query throws, but close is not reached if initialize itself throws.
            mDatabaseManager.initialize(taxonomyId, mDbHome);
            try
            {
                rootCategories = this.mDatabaseManager.getRootCategories(taxonomyId);
            }
            finally
            {
                this.mDatabaseManager.close();
            }
        }
        catch (DataAccessException e)
        {
            // Only DataAccessException is wrapped here, keeping the cause; runtime exceptions such
            // as the substring failure pass through unwrapped.
            throw new TaxonomyServiceException("An error occured while obtaining the root categories of the taxonomy",
                e);
        }

        return rootCategories;
    }

    /**
     * Implementation of {@link TaxonomyService#getCategories(String, List, boolean)}
     */
    public List getCategories(String taxonomyId, List categoryUIDList, boolean providePathsToRoot)
        throws TaxonomyServiceException
    {
        if (null == taxonomyId)
        {
            LOGGER.info("getCategories:: taxonomyId parameter is null");
            throw new TaxonomyServiceException("The taxonomy id is null. A valid taxonomy id is required to "
                + "obtain the categories for the provided UID list", "INVALID_TAXONOMY_UID");
        }

        // The UID list only has to be non-null; an empty list is passed to the manager unchanged.
        if (null == categoryUIDList)
        {
            LOGGER.info("getCategories:: categoryUIDList parameter is null");
            throw new TaxonomyServiceException("The list containing the category UID is null. "
                + "Cannot return category objects for null UID list", "INVALID_CATEGORY_UID");
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getCategories:: Obtaining list of categories with the specified UIDs for taxonomy "
                + taxonomyId);
        }

        List categoryList = new ArrayList();

        try
        {
            // Same id split and initialize, query, close sequence as getRootCategories.
            int endSlash = taxonomyId.lastIndexOf("/");
            String mDbHome = taxonomyId.substring(0, endSlash);

            mDbHome = TaxonomyServiceUtil.resolveTaxonomyStoragePath(mDbHome);
            taxonomyId = taxonomyId.substring(taxonomyId.lastIndexOf("/") + 1);
            mDatabaseManager.initialize(taxonomyId, mDbHome);
            try
            {
                // providePathsToRoot goes straight to the manager; this class does not act on it.
                categoryList = this.mDatabaseManager.getCategories(taxonomyId, categoryUIDList, providePathsToRoot);
            }
            finally
            {
                this.mDatabaseManager.close();
            }
        }
        catch (DataAccessException e)
        {
            throw new TaxonomyServiceException(
                "An error occured while retrieving the list of category objects for the provided category UID list", e);
        }

        return categoryList;
    }

    /**
     * Implementation of {@link TaxonomyService#getChildCategories(String, String, boolean)}
     */
    public List getChildCategories(String taxonomyId, String categoryId, boolean providePathsToRoot)
        throws TaxonomyServiceException
    {
        if (null == taxonomyId)
        {
            LOGGER.info("getChildCategories:: taxonomyId parameter is null");
            throw new TaxonomyServiceException("The taxonomy id is null. A valid taxonomy id is required to "
                + "obtain the child categories for the provided parent",
                "INVALID_TAXONOMY_UID");
        }

        // A null parent id is rejected with error code INVALID_CATEGORY_UID, after the taxonomy id
        // check has passed.
        if (null == categoryId)
        {
            LOGGER.info("getChildCategories:: categoryId parameter is null");
            throw new TaxonomyServiceException("The parent category id is null, A valid category UID is "
                + "required to obtain its list of child categories",
                "INVALID_CATEGORY_UID");
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getChildCategories:: Obtaining list of child categories of " + categoryId
                + " category for taxonomy " + taxonomyId);
        }

        List childCategories = new ArrayList();

        try
        {
            int endSlash = taxonomyId.lastIndexOf("/");
            String mDbHome = taxonomyId.substring(0, endSlash);

            mDbHome = TaxonomyServiceUtil.resolveTaxonomyStoragePath(mDbHome);
            taxonomyId = taxonomyId.substring(taxonomyId.lastIndexOf("/") + 1);
            mDatabaseManager.initialize(taxonomyId, mDbHome);
            try
            {
                childCategories = this.mDatabaseManager.getChildCategories(taxonomyId, categoryId, providePathsToRoot);
            }
            finally
            {
                this.mDatabaseManager.close();
            }
        }
        catch (DataAccessException e)
        {
            throw new TaxonomyServiceException(
                "An error occured while retrieving the child categories list for the parent category", e);
        }

        return childCategories;
    }

    /**
     * Implementation of {@link TaxonomyService#searchCategories(String, String, boolean)}
     */
    public List searchCategories(String taxonomyId, String labelSearchQualifier, boolean providePathsToRoot)
        throws TaxonomyServiceException
    {
        if (null == taxonomyId)
        {
            LOGGER.info("searchCategories:: taxonomyId parameter is null");
            throw new TaxonomyServiceException("The taxonomy id is null. A valid taxonomy id is required to "
                + "identify the categories containing the specified search term",
                "INVALID_TAXONOMY_UID");
        }

        if (null == labelSearchQualifier)
        {
            LOGGER.info("searchCategories:: labelSearchQualifier is null");

            // Unlike the other null checks in this class, this exception is created without an
            // error code.
            throw new TaxonomyServiceException("The search parameter is null. Please provide a valid search term");
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("searchCategories:: Obtaining list of categories with the specified label for taxonomy "
                + taxonomyId);
        }

        List searchResults = new ArrayList();
        try
        {
            int endSlash = taxonomyId.lastIndexOf("/");
            String mDbHome = taxonomyId.substring(0, endSlash);

            mDbHome = TaxonomyServiceUtil.resolveTaxonomyStoragePath(mDbHome);

            taxonomyId = taxonomyId.substring(taxonomyId.lastIndexOf("/") + 1);
            mDatabaseManager.initialize(taxonomyId, mDbHome);
            try
            {
                // The search term is passed as given; no trimming or empty-string check is done
                // here.
                searchResults = mDatabaseManager.searchCategories(taxonomyId, labelSearchQualifier, providePathsToRoot);
            }
            finally
            {
                mDatabaseManager.close();
            }
        }
        catch (DataAccessException e)
        {
            throw new TaxonomyServiceException("An error occured while searching for list of category objects "
                + "with the specified search term as the label", e);
        }

        return searchResults;
    }

    /**
     * Unlike the other queries, this one makes no single manager call. It walks the tree through
     * recurseAndAggregateDescendents, and the manager is opened once for the whole walk, so every
     * child lookup shares one initialize and close. Level 0 returns an empty list, 1 the direct
     * children, n the categories down to n generations, and -1 the whole subtree.
     */
    public List getDescendents(String taxonomyId, String categoryId, int level) throws TaxonomyServiceException
    {
        if (null == taxonomyId)
        {
            LOGGER.info("getDescendents:: taxonomyId parameter is null");
            throw new TaxonomyServiceException("The taxonomy id is null. A valid taxonomy id is required to "
                + "obtain the child categories for the provided parent",
                "INVALID_TAXONOMY_UID");
        }

        if (null == categoryId)
        {
            LOGGER.info("getDescendents:: categoryId parameter is null");
            throw new TaxonomyServiceException("The category id is null, A valid category UID is "
                + "required to obtain its list of child categories",
                "INVALID_CATEGORY_UID");
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getDescendents:: Obtaining list of descendents of " + categoryId + " category for taxonomy "
                + taxonomyId);
        }
        List descendents = new ArrayList();

        try
        {
            int endSlash = taxonomyId.lastIndexOf("/");
            String mDbHome = taxonomyId.substring(0, endSlash);

            mDbHome = TaxonomyServiceUtil.resolveTaxonomyStoragePath(mDbHome);
            taxonomyId = taxonomyId.substring(taxonomyId.lastIndexOf("/") + 1);
            mDatabaseManager.initialize(taxonomyId, mDbHome);

            try
            {
                // The accumulator passed in is the list that comes back, so descendents still
                // refers to the same list afterwards.
                descendents = recurseAndAggregateDescendents(mDatabaseManager, taxonomyId, categoryId, level, descendents);
            }
            finally
            {
                mDatabaseManager.close();
            }
        }
        catch (DataAccessException e)
        {
            // A DataAccessException raised inside the recursion has already been wrapped there as
            // TaxonomyServiceException, so it passes this catch unchanged; the finally still
            // closes the manager.
            throw new TaxonomyServiceException(
                "An error occured while retrieving the child categories list for the parent category", e);
        }

        return descendents;
    }

    /**
     * Adds the children of the category to the list and descends further while the level allows it;
     * a level of -1 descends without limit.
     */
    private List recurseAndAggregateDescendents(DatabaseManager databaseManager, String taxonomyId, String categoryId,
        int level, List categories) throws TaxonomyServiceException
    {
        // Holds only this node's children, so they can be iterated after being appended to the
        // shared categories list.
        List childCategories = new ArrayList();
        // Descendant lookups never ask the manager for paths to root.
        boolean providePathsToRoot = false;

        try
        {
            // Traced for level 2: the node's children are added, then each child is visited with
            // level 1, which adds that child's children and stops, since 1 is neither greater than
            // 1 nor -1. Any negative level other than -1 adds the direct children only.
            if (level != 0)
            {
                childCategories.addAll(databaseManager.getChildCategories(taxonomyId, categoryId, providePathsToRoot));
                // A node's whole child list is appended before the recursion into its first child.
                // So for children c1 and c2, the list reads c1, c2, then c1's descendants, then
                // c2's.
                categories.addAll(childCategories);
                Iterator itor = childCategories.iterator();
                Category category = null;
                String categoryUID = null;

                while (itor.hasNext())
                {
                    category = (Category)itor.next();
                    categoryUID = category.getUID();

                    if (level > 1)
                    {
                        // The return value is ignored because every call appends to the same
                        // categories list.
                        recurseAndAggregateDescendents(databaseManager, taxonomyId, categoryUID, level - 1, categories);
                    }
                    else if (level == -1)
                    {
                        // -1 is passed down unchanged, so the walk continues until it reaches
                        // categories that have no children.
                        recurseAndAggregateDescendents(databaseManager, taxonomyId, categoryUID, level, categories);
                    }
                }
            }
        }
        catch (DataAccessException e)
        {
            // Manager failures at any depth surface here, so the caller sees one
            // TaxonomyServiceException carrying the original cause.
            throw new TaxonomyServiceException("An error occured while retrieving the descendents", e);
        }

        return categories;
    }

    /**
     * Returns the description of the implemented service
     * 
     * @return the description of the service
     */
    public String getServiceDescription()
    {
        // The version part comes from Version.getProductVersion at each call.
        return "UTM Taxonomy Service v" + Version.getProductVersion();
    }

    /**
     * Service initialization
     */
    public void initService()
    {
        // Nothing to initialize
    }

    /**
     * Service shutdown
     */
    public void stopService()
    {
        // Nothing to destroy
    }
}
