package com.melvaza.livesite.taxonomy.delegates;

import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.taxonomy.service.TaxonomyService;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;
import com.melvaza.livesite.taxonomy.service.model.Category;
import com.melvaza.livesite.taxonomy.service.util.TaxonomyServiceUtil;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Delegate class used by other classes to fetch Taxonomy data and metadata
 * 
 *
 */
public final class TaxonomyDataFetcherDelegate
{

    /**
     * Captures the text between each "/" and the next "$". For "c$A/p$B/r$C" it yields "p" then
     * "r". The first segment has no leading slash, so it is never captured.
     */
    public static final Pattern TAXONOMY_FLATTENING_PATTERN = Pattern.compile("\\/(.*?)\\$");

    /**
     * getFlattenedCategoryIdAsString compares modes by index (0 parent, 1 child, 2 both), so
     * reordering changes which branch handles each mode. No branch tests index 3, so that mode
     * yields an empty string.
     */
    public static final String[] TAXONOMY_FLATTENING_MODE = { "parent", "child", "both", "exact match" };

    private TaxonomyDataFetcherDelegate()
    {

    }
    
    protected static final Log LOGGER = LogFactory.getLog(TaxonomyDataFetcherDelegate.class);

    protected static final String BEAN_ID_TAXONOMY_SERVICE = "teamsite.taxonomy.TaxonomyService";

    /**
     * Looked up once when the class loads. Every method resolves the service bean from this
     * context on each call.
     */
    private static WebApplicationContext mSpringWebAppCtx = WebApplicationContextUtils.getApplicationContext();

    /**
     * API to check if a given taxonomy with a given id exists or not
     * 
     * @param taxonomyId
     *            the name of the taxonomy for which the check is to be peoformed
     * @param lsContext
     *            the LiveSite Context for establishing connection to TeamSite
     * @return true if the taxonomy with the given taxonomy Id is found, false
     *         otherwise
     * @throws TaxonomyServiceException
     */
    public static boolean isValidTaxonomy(String taxonomyId, LiveSiteContext lsContext)
        throws TaxonomyServiceException
    {
        boolean isValidTaxonomy = false;
        String mDbHome;
        // A null id is reported as not found without calling the service.
        if (null == taxonomyId)
        {
            LOGGER.info("isValidTaxonomy:: taxonomyId parameter is null");
            return false;
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("isValidTaxonomy:: Checking the presence of a taxonomy with the id " + taxonomyId);
        }
        // The id must contain a "/" because it is split at the last one: "a/b/t" gives home "a/b"
        // and id "t". Without a slash, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        int endSlash = taxonomyId.lastIndexOf("/");
        mDbHome = taxonomyId.substring(0, endSlash);
        taxonomyId = taxonomyId.substring(endSlash + 1);
        isValidTaxonomy = TaxonomyServiceUtil.validateTaxonomy(mDbHome, taxonomyId, lsContext);

        return isValidTaxonomy;

    }

    /**
     * API to fetch the root categories from a given taxonomy
     * 
     * @param taxonomyId
     *            the unique id of the taxonomy for which the root category is to
     *            be fetched
     * @return a List of root Category objects of the taxonomy
     * @throws TaxonomyServiceException
     */
    public static List getRootCategories(String taxonomyId)
        throws TaxonomyServiceException
    {
        TaxonomyService taxonomyService = (TaxonomyService) mSpringWebAppCtx.getBean(BEAN_ID_TAXONOMY_SERVICE);
        List rootCategories = null;
        rootCategories = taxonomyService.getRootCategories(taxonomyId);
        return rootCategories;
    }

    /**
     * API to get the child categories of a the category specified by the
     * parentCategoryId
     * 
     * @param taxonomyId
     *            : the unique id for the taxonomy
     * @param parentCategoryId
     *            : the unique id of the category whose children are to be
     *            fetched
     * @param providePathsToRoot
     *            : flag to identify whether the returned child category object
     *            is to include the paths from the child category to the root
     *            category or not
     * @return a List of Category objects
     * @throws TaxonomyServiceException
     */
    public static List getChildCategories(String taxonomyId, String parentCategoryId,
        boolean providePathsToRoot)
        throws TaxonomyServiceException
    {
        TaxonomyService taxonomyService = (TaxonomyService) mSpringWebAppCtx.getBean(BEAN_ID_TAXONOMY_SERVICE);
        List chldCategories = null;
        chldCategories = taxonomyService.getChildCategories(taxonomyId, parentCategoryId, providePathsToRoot);
        return chldCategories;
    }

    /**
     * API to get a list of categories corresponding to the List of uids passed
     * as argument
     * 
     * @param taxonomyId
     *            : the unique id of the taxonomy from which the categories are
     *            to be fetched
     * @param categoryUIDs
     *            : A list of the uids of the categories to be fetched
     * @param providePathsToRoot
     *            : flag to identify whether the returned category object is to
     *            include the paths from the child category to the root category
     *            or not
     * @return a List of Category objects
     * @throws TaxonomyServiceException
     */
    public static List getCategories(String taxonomyId, List categoryUIDs,
        boolean providePathsToRoot)
        throws TaxonomyServiceException
    {
        TaxonomyService taxonomyService = (TaxonomyService) mSpringWebAppCtx.getBean(BEAN_ID_TAXONOMY_SERVICE);
        List categories = null;
        categories = taxonomyService.getCategories(taxonomyId, categoryUIDs, providePathsToRoot);
        return categories;
    }

    /**
     * API to get a list of categories in taxonomy corresponding to the
     * categories whose labels partially match the labelSearchQualifier paramter
     * 
     * @param taxonomyId
     *            the unique id of the taxonomy from which the categories are to
     *            be fetched
     * @param labelSearchQualifier
     *            : the phrase to be matched agaisnt all category labels in the
     *            taxonomy
     * @param providePathsToRoot
     *            : flag to identify wheter the returned category object is to
     *            include paths from child to root or not
     * @return a List of Category objects
     * @throws TaxonomyServiceException
     */
    public static List searchCategories(String taxonomyId, String labelSearchQualifier,
        boolean providePathsToRoot)
        throws TaxonomyServiceException
    {
        TaxonomyService taxonomyService = (TaxonomyService) mSpringWebAppCtx.getBean(BEAN_ID_TAXONOMY_SERVICE);
        List matchingCategories = null;
        matchingCategories = taxonomyService.searchCategories(taxonomyId, labelSearchQualifier, providePathsToRoot);
        return matchingCategories;
    }

    /**
     * Returns category UIDs, each followed by a newline. "parent" gives the ancestors, then the
     * category. "child" gives the category, then descendants down to level. "both" gives the
     * ancestors, the category, then descendants. Any other mode, null included, gives an empty
     * string. Throws if the taxonomy cannot be found from the area's taxonomy file.
     */
    public static String getFlattenedCategoryIdAsString(String areaVpath, String categoryUID,
        String level, String flatteningMode, LiveSiteContext lsContext)
        throws TaxonomyServiceException
    {

        /* identify the taxonomy */

        String taxonomyId = getTaxonomyId(areaVpath, categoryUID, lsContext);

        if (StringUtils.isEmpty(taxonomyId))
        {
            throw new TaxonomyServiceException(
                "Unable to identify the taxonomy of the category with Id " + categoryUID
                    + " Aborting flattening operation ");
        }

        StringBuffer flattenedCategoryIdBuffer = new StringBuffer();

        List categoryUIDList = new ArrayList();
        categoryUIDList.add(categoryUID);

        TaxonomyService taxonomyService = (TaxonomyService) mSpringWebAppCtx.getBean(BEAN_ID_TAXONOMY_SERVICE);

        // Paths to root are requested because getAncestorPathAsString reads them from the first
        // entry of this list.
        List flattenedCategories = taxonomyService.getCategories(taxonomyId, categoryUIDList, true);

        if (StringUtils.equals(TAXONOMY_FLATTENING_MODE[0], flatteningMode))
        {
            flattenedCategoryIdBuffer.append(getAncestorPathAsString(categoryUID, flattenedCategories));
            // Only "parent" appends the category here. In "both" the loop below emits it as the
            // first entry of flattenedCategories.
            flattenedCategoryIdBuffer.append(categoryUID).append("\n");
        }
        else if (StringUtils.equals(TAXONOMY_FLATTENING_MODE[2], flatteningMode))
        {
            flattenedCategoryIdBuffer.append(getAncestorPathAsString(categoryUID, flattenedCategories));
        }

        if (StringUtils.equals(TAXONOMY_FLATTENING_MODE[1], flatteningMode)
            || StringUtils.equals(TAXONOMY_FLATTENING_MODE[2], flatteningMode))
        {
            // Parsed only for "child" and "both". A null or non-numeric level throws
            // NumberFormatException.
            int depth = Integer.parseInt(level);

            List descendents = taxonomyService.getDescendents(taxonomyId, categoryUID, depth);
            // Appends to the list returned by getCategories, so that list must accept additions.
            // The requested category stays first, ahead of its descendants.
            flattenedCategories.addAll(descendents);

            for (Object categoryObject : flattenedCategories)
            {
                Category category = (Category) categoryObject;
                flattenedCategoryIdBuffer.append(category.getUID()).append("\n");
            }
        }

        return flattenedCategoryIdBuffer.toString();
    }

    /**
     * Expects the requested category at index 0, and an empty list throws
     * IndexOutOfBoundsException. Only paths beginning with categoryUID are used. Each one adds its
     * captured segments in path order, so a category with several paths can repeat an entry.
     */
    private static String getAncestorPathAsString(String categoryUID, List flattenedCategories)
    {
        StringBuffer flattenedAncestorIdBuffer = new StringBuffer();

        Category parentCategory = (Category) flattenedCategories.get(0);
        List parentPathList = parentCategory.getHierarchyPaths();

        for (Object pathObject : parentPathList)
        {
            String path = (String) pathObject;
            if (path.startsWith(categoryUID))
            {
                Matcher m = TAXONOMY_FLATTENING_PATTERN.matcher("");
                m.reset(path);
                while (m.find())
                {
                    flattenedAncestorIdBuffer.append(m.group(1).trim()).append("\n");
                }
            }
        }

        return flattenedAncestorIdBuffer.toString();
    }

    //Forms the taxonomy name using the category id
    private static String getTaxonomyId(String areaVpath, String categoryUID, LiveSiteContext lsContext)
        throws TaxonomyServiceException
    {
        String taxonomyId = "";

        try
        {
            // Finds the first node, in document order, whose id equals categoryUID.
            // Returns "areaVpath/<label of its enclosing taxonomy>", the form
            // isValidTaxonomy splits at the last slash.
            String taxonomyFile = VPathHelper.getInstance().getTaxonomyFileVPath(areaVpath);
            CSSimpleFile file = (CSSimpleFile) lsContext.getCSClient().getRoot()
                .lookupByVPath(new CSVPath(taxonomyFile));
            Document doc = Dom4jUtils.newDocument(NodeHelper.readFileData(file));
            // the category id is bound as an XPath variable so it cannot alter the expression
            XPath taxonomyXPath = doc.createXPath("//node[@id = $categoryUID]/ancestor::taxonomy");
            SimpleVariableContext variables = new SimpleVariableContext();
            // String.valueOf turns a null UID into the text "null".
            variables.setVariableValue("categoryUID", String.valueOf(categoryUID));
            taxonomyXPath.setVariableContext(variables);
            Node parentNode = taxonomyXPath.selectSingleNode(doc);
            // If no node matches, parentNode is null, and the NullPointerException is wrapped
            // below like any other failure.
            taxonomyId = parentNode.selectSingleNode("label").getText();
            taxonomyId = areaVpath + "/" + taxonomyId;
        }
        catch (Exception e)
        {
            // Every failure, including an unreadable file or unparsable XML, surfaces as
            // TaxonomyServiceException.
            throw new TaxonomyServiceException("Exception occured while identifying the taxonomy of the category "
                + categoryUID, e);
        }

        return taxonomyId;
    }

    /**
     * Input is newline-separated category ids. The taxonomy is resolved from the first id only, so
     * all ids must belong to that taxonomy. Each hierarchy path adds one entry: "<first segment
     * id>:/" followed by the segment labels in reverse path order, each ending in "/". For
     * "c$Cat/p$Par" the entry is "c:/Par/Cat/".
     */
    public static String getCategoryWithPaths(String areaVpath, String categoryIdString, LiveSiteContext lsContext)
        throws TaxonomyServiceException
    {
        String[] categoryIds = categoryIdString.split("\n");
        //creation of a list of category ids from the category part of the selected path entries
        List categoryIdList = new ArrayList();
        for (String cat : categoryIds)
        {
            categoryIdList.add(cat);
        }
        TaxonomyService taxService = (TaxonomyService) mSpringWebAppCtx.getBean(BEAN_ID_TAXONOMY_SERVICE);

        //get the taxonomy from the areapath
        String taxonomyId = getTaxonomyId(areaVpath, categoryIds[0], lsContext);

        //get the categories with categoryIdList as the argument
        List<Category> categoriesList = taxService.getCategories(taxonomyId, categoryIdList, true);
        StringBuffer finalCategoryPathString = new StringBuffer();
        for (Category cat : categoriesList)
        {
            List<String> hierarchyPaths = cat.getHierarchyPaths();
            for (String path : hierarchyPaths)
            {
                String[] subStr = path.split("/");
                String[] catsArray = new String[subStr.length];

                // If the first segment has no "$", indexOf returns -1 and substring throws. Later
                // segments without "$" are copied whole.
                finalCategoryPathString.append(subStr[0].substring(0, subStr[0].indexOf("$"))).append(":").append("/");
                for (int i = 0; i < subStr.length; i++)
                {
                    catsArray[i] = subStr[i].substring(subStr[i].indexOf("$") + 1, subStr[i].length());
                }
                // Written in reverse, so the last path segment comes first.
                for (int i = catsArray.length - 1; i >= 0; i--)
                    finalCategoryPathString.append(catsArray[i]).append("/");
                // Appends a literal backslash and "n", not a newline, as the entry separator.
                finalCategoryPathString.append("\\n");
            }
        }
        return finalCategoryPathString.toString();
    }

}
