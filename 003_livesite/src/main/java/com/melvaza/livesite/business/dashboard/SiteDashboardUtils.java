/*
 * Builds dashboard data for a site directory by running an asset query and turning the result into
 * JSON strings. querySiteDashboardData first tries to page through an earlier query by its id. If
 * that fails, it builds a new query from the kind, vpath, traversal and selector fields inherited
 * from DashboardUtils, plus a post filter and an ordering. The summary builder and both dashboard
 * builders funnel through that method. Each then picks a master or a child JSON builder depending
 * on whether the site is the master locale.
 */
package com.melvaza.livesite.business.dashboard;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.query.CSAndConstraint;
import com.melvaza.cssdk.common.query.CSConstraint;
import com.melvaza.cssdk.common.query.CSOrderBy;
import com.melvaza.cssdk.common.query.CSPostFilter;
import com.melvaza.cssdk.common.query.CSPredicate;
import com.melvaza.cssdk.common.query.CSQuery;
import com.melvaza.cssdk.common.query.CSQueryResult;
import com.melvaza.cssdk.common.query.CSTraverse;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.livesite.model.Site;
import com.melvaza.ui.teamsite.g11n.BranchNotFoundException;
import com.melvaza.ui.teamsite.g11n.FileAccessException;
import com.melvaza.ui.teamsite.g11n.GlobalizationException;
import com.melvaza.ui.teamsite.g11n.dashboard.DashboardUtils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteDashboardUtils extends DashboardUtils
{
    private static final Log LOGGER = LogFactory.getLog(SiteDashboardUtils.class);

    public static CSQueryResult querySiteDashboardData(CSDir dir, int start, int limit,
            String statusFilterName, String statusFilterValue, String fileTypeFilter,
            String sortAttribute, boolean ascending, String queryId, Locale locale)
            throws CSException, FileAccessException
    {

        // A non-empty query id means an earlier query may still be held by the server, so paging
        // it by id avoids rebuilding and rerunning the full query.
        if (queryId != null && !StringUtils.isEmpty(queryId))
        {
            try
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("queryid used : " + queryId);
                    LOGGER.debug("query params -- start:" + start + ", limit:" + limit);
                }
                return getQueryResultsById(dir, start, limit, queryId);
            }
            catch (Exception e)
            {
                // invalid queryId, rebuild query from scratch
                if (LOGGER.isInfoEnabled())
                {
                    LOGGER.info("queryid " + queryId + " is no longer valid in cache");
                }
            }
        }
        // Any exception from the id lookup, not only an expired id, ends up here and falls back to
        // a fresh query with the same start and limit. Only the kind and not-vpath constraints go
        // into the predicate; status and file type filtering happen later in the post filter.
        CSConstraint predicateConstraint = new CSAndConstraint(new CSConstraint[]
        { kindConstraint, notVpathConstraint });

        // Predicate holds the components combined using &&
        CSPredicate predicate = new CSPredicate(predicateConstraint);
        // The post filter takes the locale because status filtering is resolved against it; null
        // filter arguments, as passed by buildSiteSummaryData, are handed to getPostFilter
        // unchanged.
        CSPostFilter postFilter = getPostFilter(statusFilterName, statusFilterValue, locale,
                fileTypeFilter);
        CSTraverse traversal = new CSTraverse(tconstraint);
        CSOrderBy orderBy = null;
        // The null orderBy is passed in as the existing clause, and whatever getOrderByClause
        // returns, possibly still null, is what the query uses.
        orderBy = getOrderByClause(sortAttribute, ascending, orderBy);

        CSQuery q = new CSQuery(selector, predicate, traversal, orderBy, postFilter);
        String queryStr = q.toString();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("query used : " + queryStr);
            LOGGER.debug("query params -- start:" + start + ", limit:" + limit);
        }
        // The query is sent as its string form, not as the CSQuery object. Start and limit are
        // passed straight through, so the -1 limit from buildSiteSummaryData reaches
        // getRelatedAssets unchanged.
        CSQueryResult res = dir.getRelatedAssets(queryStr, start, limit, true, true);
        return res;
    }

    public static String buildSiteSummaryData(Site currentSite, CSDir dir, Locale displayLocale,
            Locale siteLocale, String queryId) throws FileAccessException, CSException,
            JSONException
    {
        // The summary runs from start 0 with limit -1 and no status, file type or sort filter, so
        // it describes the unfiltered query rather than a page. Only siteLocale goes to the query;
        // displayLocale is used just for the JSON.
        CSQueryResult files = querySiteDashboardData(dir, 0, -1, null, null, null, null, true,
                queryId, siteLocale);
        JSONObject jsonObject = new JSONObject();
        // Master-locale and child-locale sites get different summary JSON, built from the same
        // result and both locales.
        if (currentSite.isMasterLocale())
        {
            jsonObject = buildMasterSummaryJSON(displayLocale, siteLocale, files);
        }
        else
        {
            jsonObject = buildChildSummaryJSON(displayLocale, siteLocale, files);
        }
        return jsonObject.toString();
    }

    public static String buildSiteDashboardData(CSClient csClient, Site currentSite, CSDir dir,
            int start, int limit, String statusType, String statusFilter, String fileTypeFilter,
            String sortAttribute, boolean ascending, String queryId, Locale locale)
            throws FileAccessException, GlobalizationException, CSException, JSONException,
            BranchNotFoundException
    {
        // One page of limit rows from start is wrapped in a one-element array, so the same store
        // builders serve this overload and the multi-page one.
        CSQueryResult dashboardData = querySiteDashboardData(dir, start, limit, statusType,
                statusFilter, fileTypeFilter, sortAttribute, ascending, queryId, locale);
        JSONObject jsonObject = new JSONObject();
        if (currentSite.isMasterLocale())
        {
            jsonObject = DashboardUtils.buildMasterJSONStoreData(csClient, locale,
                    new CSQueryResult[] { dashboardData });
        }
        else
        {
            jsonObject = DashboardUtils.buildChildJSONStoreData(csClient, locale,
                    new CSQueryResult[] { dashboardData });
        }
        return jsonObject.toString();
    }

    public static String buildSiteDashboardData(CSClient csClient, Site currentSite, CSDir dir,
            List<Integer> pendingSelectionsArr, String statusType, String statusFilter,
            String fileTypeFilter, String sortAttribute, boolean ascending, String queryId,
            Locale locale) throws FileAccessException, GlobalizationException, CSException,
            JSONException, BranchNotFoundException
    {
        // processPendingSelectionsArr turns the selections into pairs, where pair[0] is used as
        // start and pair[1] as limit. An empty list gives a zero-length result array, which is
        // still handed to the JSON builder.
        List<Integer[]> startLimitPairs = processPendingSelectionsArr(pendingSelectionsArr);
        CSQueryResult[] dashboardDataArr = new CSQueryResult[startLimitPairs.size()];

        // Get the Query for each pair
        int index = 0;
        for (Integer[] eachPair : startLimitPairs)
        {
            // Every pair reuses the same queryId, so each page comes from the cached query while
            // it is valid; otherwise each pair rebuilds and reruns the full query on its own.
            CSQueryResult dashboardData = querySiteDashboardData(dir, eachPair[0], eachPair[1],
                    statusType, statusFilter, fileTypeFilter, sortAttribute, ascending, queryId,
                    locale);
            dashboardDataArr[index] = dashboardData;
            index++;
        }

        JSONObject jsonObject = new JSONObject();
        if (currentSite.isMasterLocale())
        {
            jsonObject = DashboardUtils.buildMasterJSONStoreData(csClient, locale,
                    dashboardDataArr);
        }
        else
        {
            jsonObject = DashboardUtils.buildChildJSONStoreData(csClient, locale, dashboardDataArr);
        }
        return jsonObject.toString();
    }
}
