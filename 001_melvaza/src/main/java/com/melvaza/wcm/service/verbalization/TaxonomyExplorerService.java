/*
 * Declares taxonomy lookups that return render maps. One resolves previously tagged categories
 * from a '$'-separated selection string, and the other browses the categories under a parent
 * within an area.
 */
package com.melvaza.wcm.service.verbalization;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;

import java.util.Map;

public interface TaxonomyExplorerService
{

    Map<String, Object> processPrevSelections(final String taggedCategoriesString,
            final String taxonomyId, final String areaVPath) throws TaxonomyServiceException;

    Map<String, Object> processBrowse(final String parentUID,
            final String taxonomyId, final String areaVPath, final String whichUI,
            final LiveSiteContext liveSiteContext) throws TaxonomyServiceException;
}
