package com.melvaza.livesite.iw.servlet;

import com.melvaza.ui.teamsite.g11n.dashboard.DashboardContext;

public class SiteDashboardContext extends DashboardContext{

    private String mSitesJson;
    
    /**
     * @return Returns the sitesJson.
     */
    public String getSitesJson() {
        return mSitesJson;
    }
    /**
     * @param sitesJson The sitesJson to set.
     */
    public void setSitesJson(String sitesJson) {
        this.mSitesJson = sitesJson;
    }
}
