/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.dashboard;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.query.CSAndConstraint;
import com.melvaza.cssdk.common.query.CSAttributeCase;
import com.melvaza.cssdk.common.query.CSComparisonConstraint;
import com.melvaza.cssdk.common.query.CSConstraint;
import com.melvaza.cssdk.common.query.CSDataType;
import com.melvaza.cssdk.common.query.CSInfoType;
import com.melvaza.cssdk.common.query.CSMatchesConstraint;
import com.melvaza.cssdk.common.query.CSNotConstraint;
import com.melvaza.cssdk.common.query.CSOperator;
import com.melvaza.cssdk.common.query.CSOrderAttribute;
import com.melvaza.cssdk.common.query.CSOrderBy;
import com.melvaza.cssdk.common.query.CSPostFilter;
import com.melvaza.cssdk.common.query.CSQueryResult;
import com.melvaza.cssdk.common.query.CSSelector;
import com.melvaza.cssdk.common.query.CSSelectorAttribute;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.teamsite.g11n.FileAccessException;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the globalization dashboard's queries and JSON: the simple files below a folder
 * (directories traversed, hidden files left out), filtered by status, locale and file type,
 * with their locale and translation status. Each built store keeps its files under a query id,
 * so the next page can be read by that id.
 */
public class DashboardUtils
{
    private static final String EA_STATUS = G11NUtilities.EA_TRANSLATION_STATUS;

    /** Simple files only. */
    public static CSConstraint kindConstraint = eq(CSInfoType.STANDARD, "kind", "1");

    /** No hidden files. */
    public static CSConstraint notVpathConstraint = new CSNotConstraint(
        new CSMatchesConstraint("vpath", ".*/\\.[^/]*", CSAttributeCase.DEFAULT));

    /** The name, vpath and globalization attributes. */
    public static CSSelector selector = new CSSelector(new CSSelectorAttribute[] {
        new CSSelectorAttribute("name", CSInfoType.STANDARD, CSDataType.STRING, 0),
        new CSSelectorAttribute("vpath", CSInfoType.STANDARD, CSDataType.STRING, 0),
        new CSSelectorAttribute(G11NUtilities.EA_LOCALE, CSInfoType.EXTENDED, CSDataType.STRING, 0),
        new CSSelectorAttribute(EA_STATUS, CSInfoType.EXTENDED, CSDataType.STRING, 0) });

    /** Traverse into directories. */
    public static CSConstraint tconstraint = eq(CSInfoType.STANDARD, "kind", "2");

    private static final Map<String, List<CSFile>> RESULTS = Collections.synchronizedMap(
        new LinkedHashMap<String, List<CSFile>>()
        {
            private static final long serialVersionUID = 1L;

            protected boolean removeEldestEntry(Map.Entry<String, List<CSFile>> eldest)
            {
                return size() > 100;
            }
        });

    public DashboardUtils()
    {
    }

    private static CSConstraint eq(CSInfoType info, String name, String value)
    {
        return new CSComparisonConstraint(name, info, CSDataType.STRING, null, CSAttributeCase.DEFAULT, CSOperator.EQUALS,
            value);
    }

    /**
     * The page [start, start + limit) of the files a built store kept under the id.
     */
    public static CSQueryResult getQueryResultsById(CSDir dir, int start, int limit, String queryId)
        throws FileAccessException
    {
        List<CSFile> files = RESULTS.get(queryId);
        if (files == null)
        {
            throw new FileAccessException("no query " + queryId, null);
        }
        int from = Math.min(Math.max(start, 0), files.size());
        int to = (limit < 0) ? files.size() : Math.min(files.size(), from + limit);
        return new CSQueryResult(new ArrayList<CSFile>(files.subList(from, to)));
    }

    /**
     * Status (attribute statusFilterName equal to statusFilterValue), locale and file type
     * (extension) filters; null when there is none.
     */
    public static CSPostFilter getPostFilter(String statusFilterName, String statusFilterValue, Locale locale,
                                             String fileTypeFilter)
    {
        List<CSConstraint> c = new ArrayList<CSConstraint>();
        if (statusFilterName != null && statusFilterName.length() > 0 && statusFilterValue != null)
        {
            c.add(eq(CSInfoType.EXTENDED, statusFilterName, statusFilterValue));
        }
        if (locale != null)
        {
            c.add(eq(CSInfoType.EXTENDED, G11NUtilities.EA_LOCALE, locale.toString()));
        }
        if (fileTypeFilter != null && fileTypeFilter.length() > 0)
        {
            c.add(new CSMatchesConstraint("name", ".*\\." + java.util.regex.Pattern.quote(fileTypeFilter),
                CSAttributeCase.DEFAULT));
        }
        return c.isEmpty() ? null : new CSPostFilter(new CSAndConstraint(c.toArray(new CSConstraint[c.size()])));
    }

    /**
     * Orders by the standard attribute; keeps the given order when there is none.
     */
    public static CSOrderBy getOrderByClause(String sortAttribute, boolean ascending, CSOrderBy orderBy)
    {
        if (sortAttribute == null || sortAttribute.length() == 0)
        {
            return orderBy;
        }
        return new CSOrderBy(new CSOrderAttribute[] { new CSOrderAttribute(sortAttribute, CSInfoType.STANDARD,
            CSDataType.STRING, null, CSAttributeCase.DEFAULT, ascending) });
    }

    /**
     * Row indexes to [start, limit] pairs of consecutive runs: 3,4,5,9 gives [3,3], [9,1].
     */
    public static List<Integer[]> processPendingSelectionsArr(List pendingSelections)
    {
        List<Integer[]> pairs = new ArrayList<Integer[]>();
        for (Object o : pendingSelections)
        {
            int i = Integer.parseInt(o.toString().trim());
            Integer[] last = pairs.isEmpty() ? null : pairs.get(pairs.size() - 1);
            if (last != null && last[0] + last[1] == i)
            {
                last[1] = last[1] + 1;
            }
            else
            {
                pairs.add(new Integer[] { i, 1 });
            }
        }
        return pairs;
    }

    public static JSONObject buildMasterJSONStoreData(CSClient client, Locale locale, CSQueryResult[] results)
        throws CSException
    {
        return store(results, false);
    }

    public static JSONObject buildChildJSONStoreData(CSClient client, Locale locale, CSQueryResult[] results)
        throws CSException
    {
        return store(results, true);
    }

    private static JSONObject store(CSQueryResult[] results, boolean withStatus) throws CSException
    {
        List<CSFile> all = new ArrayList<CSFile>();
        JSONArray rows = new JSONArray();
        for (CSQueryResult r : results)
        {
            for (CSFile f : r.getFiles())
            {
                all.add(f);
                JSONObject row = new JSONObject().put("vpath", f.getVPath().getPathNoServer().toString())
                    .put("name", f.getVPath().getName()).put("locale", ea(f, G11NUtilities.EA_LOCALE));
                if (withStatus)
                {
                    row.put("status", ea(f, EA_STATUS));
                }
                rows.put(row);
            }
        }
        String id = UUID.randomUUID().toString();
        RESULTS.put(id, all);
        return new JSONObject().put("queryId", id).put("totalCount", all.size()).put("rows", rows);
    }

    private static String ea(CSFile f, String name) throws CSException
    {
        CSExtendedAttribute ea = (f instanceof CSSimpleFile) ? ((CSSimpleFile) f).getExtendedAttribute(name) : null;
        return (ea == null || ea.getValue() == null) ? "" : ea.getValue();
    }

    /**
     * The site's locale and how many of its files are localizable.
     */
    public static JSONObject buildMasterSummaryJSON(Locale displayLocale, Locale siteLocale, CSQueryResult result)
        throws CSException
    {
        int localizable = 0;
        for (CSFile f : result.getFiles())
        {
            if (f instanceof CSSimpleFile && G11NUtilities.isFileLocalizable((CSSimpleFile) f))
            {
                localizable++;
            }
        }
        return new JSONObject().put("locale", siteLocale == null ? "" : siteLocale.getDisplayName(displayLocale))
            .put("total", result.getFiles().size()).put("localizable", localizable);
    }

    /**
     * The site's locale and how many of its files have each translation status.
     */
    public static JSONObject buildChildSummaryJSON(Locale displayLocale, Locale siteLocale, CSQueryResult result)
        throws CSException
    {
        JSONObject counts = new JSONObject();
        for (TranslationStatus t : TranslationStatus.values())
        {
            counts.put(t.toString(), 0);
        }
        for (CSFile f : result.getFiles())
        {
            TranslationStatus t = TranslationStatus.fromString(ea(f, EA_STATUS));
            if (t != null)
            {
                counts.put(t.toString(), counts.getInt(t.toString()) + 1);
            }
        }
        return new JSONObject().put("locale", siteLocale == null ? "" : siteLocale.getDisplayName(displayLocale))
            .put("total", result.getFiles().size()).put("counts", counts);
    }
}
