package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSRemoteException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.search.CSConstraint;
import com.melvaza.cssdk.search.CSIndexedAttribute;
import com.melvaza.cssdk.search.CSIndexedTemplatingAttribute;
import com.melvaza.cssdk.search.CSSearchEngine;
import com.melvaza.cssdk.search.CSSearchRecord;
import com.melvaza.cssdk.search.CSSearchResult;
import com.melvaza.livesite.business.search.DcrSearchParameters;
import com.melvaza.livesite.business.search.DcrSearchQuery;
import com.melvaza.livesite.business.search.DcrSearchResult;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.RegexUtils;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.util.NodeHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BusinessDcrSearch extends BaseBusiness
{

    /**
     * Constant indicating that the search engine is ready.
     */
    public static final int STATUS_READY = 1;

    /**
     * Constant indicating that the search engine is not ready.
     * It may need to be reindexed, or indexing completion is still pending.
     */
    public static final int STATUS_NOT_INDEXED = 0;

    /**
     * Constant indicating that the search engine is unavailable or not installed.
     */
    public static final int STATUS_UNAVAILABLE = -1;

    /**
     * Constant indicating that the search is unavailable due to an unexpected error.
     */
    public static final int STATUS_ERROR = -2;

    /**
     * Maximum number of results to return per query.
     */
    protected static final int MAX_RESULTS = 100;

    /**
     * Constructs a new DCR Search Business.
     *
     * @param liveSiteContext LiveSiteContext
     */
    public BusinessDcrSearch(LiveSiteContext liveSiteContext)
    {
        super(liveSiteContext);
    }

    /**
     * Returns the status of the search engine for the site represented
     * by the supplied VPath.  The following results may be returned:
     * <ul>
     * <li>{@link #STATUS_READY} - search engine is ready to use.</li>
     * <li>{@link #STATUS_NOT_INDEXED} - search engine is not indexed.</li>
     * <li>{@link #STATUS_UNAVAILABLE} - search engine is not installed or unavailable.</li>
     * <li>{@link #STATUS_ERROR} - an unexpected error occurred.</li>
     * </ul>
     * <p/>
     * Indexing is an asynchronous process, so indexing may be in-progress when
     * {@link #isSearchAvailable} returns {@link #STATUS_NOT_INDEXED}.
     * Once the indexing is complete, the status should change
     * to {@link #STATUS_READY}.
     * <br/><strong>TODO:</strong> identify how to see job status for current site,
     * so we can display this to the user.
     *
     * @param areaVPath vpath of the area to to check.
     * @return STATUS_READY if the search engine is ready to use, or STATUS_NOT_INDEXED if the engine is not indexed,
     *         or STATUS_UNAVAILABLE if search engine is unavailable or not installed, or STATUS_ERROR on error.
     */
    public int isSearchAvailable(String areaVPath)
    {
        try
        {
            CSSearchEngine engine = getSearchEngine();
            CSBranch branch = mLiveSiteContext.getCSClient().getBranch(new CSVPath(areaVPath).getBranch(), true);
            try
            {
                // The index status is read up to twice. Either 10 or -1 counts as ready, and any
                // other value reports STATUS_NOT_INDEXED.
                if (engine.getIndexStatus(branch) == 10 ||
                        engine.getIndexStatus(branch) == -1)
                {
                    return STATUS_READY;
                }
                else
                {
                    return STATUS_NOT_INDEXED;
                }
            }
            catch (CSRemoteException cre)
            {
                if (cre.getErrorCode() == 5057)
                {
                    // Error code 5057: the search server cannot be reached.
                    mLogger.warn("Search server unavailable.");
                    return STATUS_UNAVAILABLE;
                }
                else
                {
                    // Any other remote error is rethrown rather than reported as unavailable.
                    throw cre;
                }
            }
        }
        catch (CSException e)
        {
            mLogger.error("Error connecting to Search server for area: " + areaVPath, e);
            return STATUS_ERROR;
        }
    }

    /**
     * Returns the search engine.
     *
     * @return search engine.
     */
    protected CSSearchEngine getSearchEngine()
    {
        CSClient client = mLiveSiteContext.getCSClient();
        return client.getSearchEngine();
    }

    /**
     * Perform a search with the given criteria, and return the results.
     * <p/>
     * The search parameters are supplied in the form of a DcrSearchParameters.
     * <p/>
     * <strong>Returns:</strong> a List of DcrSearchResult objects representing the
     * results (if any) of the search.
     * <br/><strong>Throws:</strong> BusinessException.
     * <p/>
     * Implementation details:
     * <br/>&nbsp;&nbsp;- Set up query via DcrSearchQuery
     * <br/>&nbsp;&nbsp;- Perform search via SearchEngine
     * <br/>&nbsp;&nbsp;- search method takes CSArea[] array
     * <br/>&nbsp;&nbsp;- Sort the results.
     *
     * @param areaVPath Area VPath to perform search in.
     * @param params    Search criteria (name, etc.)
     * @return List list of results.
     * @throws BusinessException on error.
     */
    public List search(String areaVPath, DcrSearchParameters params) throws BusinessException
    {

        mLogger.debug("Searching: " + areaVPath);
        mLogger.debug(params);

        // Starts as an empty array and a null constraint so the error log in the CSException
        // handler can still print "null" when the failure comes before the lookup.
        CSArea[] areas = new CSArea[0];
        CSConstraint constraint = null;
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();
            CSSearchEngine engine = getSearchEngine();
            DcrSearchQuery query = new DcrSearchQuery(params, this);
            constraint = query.generateConstraint();
            // The looked-up node is cast to CSArea. A missing node leaves a null element, which
            // the log lines below guard against. A node of another kind raises ClassCastException,
            // which neither handler here catches.
            areas = new CSArea[]{(CSArea) client.getRoot().lookupByVPath(new CSVPath(areaVPath))};

            mLogger.debug("Querying by: ");
            mLogger.debug("  areas:       {" +
                    ((0 != areas.length && areas[0] != null) ? areas[0].getVPath()
                            .toString() : "null") + "}");
            mLogger.debug("  constraint:  " + constraint);
            mLogger.debug("  MAX_RESULTS: " + MAX_RESULTS);

            // Perform the search and return results.
            CSSearchResult searchResult = engine.search(areas, constraint, MAX_RESULTS);
            List results = new ArrayList();
            // A null result or null record array yields an empty list, not an exception.
            if (searchResult != null && searchResult.getRecords() != null)
            {
                for (int i = 0; i < searchResult.getRecords().length; i++)
                {
                    CSSearchRecord record = searchResult.getRecords()[i];
                    // Only records backed by a CSSimpleFile become results; directories and other
                    // nodes are dropped.
                    if (record.getFile() instanceof CSSimpleFile)
                    {
                        DcrSearchResult result = new DcrSearchResult((CSSimpleFile) record.getFile());
                        if (result.getFileName() != null)    // Make sure it has been initialized.
                        {
                            mLogger.debug("Found result: " + result);
                            results.add(result);
                        }
                    }
                }
            }
            // Sorting uses the natural ordering of DcrSearchResult, so the engine's own record
            // order is not kept. The list holds at most MAX_RESULTS entries, fewer after
            // filtering.
            Collections.sort(results);
            return results;
        }
        catch (ParseException e)
        {
            // A ParseException from building the query or a result is reported under code 50001 as
            // a date-format problem.
            throw new BusinessException(50001, "Invalid date format.", e);
        }
        catch (CSException e)
        {
            mLogger.error("Exception performing search.");
            mLogger.error("Querying by: ");
            mLogger.error("  areas:       {" +
                    ((0 != areas.length && areas[0] != null) ? areas[0].getVPath()
                            .toString() : "null") + "}");
            mLogger.error("  constraint:  " + constraint);
            mLogger.error("  MAX_RESULTS: " + MAX_RESULTS);
            // The query state is logged before wrapping, because the BusinessException carries
            // only the cause and a generic message.
            throw new BusinessException(-1, "Unable to perform search", e);
        }
    }

    /**
     * Returns a BeanList of the indexed extended and templating attributes searchable for the supplied DCR type.
     *
     * @param dcrType            dcr Type Vpath
     * @param extendedAttributes indexed extended attributes.
     * @param engine             search engine.
     * @return list of searchable DCRattributes.
     */
    protected BeanList getDCRAttributeList(String dcrType, CSIndexedAttribute[] extendedAttributes, CSSearchEngine engine) throws CSException
    {
        BeanList beans = new BeanList();
        beans.setName(dcrType);
        List dcrAttributes = new ArrayList();
        // Templating attributes are fetched per type, while extended attributes are passed in. A
        // caller looping over many types therefore fetches the extended set only once.
        CSIndexedTemplatingAttribute[] templatingAttributes = engine.getIndexedTemplatingAttributes(dcrType);
        if (extendedAttributes != null)
        {
            // Extended attributes come first, then templating ones. A null array from either
            // source is skipped, so the list may be empty but is never null.
            dcrAttributes.addAll(Arrays.asList(extendedAttributes));
        }
        if (templatingAttributes != null)
        {
            dcrAttributes.addAll(Arrays.asList(templatingAttributes));
        }
        beans.setList(dcrAttributes);
        return beans;
    }

    /**
     * Gets a list of the searchable DCR attributes for a DCR type.
     *
     * @param dcrType DCR Type to lookup
     * @return BeanList representing the DCRs searchable attributes.
     */
    public BeanList getDCRAttributeList(String dcrType)
    {
        try
        {
            CSSearchEngine engine = getSearchEngine();
            CSIndexedAttribute[] extendedAttributes = engine.getIndexedExtendedAttributes();
            return getDCRAttributeList(dcrType, extendedAttributes, engine);
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Error getting indexed attributes for type: " + dcrType, e);
        }
    }

    /**
     * Gets a list of the DCR Attributes Wrapped inside a list of beans.
     *
     * @param dcrCategories List of categories used to build the attributes.
     * @param defaultType   Default DCr Vpath type
     * @return list of DCR Attributes wrapped in a list of beans.
     * @throws BusinessException on error.
     */
    public List getDCRAttributes(List dcrCategories, String defaultType) throws BusinessException
    {
        try
        {
            List dcrTypes = new ArrayList();
            CSSearchEngine engine = getSearchEngine();
            CSIndexedAttribute[] extendedAttributes = engine.getIndexedExtendedAttributes();
            boolean defaultFound = false;
            // Each element must be a LabelValueBean whose value is a DCR type in the form
            // "category/type". A null value fails at the equals call.
            for (Iterator iterator = dcrCategories.iterator(); iterator.hasNext();)
            {
                LabelValueBean lvBean = (LabelValueBean) iterator.next();
                String dcrType = lvBean.getValue();
                if (dcrType.equals(defaultType))
                {
                    defaultFound = true;
                }
                // One BeanList per category, in the input order. A type listed twice is added
                // twice.
                dcrTypes.add(getDCRAttributeList(dcrType, extendedAttributes, engine));
            }
            // The default type is appended last only when no category matched it. With an empty
            // category list the result holds just the default.
            if (!defaultFound)
            {
                // If the default DCR type was not found automatically, add it directly.
                dcrTypes.add(getDCRAttributeList(defaultType, extendedAttributes, engine));
            }
            return dcrTypes;
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Error getting indexed attributes.", e);
        }
    }

    /**
     * Return a List of LabelValueBeans representing the various
     * DCR categories/types supported for the supplied property.
     *
     * @param property    DCRProperty to use.
     * @param dcrDirVPath VPath of DCR directory to locate.
     * @return List of categories/types.
     */
    public List getDCRCategoriesTypes(DCRProperty property, String dcrDirVPath)
    {

        try
        {

            List beans = new ArrayList();
            CSVPath templatedataVpath = new CSVPath(dcrDirVPath);
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(templatedataVpath);
            // Handle e.g. WCM templates or other areas which have no 'templatedata' directories.
            mLogger.debug("Searching in directory: " + dcrDirVPath);
            // A missing path or a non-directory node returns an empty list instead of failing.
            if (node != null && node instanceof CSDir)
            {
                Map catTypePatterns = property.getCategorySearchPatterns();
                // Only directory children are treated as categories. Files directly under the DCR
                // directory are ignored.
                CSNode[] catNodes = node.getChildren();
                for (int i = 0; i < catNodes.length; i++)
                {
                    CSNode catNode = catNodes[i];
                    if (catNode instanceof CSDir)
                    {
                        String catName = ((CSDir) catNode).getName();
                        mLogger.debug("Potential category: " + catName);
                        Set typePatterns = new HashSet();
                        boolean match = false;
                        // For this category, add all matching type patterns.
                        for (Iterator iterator = catTypePatterns.keySet().iterator(); iterator.hasNext();)
                        {
                            String catPattern = (String) iterator.next();
                            if (RegexUtils.getCachedPattern(catPattern).matcher(catName).matches())
                            {
                                mLogger.debug("Matched regex: " + catPattern);
                                match = true;
                                // Each map value is expected to be a Set of type pattern strings.
                                typePatterns.addAll((Set) catTypePatterns.get(catPattern));
                            }
                            else
                            {
                                mLogger.debug("Failed regex: " + catPattern);
                            }
                        }
                        // Types are listed only for categories that matched at least one pattern.
                        if (match)
                        {
                            CSNode[] typeNodes = catNode.getChildren();
                            for (int j = 0; j < typeNodes.length; j++)
                            {
                                CSNode typeNode = typeNodes[j];
                                if (typeNode instanceof CSDir)
                                {
                                    String typeName = ((CSDir) typeNode).getName();
                                    // Builds dcrDirVPath/<category>/<type>/data. For category
                                    // "news" and type "article" the path ends in
                                    // "news/article/data".
                                    CSVPath dataVPath = templatedataVpath.concat(catName).concat(typeName).concat("data");
                                    // Type directories without a data entry are skipped, so empty
                                    // type folders never appear.
                                    if (NodeHelper.fileExists(dataVPath.toString(), mLiveSiteContext.getCSClient()))
                                    {
                                        mLogger.debug("Potential type: " + typeName);
                                        // The set of type patterns has no defined order. Only the
                                        // first match is logged before breaking.
                                        for (Iterator iterator = typePatterns.iterator(); iterator.hasNext();)
                                        {
                                            String typePattern = (String) iterator.next();
                                            if (RegexUtils.getCachedPattern(typePattern).matcher(typeName).matches())
                                            {
                                                mLogger.debug("Matched regex: " + typePattern);
                                                LabelValueBean bean = new LabelValueBean();
                                                // For "news" and "article" the label is "news:
                                                // article" and the value is "news/article".
                                                // getDCRAttributes reads that value as the DCR type.
                                                bean.setLabel(catName + ": " + typeName);
                                                bean.setValue(catName + "/" + typeName);
                                                beans.add(bean);
                                                // Stops after the first matching pattern so each
                                                // type is added once, even when several patterns
                                                // match it.
                                                break;
                                            }
                                            else
                                            {
                                                mLogger.debug("Failed regex: " + typePattern);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            mLogger.debug("Found " + beans.size() + " category/types");
            return beans;
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to locate DCR directory.");
        }
    }
}
