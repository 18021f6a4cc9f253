package com.melvaza.wcm.service.verbalization;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.taxonomy.delegates.TaxonomyDataFetcherDelegate;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;
import com.melvaza.livesite.taxonomy.service.model.Category;
import com.melvaza.livesite.taxonomy.viewhelper.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class TaxonomyExplorerServiceImpl implements
        TaxonomyExplorerService
{

    protected static final Log LOGGER = LogFactory.getLog(TaxonomyExplorerServiceImpl.class);

    @Override
    public Map<String, Object> processPrevSelections(final String taggedCategoriesString,
            final String taxonomyId, final String areaVPath) throws TaxonomyServiceException
    {
        // The delegate receives the area-qualified id, e.g. area /wa and id tax1 give /wa/tax1.
        String modifiedTaxonomyId = areaVPath + "/" + taxonomyId;

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Processing previously selected categories of the taxonomy ");
        }

        Map taggedCategoryMap = retrieveCategoryMap(taggedCategoriesString);

        // get categories by UID
        List uidList = new ArrayList(taggedCategoryMap.keySet());
        List categoriesForUids = null;
        // With no usable selections, the delegate is not called and categoriesForUids is null in
        // the result.
        if (uidList.size() > 0)
        {
            categoriesForUids = TaxonomyDataFetcherDelegate.getCategories(modifiedTaxonomyId, uidList, true);
        }
        Map<String, Object> processMap = new HashMap<String, Object>();
        processMap.put("taggedCategoryMap", taggedCategoryMap);
        processMap.put("categoriesForUids", categoriesForUids);
        return processMap;
    }

    @Override
    public Map<String, Object> processBrowse(final String parentUID,
            final String taxonomyId, final String areaVPath, final String whichUI,
            final LiveSiteContext liveSiteContext)
            throws TaxonomyServiceException
    {
        String modifiedTaxonomyId = areaVPath + "/" + taxonomyId;

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("processBrowse: Obtain the root categories or child categories");
        }
        Map<String, Object> browseResultMap = new HashMap<String, Object>();
        // An invalid taxonomy returns a map holding only isTaxonomyValid=false. A valid one
        // returns childCategories and never sets isTaxonomyValid.
        boolean isTaxonomyValid = checkTaxonomyValidity(modifiedTaxonomyId, liveSiteContext);
        if (!isTaxonomyValid)
        {
            browseResultMap.put("isTaxonomyValid", false);
            return browseResultMap;
        }
        List childCategories = null;

        // A null or empty parentUID selects the root categories.
        childCategories = getBrowseCategories(modifiedTaxonomyId, parentUID);

        // if the console-ui is "estudio", the whole tree of child categories is constructed here
        if (StringUtils.isNotEmpty(whichUI) && whichUI.equals("estudio"))
        {
            // The subtree is loaded eagerly, with one delegate call for every category that
            // reports children.
            childCategories = getBrowseChildCategories(modifiedTaxonomyId, childCategories);
        }
        browseResultMap.put("childCategories", childCategories);

        return browseResultMap;
    }

   /**
    * Constructs a map by splitting the ids and category path
    * @param previousSelections : '$' separated list of <<id>>:<<category path>> entries.
    *
    * @return taggedCategoryMap : key is id and value is partial vpath
    */
    private Map retrieveCategoryMap(final String previousSelections)
    {
        Map taggedCategoryMap = new HashMap();
        //Splitting the string on the basis for '$' as the pattern because
        //'$' is the delimiter in between two categories <<id>>:<<partial vpath of category>>
        String[] tags = previousSelections.split("\\$");
        for (int i = 0; i < tags.length; i++)
        {
            // previousSelections must not be null. split(":") cuts at every colon and only the
            // first two pieces are used, so a path containing a colon is cut short.
            String[] tagItems = tags[i].split(":");
            if (tagItems.length > 1) //tag should consist of id and vpath
            {
                //keep the parent path of the category, without its first character and last segment
                String absolutePath = tagItems[1];

                // The path separator is converted to ','
                int lastIndexOfSlash = absolutePath.lastIndexOf("/");

                // For example, "/a/b/c" becomes "a,b". Both "/a" and "a" become an empty string.
                if (lastIndexOfSlash > 0)
                {
                    absolutePath = absolutePath.substring(1, lastIndexOfSlash);
                    absolutePath = absolutePath.replace('/',',');
                }
                else
                {
                    absolutePath = "";
                }
                // When an id repeats, the path of its last occurrence wins.
                taggedCategoryMap.put(tagItems[0], absolutePath);
            }
        }
        return taggedCategoryMap;
    }

    /**
     * This method check the validity of the taxonomy
     *
     * @param taxonomyId Unique id for taxonomy
     * @param lsContext    LiveSite context
     * @return true if the taxonomy is valid
     */
    private boolean checkTaxonomyValidity(final String taxonomyId, final LiveSiteContext lsContext)
    {
        boolean isValid = false;
        try
        {
            // A TaxonomyServiceException during the check counts as invalid and is not logged.
            isValid = TaxonomyDataFetcherDelegate.isValidTaxonomy(taxonomyId, lsContext);
        }
        catch (TaxonomyServiceException e)
        {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Sets childNodes in place on each Category with a positive child count, then recurses into
     * those children. Returns the same list it was given. Every element must be a Category, and
     * recursion depth equals tree depth.
     */
    public List getBrowseChildCategories(final String taxonomyId, final List categories)
            throws TaxonomyServiceException
    {
        for (Object list : categories)
        {
            // load the children of each category recursively
            Category category = (Category)list;
            if (category.getChildCount() > 0)
            {

                List childNodes = getBrowseCategories(taxonomyId, category.getUID());
                category.setChildNodes(childNodes);
                getBrowseChildCategories(taxonomyId, childNodes);
            }
        }
        return categories;
    }

    private List getBrowseCategories(final String taxonomyId, final String parentCatId)
            throws TaxonomyServiceException
    {
        List childCategories = null;

        if (Util.isNullOrEmpty(parentCatId))
        {
            childCategories = TaxonomyDataFetcherDelegate.getRootCategories(taxonomyId);
        }
        else
        {
            childCategories = TaxonomyDataFetcherDelegate.getChildCategories(taxonomyId, parentCatId, true);
        }
        return childCategories;
    }

}
