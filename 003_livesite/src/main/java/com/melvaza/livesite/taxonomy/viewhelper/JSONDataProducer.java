/*
 * Static helpers turn lists of Category objects into JSON for the taxonomy explorer's grid, search
 * results, drop-down and previously selected categories. Each result puts a JSONArray of
 * per-category objects under a root key: either the caller's rootName or
 * Configs.TAXONOMY_TREE_ROOT_NAME. Hierarchy path strings are split on "/" into "uid$label"
 * segments and read from the last segment back to segment 1, yielding comma-joined id and label
 * lists. produceShowLevelData combines produceGridData and produceDropDownData.
 * produceDropDownData reorders its list in place to follow a UID list, then hands it to
 * produceDropDownJSON. Every method except produceDropDownData catches any Exception, logs it and
 * returns whatever it had built, which may be null or lack the root key.
 */
package com.melvaza.livesite.taxonomy.viewhelper;

import com.melvaza.livesite.taxonomy.service.model.Category;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Produces well formed JSON objects for tree,data grid,drop down and
 * on page taxonomy data in the form of JSON object
 */
public final class JSONDataProducer
{
    /**
     * Private constructor: every member is static.
     */
    private JSONDataProducer()
    {

    }

    protected static final Log LOGGER = LogFactory.getLog(JSONDataProducer.class);

    /**
     * Returns a JSON object that will contain the previously selected taxonomy data in JSON format.
     * For each category, the first hierarchy path whose labels match the entry in the uid,path map is used.
     * 
     * @param catList
     *        list of category
     * @param uidPathMap
     *        uid,path Map map tha will be used to populate the tree data
     * @return JSONObject JSONObject representation of categories in the list
     */
    public static JSONObject produceJSONForPrevSelections(List catList, Map uidPathMap)
    {
        // finalObj is created inside the try. If a later step fails, the caller still gets this
        // object, but without the root key.
        JSONObject finalObj = null;

        try
        {
            String uid = "";
            String label = "";
            String tPathid = "";
            String tPathla = "";
            String curParUid = "";
            String paths = "";
            String[] tmpArry;
            String[] innrArry;
            Category category = null;
            List hPaths = null;
            JSONObject categoryObj;
            Iterator catListIterator;
            Iterator hPathsIterator;
            JSONArray jsonArray = new JSONArray();
            finalObj = new JSONObject();

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("produceJSONForPrevSelections: Producing JSON of previously selected categories");
            }

            // Each category contributes at most one entry: the first of its hierarchy paths whose
            // label list equals uidPathMap's value for its UID. A category with no matching path
            // is left out.
            catListIterator = catList.iterator();
            while (catListIterator.hasNext())
            {
                category = (Category)catListIterator.next();
                uid = category.getUID();
                label = category.getLabel();
                hPaths = category.getHierarchyPaths();

                curParUid = "";
                hPathsIterator = hPaths.iterator();
                while (hPathsIterator.hasNext())
                {
                    paths = (String)hPathsIterator.next();
                    tPathid = "";
                    tPathla = "";
                    // A path without "/" leaves both lists empty, so it can only match an empty
                    // mapped value.
                    if (paths.contains("/"))
                    {
                        // Segments are read from the last back to index 1; index 0 is skipped, and
                        // it is empty when the path starts with "/". For "/r1$Root/c2$Child" the
                        // array is ["", "r1$Root", "c2$Child"], giving tPathid "c2,r1", tPathla
                        // "Child,Root" and curParUid "r1".
                        tmpArry = paths.split("/");
                        for (int i = tmpArry.length - 1; i > 0; i--)
                        {
                            // A comma goes in only once an id has been appended, so the lists have
                            // no leading separator.
                            if (!Util.isNullOrEmpty(tPathid))
                            {
                                tPathid += ",";
                                tPathla += ",";
                            }
                            if (tmpArry[i].contains("$"))
                            {
                                // split takes a regular expression, so the dollar sign is escaped;
                                // unescaped it would be the end-of-input anchor and would not
                                // split the segment.
                                innrArry = tmpArry[i].split("\\$");
                                tPathid += innrArry[0];
                                tPathla += innrArry[1];
                                if (i == 1)
                                {
                                    curParUid = innrArry[0];
                                }
                            }
                        }
                    }

                    // The map value is cast and dereferenced directly. A UID missing from
                    // uidPathMap gives null, the call throws NullPointerException, and the catch
                    // below ends the whole loop, returning finalObj without the root key.
                    if (((String)uidPathMap.get(uid)).equals(tPathla))
                    {
                        categoryObj = new JSONObject();
                        categoryObj.put("uid", uid);
                        categoryObj.put("label", label);
                        Integer childCount = new Integer(category.getChildCount());
                        categoryObj.put("childCount", childCount);
                        categoryObj.put("curPar", curParUid);
                        categoryObj.put("tPath", tPathid);
                        categoryObj.put("pathLabels", tPathla);
                        jsonArray.put(categoryObj);
                        // break stops later paths of the same category from adding a second entry.
                        break;
                    }
                }
            }
            finalObj.put(Configs.TAXONOMY_TREE_ROOT_NAME, jsonArray);

        }
        catch (Exception exception)
        {
            // Failures are logged and swallowed; the caller gets a partial object and never an
            // exception.
            LOGGER.error("produceJSONForPrevSelections: Producing JSON of previously selected categories error :" + exception);
        }

        return finalObj;
    }

    /**
     * Returns a two-element array: first the label-sorted grid data for browseCategories with
     * parentUID as parent, then the drop-down data for categoriesForUids in uidList order. Both
     * helpers change their input lists in place. produceDropDownData catches nothing itself, so a
     * failure there lands in the catch below and this method returns null; failures are logged
     * only at debug level.
     */
    public static JSONArray produceShowLevelData(String parentUID, List browseCategories, List uidList,
        List categoriesForUids)
    {
        JSONArray showLevelData = null;
        try
        {

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("produceShowLevelData: Producing data that will show the heirarchical depth of the category");
            }
            JSONObject gridHir = JSONDataProducer.produceGridData(browseCategories, parentUID,
                Configs.TAXONOMY_TREE_ROOT_NAME);
            JSONObject ddData = JSONDataProducer.produceDropDownData(parentUID, uidList, categoriesForUids);

            showLevelData = new JSONArray();
            showLevelData.put(gridHir);
            showLevelData.put(ddData);
        }
        catch (Exception exception)
        {
            LOGGER.debug("produceShowLevelData: Producing data that will show the heirarchical depth of the category error :" + exception);
        }
        return showLevelData;
    }

    /**
     * Returns a JSONObject that will contain the taxonomy data in the proper JSON format
     * This will be used to show the data on the grid in the left panel of the taxonomy explorer
     * 
     * @param catList
     *        list of category
     * @param curParUid
     *        UID of the current selected node
     * @return JSONObject JSONObject representation of categories in the list
     */
    public static JSONObject produceGridData(List catList, String curParUid, String rootName)
    {
        JSONObject finalObj = null;
        JSONArray jsonArray = null;

        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("produceGridData: Producing taxonomy grid data for :" + curParUid);
            }
            // Sorting changes the caller's list. CategoryComparator compares trimmed labels
            // ignoring case, so " apple" sorts before "Banana". A null label makes the comparator
            // throw before finalObj exists, so the method then returns null.
            Collections.sort(catList, new CategoryComparator());
            jsonArray = new JSONArray();
            finalObj = new JSONObject();

            Category category;
            Iterator catListIterator;

            String uid;
            String label;
            JSONObject categoryObj;

            catListIterator = catList.iterator();
            while (catListIterator.hasNext())
            {
                category = (Category)catListIterator.next();
                uid = category.getUID();
                label = category.getLabel();
                categoryObj = new JSONObject();
                categoryObj.put("uid", uid);
                categoryObj.put("label", label);
                Integer childCount = new Integer(category.getChildCount());
                categoryObj.put("childCount", childCount);
                // Every entry gets the same curPar, the parent UID passed in.
                categoryObj.put("curPar", curParUid);
                // childNodes is stored exactly as the category returns it, with no conversion
                // here.
                categoryObj.put("childNodes", category.getChildNodes());
                jsonArray.put(categoryObj);
            }
            // The root key is set after the loop, so an empty catList returns an empty array.
            finalObj.put(rootName, jsonArray);
        }
        catch (Exception exception)
        {
            LOGGER.error("Error in producGridData: Producing taxonomy grid data for :" + exception);
        }
        return finalObj;
    }

    /**
     * Produces a JSON obect holding the given error code
     * 
     * @param errCode
     *        error code to report
     * @return JSONObject JSONObject representation of the error
     */
    public static JSONObject produceGridErrorData(String errCode, String rootName)
    {
        // For errCode "E1" and rootName "data" the result is {"data":[{"ERROR_CODE":"E1"}]}.
        JSONObject finalObj = null;
        try
        {
            JSONArray jsonArray = new JSONArray();
            finalObj = new JSONObject();

            JSONObject categoryObj;
            categoryObj = new JSONObject();
            categoryObj.put("ERROR_CODE", errCode);
            jsonArray.put(categoryObj);
            finalObj.put(rootName, jsonArray);
        }
        catch (Exception exception)
        {
            LOGGER.error("Error in produceGridErrorData: Producing taxonomy grid error data for :" + exception);
        }
        return finalObj;
    }

    /**
     * Produces a JSON obect of the search results
     * The categories are sorted by label before the data object is built
     * 
     * @param catList
     *        list of category
     * @return JSONObject JSONObject representation of categories in the list
     */
    public static JSONObject produceSearchResults(List catList, String curParUid, String rootName)
    {
        JSONArray jsonArray = null;
        JSONObject finalObj = null;

        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("produceSearchResults: Returning search results ");
            }
            // Sorts the caller's list in place by trimmed, case-insensitive label, as
            // produceGridData does.
            Collections.sort(catList, new CategoryComparator());
            jsonArray = new JSONArray();
            finalObj = new JSONObject();

            String uid;
            String label;

            String tPathid = "";
            String tPathla = "";
            // The caller's parent UID is kept so curParUid can be reset for each category, since
            // path parsing below may overwrite it.
            String givenParUid = curParUid;

            String paths;
            String[] tmpArry;
            String[] innrArry;
            Category category;
            List hPaths;
            JSONObject categoryObj;
            Iterator catListIterator;
            Iterator hPathsIterator;

            catListIterator = catList.iterator();
            while (catListIterator.hasNext())
            {
                category = (Category)catListIterator.next();
                uid = category.getUID();
                label = category.getLabel();
                hPaths = category.getHierarchyPaths();
                curParUid = givenParUid;

                // A category with no hierarchy paths yields one entry with the given parent and no
                // tPath or pathLabels keys.
                if (Util.isNullOrEmpty(hPaths))
                {
                    categoryObj = new JSONObject();
                    categoryObj.put("uid", uid);
                    categoryObj.put("label", label);
                    Integer childCount = new Integer(category.getChildCount());
                    categoryObj.put("childCount", childCount);
                    categoryObj.put("curPar", curParUid);
                    jsonArray.put(categoryObj);
                    continue;
                }

                // Unlike produceJSONForPrevSelections, there is no matching and no break, so a
                // category with several paths appears once per path.
                hPathsIterator = hPaths.iterator();
                while (hPathsIterator.hasNext())
                {
                    paths = (String)hPathsIterator.next();
                    tPathid = "";
                    tPathla = "";
                    // Same parsing as in produceJSONForPrevSelections: segments from the last back
                    // to index 1, ids and labels comma-joined, and segment 1's id becoming curPar.
                    if (paths.contains("/"))
                    {
                        tmpArry = paths.split("/");
                        for (int i = tmpArry.length - 1; i > 0; i--)
                        {
                            if (!Util.isNullOrEmpty(tPathid))
                            {
                                tPathid += ",";
                                tPathla += ",";
                            }
                            if (tmpArry[i].contains("$"))
                            {
                                innrArry = tmpArry[i].split("\\$");
                                tPathid += innrArry[0];
                                tPathla += innrArry[1];
                                if (i == 1)
                                {
                                    curParUid = innrArry[0];
                                }
                            }
                        }
                    }

                    categoryObj = new JSONObject();
                    categoryObj.put("uid", uid);
                    categoryObj.put("label", label);

                    Integer childCount = new Integer(category.getChildCount());
                    categoryObj.put("childCount", childCount);
                    categoryObj.put("curPar", curParUid);
                    categoryObj.put("tPath", tPathid);
                    categoryObj.put("pathLabels", tPathla);

                    jsonArray.put(categoryObj);
                }
            }
            finalObj.put(rootName, jsonArray);
        }
        catch (Exception exception)
        {
            // The failure is only logged; the returned object may lack the root key.
            LOGGER.error("Error in produceSearchResults: Producing taxonomy grid error data for :" + exception);
        }
        return finalObj;
    }

    /**
     * Returns the JSONObject for the list of categories, ordered as in the UID list.
     * 
     * @param parentUid
     *        UID of the parent category
     * @param uidList
     *        UIDs giving the order of the categories
     * @param childCat
     *        list of category objects
     * @return JSONObject the JSON representation of the categories
     */
    public static JSONObject produceDropDownData(String parentUid, List uidList, List childCat)
    {
        // Nothing is caught here: a UID of childCat missing from uidList gives indexOf -1, and
        // Collections.swap throws IndexOutOfBoundsException to the caller. The reordering happens
        // in place, so childCat itself ends up in uidList order.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("produceDropDownData: Returning JSON of child categories of the parent category");
        }

        Iterator childCatIterator = childCat.iterator();

        while (childCatIterator.hasNext())
        {
            Category category = (Category) childCatIterator.next();
            // Trace for uidList [A, B, C] and childCat [C, A, B]: C sits at 0 and belongs at 2, so
            // the swap gives [B, A, C]. B now at 0 belongs at 1, so the loop swaps again to give
            // [A, B, C]. A at 0 belongs at 0 and the loop stops. Later iterations find B and C
            // already in place.
            Integer destIndex = new Integer(uidList.indexOf(category.getUID()));
            Integer srcIndex = new Integer(childCat.indexOf(category));
            Collections.swap(childCat, srcIndex, destIndex);
            // Keep placing the category swapped into this slot until the slot holds its UID.
            category = (Category) childCat.get(srcIndex.intValue());
            destIndex = new Integer(uidList.indexOf(category.getUID()));
            while (!category.getUID().equals(((Category) childCat.get(destIndex.intValue())).getUID()))
            {
                Collections.swap(childCat, srcIndex.intValue(), destIndex.intValue());
                category = (Category) childCat.get(srcIndex.intValue());
                destIndex = new Integer(uidList.indexOf(category.getUID()));
            }
        }

        // Here the root key is always Configs.TAXONOMY_TREE_ROOT_NAME, not a caller-chosen name.
        return JSONDataProducer.produceDropDownJSON(childCat, Configs.TAXONOMY_TREE_ROOT_NAME);
    }

    /**
     * Produces a JSON obect
     * 
     * @param catList
     *        list of categories
     * @return JSONObject JSONObject representation of categories in the list
     */
    public static JSONObject produceDropDownJSON(List catList, String rootName)
    {
        JSONObject finalObj = null;

        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("produceDropDownJSON: Returning JSON representation of a list of categories");
            }

            String label;
            String uid;
            // curParUid carries across iterations and is set from the preceding list element, so
            // each entry names the one before it as its parent.
            String curParUid = "";
            Category category;
            JSONObject categoryObj;
            Iterator categoryIterator;
            JSONArray jsonArray = new JSONArray();
            finalObj = new JSONObject();

            categoryIterator = catList.iterator();
            while (categoryIterator.hasNext())
            {
                category = (Category)categoryIterator.next();
                uid = category.getUID();
                label = category.getLabel();

                // For [A, B, C] the curPar values are "", "A" and "B"; the first element keeps the
                // initial empty string.
                Integer curIndex = new Integer(catList.indexOf(category));
                if (curIndex.intValue() > 0)
                {
                    curParUid = ((Category)catList.get(curIndex.intValue() - 1)).getUID();
                }

                categoryObj = new JSONObject();
                categoryObj.put("uid", uid);
                categoryObj.put("label", label);
                Integer childCount = new Integer(category.getChildCount());
                categoryObj.put("childCount", childCount);
                categoryObj.put("curPar", curParUid);
                jsonArray.put(categoryObj);
            }
            finalObj.put(rootName, jsonArray);
        }
        catch (Exception exception)
        {
            // The failure is only logged; the returned object may lack the root key.
            LOGGER.error("Error produceDropDownData: Returning JSON of child categories of the parent category :" + exception);
        }

        return finalObj;
    }
}
