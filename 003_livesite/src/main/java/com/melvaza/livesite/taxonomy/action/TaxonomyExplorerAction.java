/*
 * Struts action behind the taxonomy browser widget. The two load methods prepare the page:
 * previous selections arrive as JSON or as newline-separated "id:/path" lines. They are turned
 * into one "$"-separated string and dropped if none resolve in the taxonomy. The result is stored
 * as request attributes before forwarding to "taxonomy-callout-multi". The process methods write
 * JSON straight to the response and return nothing. Each builds the full taxonomy id as the
 * sanitized area path plus "/" plus the checked taxonomy id. Service failures and empty results
 * become grid error JSON through handleError.
 */
package com.melvaza.livesite.taxonomy.action;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.web.action.BaseAction;
import com.melvaza.livesite.formspub.web.form.CategoryCalloutForm;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.taxonomy.delegates.TaxonomyDataFetcherDelegate;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;
import com.melvaza.livesite.taxonomy.viewhelper.JSONDataProducer;
import com.melvaza.livesite.taxonomy.viewhelper.Util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * TaxonomyExplorerAction handles browse, search on taxonomies and handles the
 * launching of the taxonomies.
 * 
 */

public class TaxonomyExplorerAction extends BaseAction {
    /**
     * The prefix is a drive letter or /iwmnt, then any path, then a WORKAREA, STAGING or EDITION
     * folder and the rest, in any case. Example: "C:/default/main/WORKAREA/wa1" gives groups "C:",
     * "/default/main", "WORKAREA" and "wa1".
     */
    public static final  Pattern   AREA_PATH_PATTERN = Pattern.compile("^([A-Za-z]\\:|/iwmnt)(.*)/(WORKAREA|STAGING|EDITION)/(.*)$", Pattern.CASE_INSENSITIVE);
	
    protected static final Log LOGGER = LogFactory
			.getLog(TaxonomyExplorerAction.class);

	/**
	 * Loads the taxonomy browser widget for callout. Converts the JSON item
	 * value into the selection format and delegates to loadTaxonomyExplorer.
	 */
	public ActionForward loadTaxonomyExplorerForCallout(ActionMapping mappings,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CategoryCalloutForm calloutForm = (CategoryCalloutForm) form;
		String jsonValue = calloutForm.getIw_item_value();
		
		// JSON object Eg. { [{"id": "9dca990a7f0000010129ee3df9ba6aa4",
		// "value": "{/9dca990a7f0000010129ee3df9ba6aa4}"},
		if (StringUtils.isNotBlank(jsonValue)) {
			StringBuffer selectedItems = new StringBuffer();
			List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
			// The loop reads a list of maps, each with "id" and "value" keys.
			JsonUtils.fromJson(jsonValue, itemList);
			int idx = 0;
			for (Map<String, String> item : itemList) {
				// Puts a newline before every item except the first. Example: id "x" with value
				// "p/x" becomes the line "x:/p/x".
				selectedItems.append(idx > 0 ? "\n" : "");
				selectedItems.append(item.get("id")).append(":/")
						.append(item.get("value"));
			   idx++;	
			}
			calloutForm.setIw_item_value(selectedItems.toString());
		}
		String areaVpath = request.getParameter("areaVpath");
		calloutForm.setArea_path(areaVpath);
		// The forward target's view reads this flag; loadTaxonomyExplorer itself does not.
		request.setAttribute("is_callout", Boolean.TRUE);
		return loadTaxonomyExplorer(mappings, calloutForm, request, response);
	}

	public ActionForward loadTaxonomyExplorer(ActionMapping mappings,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CategoryCalloutForm calloutForm = (CategoryCalloutForm) form;
		
		String areaVPath = calloutForm.getArea_path();
		areaVPath = sanitizeAreaVPath(areaVPath);
		
		String taxonomyId = calloutForm.getCategoryTypeId();
		
		String previousSelections = calloutForm.getIw_item_value();
		if(previousSelections == null) {
			previousSelections = "";
		}
		// Strings of zero or one character skip conversion and validation and are passed on
		// unchanged.
		if (previousSelections.length() > 1) {
			// retrieveCategoryMap splits on "$", so the newline-separated form must be converted
			// first.
			previousSelections = substituteNewLine(previousSelections);
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);

			// Discard the previous selections if they can't be resolved in the taxonomy
			String tempTaxonomyId = areaVPath + "/" + checkTaxonomyId(taxonomyId);
			boolean validatedResult = validatePreviousSelectedCategories(
					previousSelections, tempTaxonomyId, lsContext);
			// Validation passes if at least one uid resolves, not only when all do.
			if (!validatedResult) {
				previousSelections = "";
			}
		}
		
		request.setAttribute("taxonomy_area_vpath", areaVPath);
		request.setAttribute("taxonomy_id", taxonomyId);
		request.setAttribute("PREVSLY_SLCTD_CATS", previousSelections);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Launching taxonomy: " + taxonomyId
					+ " in the workarea " + areaVPath);
		}

		return mappings.findForward("taxonomy-callout-multi");
	}
	
	public void processPrevSelections(ActionMapping mappings, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		// Expected in the "$"-separated "id:/path" form that retrieveCategoryMap parses.
		String taggedCategoriesString = request.getParameter("PREVSLY_SLCTD_CATS");
        String taxonomyId = request.getParameter("taxonomyId");
        String areaVPath = sanitizeAreaVPath(request.getParameter("areaVPath"));
        taxonomyId = areaVPath + "/" + checkTaxonomyId(taxonomyId);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Processing previously selected categories of the taxonomy ");
		}

		Map taggedCategoryMap = retrieveCategoryMap(taggedCategoriesString);
		List uidList = new ArrayList(taggedCategoryMap.keySet());
		List categoriesForUids = null;

		try {
			// When there are no uids, or the fetch comes back empty, nothing is written to the
			// response.
			if(uidList.size() > 0) { // don't call for blank values
				categoriesForUids = TaxonomyDataFetcherDelegate
						.getCategories(taxonomyId, uidList, true);
	
				if (!Util.isNullOrEmpty(categoriesForUids)) {
					Util.outputHttpJSONResponse(response,
							JSONDataProducer.produceJSONForPrevSelections(
									categoriesForUids, taggedCategoryMap));
				}
			}
		} catch (TaxonomyServiceException e) {
			// Replaces whatever code the service set, so the client always sees EMPTY_CATEGORIES
			// here.
			e.setErrorCode("EMPTY_CATEGORIES");
			handleError(e, response);
		}		
	}

	public void processBrowse(ActionMapping mappings, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String parentUID = request.getParameter("parentUid");
		String taxonomyId = request.getParameter("taxonomyId");
        String areaVPath = sanitizeAreaVPath(request.getParameter("areaVPath"));
        taxonomyId = areaVPath + "/" + checkTaxonomyId(taxonomyId);

		List childCategories = null;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("processBrowse: Obtain the root categories or child categories");
		}
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);

		// Check if this taxonomy is valid
		boolean isTaxonomyValid = checkTaxonomyValidity(taxonomyId, lsContext);

		if (!isTaxonomyValid) {
			handleError("INVALID_TAXONOMY_UID", response);
			return;
		}

		try {
			// A missing or empty parentUid yields the root categories; otherwise it yields the
			// children of that uid.
			childCategories = getBrowseCategories(taxonomyId, parentUID);

			if (Util.isNullOrEmpty(childCategories)) {
				handleError("EMPTY_CATEGORIES", response);
			} else {
				Util.outputHttpJSONResponse(response,
						JSONDataProducer.produceGridData(childCategories,
								parentUID, "data"));
			}
		} catch (TaxonomyServiceException e) {
			handleError(e, response);
		}
	}

	public void processSearch(ActionMapping mappings, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String searchStr = request.getParameter("searchStr");
		String taxonomyId = request.getParameter("taxonomyId");
        String areaVPath = sanitizeAreaVPath(request.getParameter("areaVPath"));
		// Logs the raw taxonomy id, before the area prefix is added below.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Searching categories that matches the query "
					+ searchStr + " of the taxonomy " + taxonomyId);
		}
        taxonomyId = areaVPath + "/" + checkTaxonomyId(taxonomyId);

		List matchingCategories = null;

		try {
			matchingCategories = TaxonomyDataFetcherDelegate
					.searchCategories(taxonomyId, searchStr, true);

			// Empty search results are written as grid error data directly, without going through
			// handleError.
			if (Util.isNullOrEmpty(matchingCategories)) {
				Util.outputHttpJSONResponse(response, JSONDataProducer
						.produceGridErrorData("EMPTY_CATEGORIES", "data"));
			} else {
				Util.outputHttpJSONResponse(
						response,
						JSONDataProducer.produceSearchResults(
								matchingCategories, null, "data"));
			}
		} catch (TaxonomyServiceException e) {
			handleError(e, response);
		}
	}

	public void processShowLevel(ActionMapping mappings, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String uids = request.getParameter("tPath");
		String parentUID = request.getParameter("parentUid");
		String taxonomyId = request.getParameter("taxonomyId");
        String areaVPath = sanitizeAreaVPath(request.getParameter("areaVPath"));
        taxonomyId = areaVPath + "/" + checkTaxonomyId(taxonomyId);
		List uidList = Util.getUidList(uids);

		List browseCategories = null;
		List categoriesForUids = null;

		try {
			browseCategories = getBrowseCategories(taxonomyId, parentUID);

			if (Util.isNullOrEmpty(browseCategories)) {
				handleError("EMPTY_CATEGORIES", response);
			} else {
				// The uid fetch runs only if the browse level is non-empty and tPath is non-empty;
				// otherwise the producer gets an empty list.
				if (!Util.isNullOrEmpty(uids)) {
					categoriesForUids = TaxonomyDataFetcherDelegate
							.getCategories(taxonomyId, uidList, true);
				} else {
					categoriesForUids = new ArrayList();
				}

				Util.outputHttpJSONResponse(response,
						JSONDataProducer.produceShowLevelData(parentUID,
								browseCategories, uidList, categoriesForUids));
			}
		} catch (TaxonomyServiceException e) {
			handleError(e, response);
		}
	}

	/**
	 * Returns true only when the taxonomy is valid, at least one uid was parsed and the service
	 * returns a non-empty list. A service exception counts as false.
	 */
	private boolean validatePreviousSelectedCategories(
			String previousSelections, String taxonomyId,
			LiveSiteContext lsContext) {
		boolean result = false;

		// Check if this taxonomy is valid
		boolean isTaxonomyValid = checkTaxonomyValidity(taxonomyId, lsContext);

		if (isTaxonomyValid) {
			Map taggedCategoryMap = retrieveCategoryMap(previousSelections);
			List uidList = new ArrayList(taggedCategoryMap.keySet());

			List categoriesForUids = null;

			try {
				if(uidList.size() > 0) { // don't call for blank values
					categoriesForUids = TaxonomyDataFetcherDelegate
							.getCategories(taxonomyId, uidList, true);
					if (!Util.isNullOrEmpty(categoriesForUids)) {
						result = true;
					}
		        }
			} catch (TaxonomyServiceException e) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Builds a map of category id to its comma separated parent path.
	 * 
	 * @param previousSelections
	 *            tagged categories string
	 * @return
	 */
	private Map retrieveCategoryMap(String previousSelections) {
		// A repeated id keeps the path from its last occurrence.
		Map taggedCategoryMap = new HashMap();

		String[] tags = previousSelections.split("\\$");
		String[] tagItems;
		String absolutePath;
		int lastIndexOfSlash;
		for (int i = 0; i < tags.length; i++) {
			tagItems = tags[i].split(":");
			// Entries with no ":" are skipped. Only the piece after the first ":" is used, so
			// anything after a second ":" is dropped.
			if (tagItems.length > 1) {
				absolutePath = tagItems[1];
				lastIndexOfSlash = absolutePath.lastIndexOf("/");
				// Example: "x:/p/q/x" maps "x" to "p,q". A path with its only slash at index 0, or
				// with no slash, maps to "".
				if (lastIndexOfSlash > 0) {
					// eg. /1/2/3 we need to get "1,2"
					absolutePath = absolutePath.substring(1, lastIndexOfSlash);
					absolutePath = absolutePath.replace('/', ',');
				} else {
					absolutePath = "";
				}
				taggedCategoryMap.put(tagItems[0], absolutePath);
			}
		}

		return taggedCategoryMap;
	}

	private List getBrowseCategories(String taxonomyId, String parentCatId)
			throws TaxonomyServiceException {

		List childCategories = null;

		if (Util.isNullOrEmpty(parentCatId)) {
			childCategories = TaxonomyDataFetcherDelegate
					.getRootCategories(taxonomyId);
		} else {
			childCategories = TaxonomyDataFetcherDelegate.getChildCategories(
					taxonomyId, parentCatId, true);
		}

		return childCategories;
	}

	/**
	 * Takes either a TaxonomyServiceException or a String error code; any other non-null type
	 * throws ClassCastException. A null or empty code becomes SYSTEM_ERROR.
	 */
	private void handleError(Object errorObj, HttpServletResponse response)
			throws Exception {

		String errCode = "";

		if (errorObj != null) {
			if (errorObj instanceof TaxonomyServiceException) {
				errCode = ((TaxonomyServiceException) errorObj).getErrorCode();
			} else {
				errCode = (String) errorObj;
			}
		}

		if (Util.isNullOrEmpty(errCode)) {
			Util.outputHttpJSONResponse(response, JSONDataProducer
					.produceGridErrorData("SYSTEM_ERROR", "data"));
		} else {
			Util.outputHttpJSONResponse(response, JSONDataProducer
					.produceGridErrorData(errCode, "data"));
		}
	}

	/**
	 * 
	 * @param taxonomyId
	 * @param lsContext
	 * @return true if the taxonomy is valid
	 */
	private boolean checkTaxonomyValidity(String taxonomyId,
			LiveSiteContext lsContext) {
		boolean isValid = false;

		try {
			// Any service exception is treated as an invalid taxonomy rather than passed on.
			isValid = TaxonomyDataFetcherDelegate.isValidTaxonomy(taxonomyId,
					lsContext);
		} catch (TaxonomyServiceException e) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * This method replaces the new lines with $ and trims each line.
	 * 
	 * @param previousSelections
	 * @return
	 * @throws Exception
	 */
	private String substituteNewLine(String previousSelections)
			throws Exception {
		String result = null;

		StringBuffer tempBuffer = new StringBuffer();
		BufferedReader br = new BufferedReader(
				new StringReader(previousSelections));

		String oneLine = null;

		// readLine accepts \n, \r or \r\n as line ends. Example: "a:/p/a\nb:/p/b" becomes
		// "a:/p/a$b:/p/b$" before the trailing "$" is cut.
		while ((oneLine = br.readLine()) != null) {
			tempBuffer.append(oneLine.trim());
			tempBuffer.append("$");
		}

		// remove the last $
		result = tempBuffer.toString();
		// The only caller passes strings longer than one character, so at least one "$" has been
		// appended and this cut never goes below zero. A trailing newline in the input adds no
		// extra entry.
		result = result.substring(0, result.length() - 1);

		return result;
	}
	
    /**
     * Ensures the taxonomy id stays within the area it is resolved against.
     */
    private String checkTaxonomyId(String taxonomyId) {
        if (null != taxonomyId) {
            // Backslashes count as separators too. Example: "tax\..\x" splits into "tax", ".." and
            // "x" and is rejected. A null or clean id is returned unchanged.
            for (String segment : taxonomyId.replace('\\', '/').split("/")) {
                if ("..".equals(segment.trim())) {
                    throw new IllegalArgumentException("Invalid taxonomy id: " + taxonomyId);
                }
            }
        }
        return taxonomyId;
    }

    /**
     * Sanitize the area_path
     */
    private String sanitizeAreaVPath(String areaVPath) {
        if (null != areaVPath) {
            // Converts backslashes so Windows paths can match the pattern.
            String tmp = areaVPath.replaceAll("\\\\", "/");
            Matcher m = AREA_PATH_PATTERN.matcher(tmp);
            if (m.matches()) {
                StringBuffer sbuf = new StringBuffer();
                int groupCount = m.groupCount();
                if (groupCount > 1) {
                    // Drops group 1, the drive or /iwmnt prefix, and joins the remaining groups
                    // with "/". Example: "C:\default\main\WORKAREA\wa1" becomes
                    // "/default/main/WORKAREA/wa1".
                    for (int i = 2; i <= groupCount; i++) {
                        sbuf.append(m.group(i));
                        if (i < groupCount) {
                            sbuf.append("/");
                        }
                    }
                }
                areaVPath = checkTaxonomyId(sbuf.toString());
            } else {
                // Paths that do not match fall back to CSVPath's area path without server. It is
                // given the original string, not the backslash-converted one.
                areaVPath = new CSVPath(areaVPath).getArea().getPathNoServer().toString();
            }
        }
        return areaVPath;
    }
}
