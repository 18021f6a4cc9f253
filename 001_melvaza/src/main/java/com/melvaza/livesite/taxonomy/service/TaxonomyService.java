package com.melvaza.livesite.taxonomy.service;

import java.util.List;

/**
 * Interface to the LiveSite category service
 * In general this will come in two flavors, one for
 * fast lookups and one for direct access to the LSCS
 * category service. All of the methods which return
 * a List of category objects should do so with the
 * category tree construct in mind (i.e. parents
 * should always be of the same order and lineage)
 * 
 *
 */
public interface TaxonomyService
{
    /**
     * Basic ability to get the root categories
     * for the category service
     * @param taxonomyId
     * @return list of category objects
     * @throws TaxonomyServiceException
     */
    List getRootCategories(String taxonomyId) throws TaxonomyServiceException;

    /**
     * Basic ability to get the child categories of a given category
     * @param taxonomyId
     * @param parentCategoryId
     * @param includeInActive
     * @return list of category objects
     * @throws TaxonomyServiceException
     */
    List getChildCategories(String taxonomyId, String parentCategoryId, boolean includeInActive) throws TaxonomyServiceException;

    /**
     * Allows the caller to search for categories using the search string.
     * @param taxonomyId        The taxonomy that we search in.
     * @param searchText        The string that we want to use to search the taxonomy for categories.
     * @param extractFromSearch If set to true, this flag will cause the service to look at the search text and pull
     *                          out any applicable modifiers e.g. ^Hello. It will remove this from the search text and
     *                          deal with it internally. If set to false the search string will be left untouched.
     * @return A list of category data objects that match the given search string.
     * @throws TaxonomyServiceException Thrown if there is a problem processing the request.
     */
    List searchCategories(String taxonomyId, String searchText, boolean extractFromSearch) throws TaxonomyServiceException;

    /**
     * Gives the caller the ability to get a list of categories that match the
     * given category id.
     * @param taxonomyId          taxonomy id
     * @param categoryIds         List of categoryIds
     * @param includeAncestorData true to include ancestor data, otherwise false
     * @return list
     * @throws TaxonomyServiceException
     */
    List getCategories(String taxonomyId, List categoryIds, boolean includeAncestorData) throws TaxonomyServiceException;

    /**
     * Allows the caller to get a list of category data objects representing
     * the given depth of descendants of a category.
     * @param taxonomyId                 Taxonomy to perform search on.
     * @param parentCategoryId           The category to get the descendants for.
     * @param depth                      Defines the number of levels of the tree to be populated.
     * @return A list of category data objects configured as defined.
     */
    public List getDescendents(String taxonomyId,String parentCategoryId,
                               int depth) throws TaxonomyServiceException;

}
