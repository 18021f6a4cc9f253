/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.dashboard;

import com.melvaza.ui.base.context.AbstractContext;
import com.melvaza.ui.base.context.ParamProperty;

/**
 * A dashboard data request (its request parameters, same names) and the JSON answer.
 */
public class DashboardDataContext extends AbstractContext
{
    private static final long serialVersionUID = 1L;

    private static final String[] PARAMS = { "action", "vpath", "start", "limit", "sort", "dir", "statusType",
        "statusFilter", "fileTypeFilter", "queryId", "locale", "processPendingSelections", "pendingSelections" };

    private String mAction;
    private String mVpath;
    private int mStart;
    private int mLimit = -1;
    private String mSort;
    private String mDir;
    private String mStatusType;
    private String mStatusFilter;
    private String mFileTypeFilter;
    private String mQueryId;
    private String mLocale;
    private String mProcessPendingSelections;
    private String mPendingSelections;
    private String mJson;

    public ParamProperty[] getNeededProperties()
    {
        ParamProperty[] p = new ParamProperty[PARAMS.length];
        for (int i = 0; i < PARAMS.length; i++)
        {
            p[i] = new ParamProperty(PARAMS[i], PARAMS[i]);
        }
        return p;
    }

    public String getAction() { return mAction; }
    public void setAction(String v) { mAction = v; }
    public String getVpath() { return mVpath; }
    public void setVpath(String v) { mVpath = v; }
    public int getStart() { return mStart; }
    public void setStart(int v) { mStart = v; }
    public int getLimit() { return mLimit; }
    public void setLimit(int v) { mLimit = v; }
    public String getSort() { return mSort; }
    public void setSort(String v) { mSort = v; }
    public String getDir() { return mDir; }
    public void setDir(String v) { mDir = v; }
    public String getStatusType() { return mStatusType; }
    public void setStatusType(String v) { mStatusType = v; }
    public String getStatusFilter() { return mStatusFilter; }
    public void setStatusFilter(String v) { mStatusFilter = v; }
    public String getFileTypeFilter() { return mFileTypeFilter; }
    public void setFileTypeFilter(String v) { mFileTypeFilter = v; }
    public String getQueryId() { return mQueryId; }
    public void setQueryId(String v) { mQueryId = v; }
    public String getLocale() { return mLocale; }
    public void setLocale(String v) { mLocale = v; }
    public String getProcessPendingSelections() { return mProcessPendingSelections; }
    public void setProcessPendingSelections(String v) { mProcessPendingSelections = v; }
    public String getPendingSelections() { return mPendingSelections; }
    public void setPendingSelections(String v) { mPendingSelections = v; }
    public String getJson() { return mJson; }
    public void setJson(String v) { mJson = v; }
}
