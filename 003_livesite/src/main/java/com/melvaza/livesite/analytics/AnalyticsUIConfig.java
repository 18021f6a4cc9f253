/*
 * Holds the analytics UI settings: a URL and a raw List of valid HTTP response codes, both filled
 * through setters. getInstance does not construct the object; it fetches the shared instance from
 * the web application context by SPRING_BEAN_ID.
 */
package com.melvaza.livesite.analytics;

import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.Serializable;
import java.util.List;

public class AnalyticsUIConfig implements Serializable
{
    private static final long   serialVersionUID = 1L;

    public static final String SPRING_BEAN_ID = "analytics.UI.DefaultConfig";

    private String              mUrl;

    /**
     * Raw List, so its element type is whatever the setter was given; it stays null until
     * setValidHttpResponseCodes runs.
     */
    private List                mValidHttpResponseCodes;

    public static AnalyticsUIConfig getInstance()
    {
        // The cast throws ClassCastException if the bean under this id is of another type.
        return (AnalyticsUIConfig) WebApplicationContextUtils
                                                             .getBean(AnalyticsUIConfig.SPRING_BEAN_ID);
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(String url)
    {
        this.mUrl = url;
    }

    public List getValidHttpResponseCodes()
    {
        return mValidHttpResponseCodes;
    }

    public void setValidHttpResponseCodes(List validHttpResponseCodes)
    {
        this.mValidHttpResponseCodes = validHttpResponseCodes;
    }
}
