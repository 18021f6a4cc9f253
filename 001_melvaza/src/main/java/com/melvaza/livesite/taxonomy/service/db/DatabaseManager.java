package com.melvaza.livesite.taxonomy.service.db;

import com.melvaza.livesite.taxonomy.service.model.Taxonomy;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Taxonomy Database Interface.
 */
public interface DatabaseManager
{
    /**
     * Initialize Taxonomy database resources for a particular taxonomy.
     *
     * @param taxonomyId
     *            - TaxonomyId
     * @param dbHome
     *            - location of Taxonomy database home directory
     * @throws DataAccessException
     */
    void initialize(String taxonomyId, String dbHome) throws DataAccessException;

	/**
	 * Cleanup the existing database indices, if exists.
	 *
	 * @throws DataAccessException
	 */
	void cleanup() throws DataAccessException;

    /**
     * Persist the Taxonomy Object.
     *
     * @param taxonomy
     *            - Taxonomy
     * @throws DataAccessException
     */
    void persistTaxonomy(Taxonomy taxonomy) throws DataAccessException;

    /**
     * Persist the Category list.
     *
     * @param categories
     *            - Category List
     * @throws DataAccessException
     */
    void persistCategories(List categories) throws DataAccessException;

    /**
     * Persist the Relation map.
     *
     * @param relations
     *            - Relation Map
     * @throws DataAccessException
     */
    void persistRelations(Map relations) throws DataAccessException;

    /**
     * Persist the Traversal paths for each category.
     *
     * @param taxonomyId
     *            - TaxonomyId
     * @throws DataAccessException
     */
    void persistTraversalPath(String taxonomyId) throws DataAccessException;

    /**
     * Retrieve the root categories for a particular taxonomy from the indexes.
     *
     * @param taxonomyId
     *            - TaxonomyId
     * @return List
     * @throws DataAccessException
     */
    List getRootCategories(String taxonomyId) throws DataAccessException;

    /**
     * Retrieve the child categories for a particular taxonomy for a given
     * category from the indexes.
     *
     * @param uid
     *            - UID
     * @param includeExpired
     *            - include expired categories?
     * @param taxonomyId
     *            - TaxonomyId
     * @return List
     * @throws DataAccessException
     */
    List getChildCategories(String taxonomyId, String uid,
            boolean includeExpired) throws DataAccessException;

    /**
     * Get the category/categories that match the given a search term against the
     * taxonomy identified by taxonomyId
     *
     *
     * @param taxonomyId
     *            - TaxonomyId
     * @param searchTerm
     *            - search term
     * @param includeExpired
     *            - include expired categories?
     * @return List
     * @throws DataAccessException
     */
    List searchCategories(String taxonomyId, String searchTerm,
            boolean includeExpired) throws DataAccessException;

    /**
     * Retrieve the details of the category/categories for the list of uids
     * supplied.
     *
     * If the includeExpired flag is true, will return all categories for the
     * list of uids, including expired ones.
     *
     * If false, will return only the non-expired categories.
     *
     * @param taxonomyId
     *            - TaxonomyId
     * @param uidList
     *            - UID List
     * @param includeExpired
     *            - include expired categories?
     * @return List
     * @throws DataAccessException
     */
    List getCategories(String taxonomyId, List uidList, boolean includeExpired)
            throws DataAccessException;

    /**
     * Retrieve creation date of the taxonomy identified by taxonomyId
     *
     * @param taxonomyId
     *            String
     * @param locale
     *            String
     * @throws DataAccessException
     * @return Date taxonomyCreationDate
     */
    public Date retrieveTaxonomyCreationDate(String taxonomyId, String locale)
            throws DataAccessException;

    /**
     * Update the creation date of the taxonomy.
     *
     * @param taxonomyId
     *            - TaxonomyId
     * @param taxonomyCreationDate
     *            Date
     * @param locale
     *            String
     * @throws DataAccessException
     */
    public void updateTaxonomyCreationDate(String taxonomyId,
            Date taxonomyCreationDate, String locale)
            throws DataAccessException;

    /**
     * Close the Taxonomy database resources.
     */
    void close();
}
