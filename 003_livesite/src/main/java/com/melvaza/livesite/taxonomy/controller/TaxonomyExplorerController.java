/*
 * Serves the taxonomy explorer in a Spring MVC app. The two load handlers normalize the area path
 * and any earlier selections, store them as request attributes and forward to the explorer view.
 * The process handlers write JSON for browsing, searching, showing a level and restoring
 * selections. Each process handler joins areaVPath and taxonomyId into one id and checks it with
 * checkTaxonomyValidity before any TaxonomyDataFetcherDelegate call. Selections travel as JSON,
 * then as id:/path lines, then as one $-joined string, and finally as a map from uid to ancestor
 * path.
 */
package com.melvaza.livesite.taxonomy.controller;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.web.controller.BaseController;
import com.melvaza.livesite.formspub.web.form.CategoryCalloutForm;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.taxonomy.delegates.TaxonomyDataFetcherDelegate;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;
import com.melvaza.livesite.taxonomy.service.model.Category;
import com.melvaza.livesite.taxonomy.viewhelper.JSONDataProducer;
import com.melvaza.livesite.taxonomy.viewhelper.Util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/livesite/taxonomyexplorer")
public class TaxonomyExplorerController extends BaseController {

    /**
     * View name returned by loadTaxonomyExplorer, and so also by loadTaxonomyExplorerForCallout
     * through delegation.
     */
    private static final String FWD_TAXONOMY_EXPLORER = "/taxonomyexplorer/taxonomyExplorer";
    
    /**
     * Applied after backslashes become slashes: group 1 is a drive letter with colon or /iwmnt,
     * group 2 runs up to the last WORKAREA, STAGING or EDITION segment because the .* is greedy,
     * group 3 is that keyword in any case, and group 4 is the rest.
     */
    public static final Pattern AREA_PATH_PATTERN = Pattern.compile("^([A-Za-z]\\:|/iwmnt)(.*)/(WORKAREA|STAGING|EDITION)/(.*)$", Pattern.CASE_INSENSITIVE);
    
    /** The log. */
    protected static final Log LOGGER = LogFactory.getLog(TaxonomyExplorerController.class);

    /**
     * Callout entry point: rewrites the JSON selection list into the line format
     * loadTaxonomyExplorer expects, takes the area path from the request, then runs the normal
     * load on the same form and request.
     */
    @RequestMapping("/loadTaxonomyExplorerForCallout")
    public String loadTaxonomyExplorerForCallout(@ModelAttribute("calloutForm") CategoryCalloutForm calloutForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        String jsonValue = calloutForm.getIw_item_value();

        // convert the JSON selections to newline separated entries of the form id:/value
        if(StringUtils.isNotBlank(jsonValue)){
            StringBuffer selectedItems = new StringBuffer(); 
            List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
            JsonUtils.fromJson(jsonValue, itemList);
            int idx=0;
            for (Map<String,String> item: itemList){
                // The newline goes before every item except the first, so no separator trails;
                // items {id 12, value A/B} and {id 13, value C} give 12:/A/B, a newline, then
                // 13:/C.
                selectedItems.append(idx>0?"\n":"");
                selectedItems.append(item.get("id")).append(":/").append(item.get("value"));
                idx++;
            }
            calloutForm.setIw_item_value(selectedItems.toString());
        }
        
        // the current area path is passed as a request parameter
        String areaVpath = request.getParameter("areaVpath");
        // Replaces any area_path bound to the form; this parameter is spelled areaVpath, unlike
        // the areaVPath read by the process handlers.
        calloutForm.setArea_path(areaVpath);

        // set the attribute to specify whether this is called from callout
        request.setAttribute("is_callout", Boolean.TRUE);

        // Delegates instead of forwarding, so the is_callout attribute set above is still on the
        // request when the view renders.
        return loadTaxonomyExplorer(calloutForm, request, response);
    }

    /**
     * Builds the attributes the explorer view reads: the sanitized area path, the taxonomy id
     * exactly as given on the form, and the earlier selections, either kept in $-joined form or
     * replaced by an empty string.
     */
    @RequestMapping("/loadTaxonomyExplorer")
    public String loadTaxonomyExplorer(@ModelAttribute("calloutForm") CategoryCalloutForm calloutForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Obtain all required params from form
        String areaVPath = calloutForm.getArea_path();
        areaVPath = sanitizeAreaVPath(areaVPath);
        String taxonomyId = calloutForm.getCategoryTypeId();
        String previousSelections = calloutForm.getIw_item_value();

        // validate the previous selections; invalid ones are dropped
        if (previousSelections == null) {
            previousSelections = "";
        } else {
            // A value of length 0 or 1 skips joining and validation and reaches the view
            // unchanged; the guard also keeps substituteNewLine from receiving an empty string.
            if (previousSelections.length() > 1) {
                previousSelections = substituteNewLine(previousSelections);
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
                String tempTaxonomyId = areaVPath + "/" + taxonomyId;
                // Validation is all or nothing: it passes when the delegate returns any category
                // for the parsed uids, so the whole string is kept or cleared and never filtered
                // entry by entry.
                boolean validatedResult = validatePreviousSelectedCategories(previousSelections, tempTaxonomyId,
                        lsContext);
                if (!validatedResult) {
                    previousSelections = "";
                }
            }
        }

        // Display Taxonomy UI
        request.setAttribute("taxonomy_area_vpath", areaVPath);
        request.setAttribute("taxonomy_id", taxonomyId);
        // Holds the $-joined form, the same format processPrevSelections parses from its parameter
        // of this name.
        request.setAttribute("PREVSLY_SLCTD_CATS", previousSelections);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Launching taxonomy: " + taxonomyId + " in the workarea " + areaVPath);
        }

        return FWD_TAXONOMY_EXPLORER;
    }

    /**
     * Returns JSON for earlier selections: the $-joined string becomes a uid-to-ancestor-path map,
     * all uids are fetched in one call, and the categories go with the map to JSONDataProducer.
     */
    @RequestMapping("/processPrevSelections")
    public void processPrevSelections(@ModelAttribute("calloutForm") CategoryCalloutForm calloutForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        String taggedCategoriesString = request.getParameter("PREVSLY_SLCTD_CATS");
        String taxonomyId = request.getParameter("taxonomyId");
        String areaVPath = request.getParameter("areaVPath");
        // The full id is the area path and taxonomy id joined by a slash, e.g.
        // default/main/WORKAREA/shared and tax1 give default/main/WORKAREA/shared/tax1; a missing
        // parameter appears in it as the text null.
        taxonomyId = areaVPath + "/" + taxonomyId;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Processing previously selected categories of the taxonomy ");
        }

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        boolean isTaxonomyValid = checkTaxonomyValidity(taxonomyId, lsContext);
        if (!isTaxonomyValid) {
            handleError("INVALID_TAXONOMY_UID", response);
            return;
        }

        Map taggedCategoryMap = retrieveCategoryMap(taggedCategoriesString);

        List uidList = new ArrayList(taggedCategoryMap.keySet());
        List categoriesForUids = null;

        try {
            // With no parsed uids, or no categories found, nothing is written and the response
            // body stays empty.
            if (uidList.size() > 0) {
                categoriesForUids = TaxonomyDataFetcherDelegate.getCategories(taxonomyId, uidList, true);

                if (!Util.isNullOrEmpty(categoriesForUids)) {
                    Util.outputHttpJSONResponse(response, JSONDataProducer.produceJSONForPrevSelections(
                            categoriesForUids, taggedCategoryMap));
                }
            }
        } catch (TaxonomyServiceException e) {
            // categories that cannot be fetched are reported as empty
            e.setErrorCode("EMPTY_CATEGORIES");
            // The exception's code is set to EMPTY_CATEGORIES before handleError reads it, so this
            // path does not fall back to SYSTEM_ERROR.
            handleError(e, response);
        }
    }

    /**
     * Returns one level of categories as grid JSON: the roots when parentUid is empty, otherwise
     * that uid's children; an empty result is reported as an EMPTY_CATEGORIES error, not as an
     * empty grid.
     */
    @RequestMapping("/processBrowse")
    public void processBrowse(@ModelAttribute("calloutForm") CategoryCalloutForm calloutForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String parentUID = request.getParameter("parentUid");
        String taxonomyId = request.getParameter("taxonomyId");
        String areaVPath = request.getParameter("areaVPath");
        String whichUI = request.getParameter("iw_which_ui");
        taxonomyId = areaVPath + "/" + taxonomyId;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("processBrowse: Obtain the root categories or child categories");
        }

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        boolean isTaxonomyValid = checkTaxonomyValidity(taxonomyId, lsContext);
        if (!isTaxonomyValid) {
            handleError("INVALID_TAXONOMY_UID", response);
            return;
        }

        List childCategories = null;

        try {
            childCategories = getBrowseCategories(taxonomyId, parentUID);

            if (Util.isNullOrEmpty(childCategories)) {

                handleError("EMPTY_CATEGORIES", response);

                return;
            }

            // Only the estudio UI gets whole subtrees, which costs one delegate call for every
            // category with children below the requested level.
            if (StringUtils.isNotEmpty(whichUI) && whichUI.equals("estudio")) {
                childCategories = getBrowseChildCategories(taxonomyId, childCategories);
            }

            Util.outputHttpJSONResponse(response,
                    JSONDataProducer.produceGridData(childCategories, parentUID, "data"));

        } catch (TaxonomyServiceException e) {
            handleError(e, response);
        }

    }

    /**
     * Depth-first walk that, for each category with a positive child count, fetches its children,
     * attaches them with setChildNodes and recurses into them; it changes the given Category
     * objects and returns the same list.
     */
    public List getBrowseChildCategories(String taxonomyId, List categories) throws TaxonomyServiceException {

        for (Iterator i = categories.iterator(); i.hasNext();) {
            Category category = (Category) i.next();
            if (category.getChildCount() > 0) {
                List childNodes = getBrowseCategories(taxonomyId, category.getUID());
                category.setChildNodes(childNodes);
                getBrowseChildCategories(taxonomyId, childNodes);
            }
        }

        return categories;
    }

    /**
     * Writes an EMPTY_CATEGORIES error grid when nothing matches; the debug log runs before the
     * area path is prepended, so it shows the bare taxonomy id.
     */
    @RequestMapping("/processSearch")
    public void processSearch(@ModelAttribute("calloutForm") CategoryCalloutForm calloutForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        String searchStr = request.getParameter("searchStr");
        String taxonomyId = request.getParameter("taxonomyId");
        String areaVPath = request.getParameter("areaVPath");

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Searching categories that matches the query " + searchStr + " of the taxonomy " + taxonomyId);
        }

        taxonomyId = areaVPath + "/" + taxonomyId;

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        boolean isTaxonomyValid = checkTaxonomyValidity(taxonomyId, lsContext);
        if (!isTaxonomyValid) {
            handleError("INVALID_TAXONOMY_UID", response);
            return;
        }

        List matchingCategories = null;

        try {
            matchingCategories = TaxonomyDataFetcherDelegate.searchCategories(taxonomyId, searchStr, true);

            if (Util.isNullOrEmpty(matchingCategories)) {
                Util.outputHttpJSONResponse(response,
                        JSONDataProducer.produceGridErrorData("EMPTY_CATEGORIES", "data"));
            } else {
                Util.outputHttpJSONResponse(response, JSONDataProducer.produceSearchResults(matchingCategories, null,
                        "data"));
            }

        } catch (TaxonomyServiceException e) {
            handleError(e, response);
        }

    }

    /**
     * Returns the categories under parentUid together with the categories for the uids listed in
     * tPath, and JSONDataProducer builds the level view from both.
     */
    @RequestMapping("/processShowLevel")
    public void processShowLevel(@ModelAttribute("calloutForm") CategoryCalloutForm calloutForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        String uids = request.getParameter("tPath");
        String parentUID = request.getParameter("parentUid");
        String taxonomyId = request.getParameter("taxonomyId");
        String areaVPath = request.getParameter("areaVPath");
        taxonomyId = areaVPath + "/" + taxonomyId;

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        boolean isTaxonomyValid = checkTaxonomyValidity(taxonomyId, lsContext);
        if (!isTaxonomyValid) {
            handleError("INVALID_TAXONOMY_UID", response);
            return;
        }

        List uidList = Util.getUidList(uids);
        List browseCategories = null;
        List categoriesForUids = null;

        try {
            browseCategories = getBrowseCategories(taxonomyId, parentUID);

            if (Util.isNullOrEmpty(browseCategories)) {

                handleError("EMPTY_CATEGORIES", response);

                return;
            }

            // Without tPath the fetch is skipped and an empty list is passed on, so the producer
            // never receives null here.
            if (!Util.isNullOrEmpty(uids)) {
                categoriesForUids = TaxonomyDataFetcherDelegate.getCategories(taxonomyId, uidList, true);
            } else {
                categoriesForUids = new ArrayList();
            }

            Util.outputHttpJSONResponse(response,
                    JSONDataProducer.produceShowLevelData(parentUID, browseCategories, uidList, categoriesForUids));

        } catch (TaxonomyServiceException e) {
            handleError(e, response);
        }

    }

    /**
     * True only when the id passes checkTaxonomyValidity and the selections yield at least one uid
     * for which the delegate returns a non-empty list; a fetch failure counts as false.
     */
    @RequestMapping("/validatePreviousSelectedCategories")
    private boolean validatePreviousSelectedCategories(final String previousSelections, final String taxonomyId,
            LiveSiteContext lsContext) {

        boolean result = false;

        boolean isTaxonomyValid = checkTaxonomyValidity(taxonomyId, lsContext);

        if (!isTaxonomyValid) {
            return result;
        }
        Map taggedCategoryMap = retrieveCategoryMap(previousSelections);
        List uidList = new ArrayList(taggedCategoryMap.keySet());
        List categoriesForUids = null;

        try {
            if (uidList.size() > 0) {
                categoriesForUids = TaxonomyDataFetcherDelegate.getCategories(taxonomyId, uidList, true);

                if (!Util.isNullOrEmpty(categoriesForUids)) {
                    result = true;
                }
            }
        } catch (TaxonomyServiceException e) {
            result = false;
        }

        return result;
    }

    /**
     * Parses $-separated uid:path entries into a map from uid to the path's ancestors,
     * comma-separated, with the leading slash and the last segment removed.
     */
    private Map retrieveCategoryMap(final String previousSelections) {
        Map taggedCategoryMap = new HashMap();

        String tags[] = previousSelections.split("\\$");

        for (int i = 0; i < tags.length; i++) {

            String tagItems[] = tags[i].split(":");

            // Entries without a colon are skipped, and only the text between the first and second
            // colon is used as the path.
            if (tagItems.length > 1) {
                String absolutePath = tagItems[1];

                int lastIndexOfSlash = absolutePath.lastIndexOf("/");

                // For 12:/Food/Fruit/Apple the last slash is at 11, so substring(1, 11) gives
                // Food/Fruit and the value becomes Food,Fruit; a one-segment path such as /Food
                // has its last slash at 0 and maps to an empty string.
                if (lastIndexOfSlash > 0) {
                    absolutePath = absolutePath.substring(1, lastIndexOfSlash);
                    absolutePath = absolutePath.replace('/', ',');
                } else {
                    absolutePath = "";
                }

                // A uid listed twice keeps the path from its last entry.
                taggedCategoryMap.put(tagItems[0], absolutePath);
            }
        }

        return taggedCategoryMap;
    }

    private List getBrowseCategories(String taxonomyId, String parentCatId) throws TaxonomyServiceException {

        List childCategories = null;

        if (Util.isNullOrEmpty(parentCatId)) {
            childCategories = TaxonomyDataFetcherDelegate.getRootCategories(taxonomyId);
        } else {
            childCategories = TaxonomyDataFetcherDelegate.getChildCategories(taxonomyId, parentCatId, true);
        }

        return childCategories;
    }

    /**
     * The code comes from a TaxonomyServiceException or from a String argument; a null argument or
     * an empty code falls back to SYSTEM_ERROR, and any other argument type fails the String cast.
     */
    private void handleError(Object errorObj, HttpServletResponse response) throws Exception {
        String errCode = "";
        if (errorObj != null) {
            if (errorObj instanceof TaxonomyServiceException) {
                errCode = ((TaxonomyServiceException) errorObj).getErrorCode();
            } else {
                errCode = (String) errorObj;
            }
        }
        if (Util.isNullOrEmpty(errCode)) {
            Util.outputHttpJSONResponse(response,
                    JSONDataProducer.produceGridErrorData("SYSTEM_ERROR", "data"));
        } else {
            Util.outputHttpJSONResponse(response,
                    JSONDataProducer.produceGridErrorData(errCode, "data"));
        }
    }

    @RequestMapping("/checkTaxonomyValidity")
    private boolean checkTaxonomyValidity(final String taxonomyId, LiveSiteContext lsContext) {
        // Wrapping the id in slashes and turning backslashes into slashes lets one contains check
        // catch .. at the start, middle or end: a/.. becomes /a/../ and ..\x becomes /../x/.
        boolean isValid = false;
        // An id with a ".." segment would resolve outside its area, so it is not valid.
        if (("/" + taxonomyId + "/").replace('\\', '/').contains("/../")) {
            return false;
        }
        // Any delegate failure counts as an invalid taxonomy, so the process handlers report
        // INVALID_TAXONOMY_UID instead of the exception's code.
        try {
            isValid = TaxonomyDataFetcherDelegate.isValidTaxonomy(taxonomyId, lsContext);
        } catch (TaxonomyServiceException e) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Lines may end in \n, \r or \r\n; for example 12:/A/B, a newline, then " 13:/C " becomes
     * 12:/A/B$13:/C.
     */
    private String substituteNewLine(String previousSelections) throws Exception {

        // join the trimmed lines of the selections with $ as delimiter
        StringBuffer tempBuffer = new StringBuffer();
        BufferedReader br = new BufferedReader(new StringReader(previousSelections));

        String oneLine = null;
        while ((oneLine = br.readLine()) != null) {
            tempBuffer.append(oneLine.trim());
            tempBuffer.append("$");
        }

        String result = tempBuffer.toString();
        // Removes the $ added after the last line; an empty input would make the end index -1 and
        // substring would throw.
        result = result.substring(0, result.length() - 1);

        return result;
    }
    
    /**
     * The area vpath is passed to the Taxonomy Explorer as a query parameter, so the vpath is sanitized.
     * Note there are two possible formats for the vpath, with or without the
     * connection part, that needs to be accounted for.
     * 
     * @param areaVPath - the area vpath that needs to be sanitized
     * @return the sanitized vpath
     */
    private String sanitizeAreaVPath(final String areaVPath) {
        
        // A null path is returned as null.
        String output = areaVPath;
        
        if(null != areaVPath) {
        
            String tmp = areaVPath.replaceAll("\\\\","/");
            Matcher m = AREA_PATH_PATTERN.matcher(tmp);
            // /iwmnt/default/main/WORKAREA/shared becomes /default/main/WORKAREA/shared, while
            // C:/iwmnt/default/main/WORKAREA/shared loses only C: and becomes
            // /iwmnt/default/main/WORKAREA/shared.
            if (m.matches()) {
                StringBuffer sbuf = new StringBuffer();
                int groupCount = m.groupCount();
                // The pattern has four groups, so groups 2 to 4 are joined with slashes and group
                // 1 is dropped.
                if (groupCount > 1) {
                    for (int i = 2; i <= groupCount; i++) {
                        sbuf.append(m.group(i));
                        if (i < groupCount) {
                            sbuf.append("/");
                        }
                    }
                }
                output = sbuf.toString();
            } else {
                // Paths that don't match are parsed as a CSVPath and reduced to their area path
                // without the server part; this branch parses the original value, not the
                // slash-converted one.
                CSVPath tmpPath = new CSVPath(areaVPath);
                output = tmpPath.getArea().getPathNoServer().toString();
            }
        }
        
        return output;
    }

}
