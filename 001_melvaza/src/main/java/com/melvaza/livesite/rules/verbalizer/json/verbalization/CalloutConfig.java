/*
 * Plain settings holder for a callout: its URL, width and height as strings, the name of the value
 * parameter and an ordered list of Param entries, with a toString that lists each field and then
 * every param.
 */
package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * CalloutConfig Class
 */
public class CalloutConfig {
    protected String       mUrl;
    /**
     * Width and height are kept as the given text; nothing here parses or checks them.
     */
    protected String       mCalloutWidth;
    protected String       mCalloutHeight;
    protected String       mValueParamName;
    protected List<Param>  mParams;

    /**
     * Starts with an empty list so addParam works at once.
     */
    public CalloutConfig() {
        mParams = new ArrayList<>();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getCalloutWidth() {
        return mCalloutWidth;
    }

    public void setCalloutWidth(String calloutWidth) {
        mCalloutWidth = calloutWidth;
    }

    public String getCalloutHeight() {
        return (mCalloutHeight);
    }

    public void setCalloutHeight(String calloutHeight) {
        mCalloutHeight = calloutHeight;
    }
    
    public List<Param> getParams() {
        return mParams;
    }
    
    public String getValueParamName() {
        return (mValueParamName);
    }
    
    public void setValueParamName(String valueParamName) {
        mValueParamName = valueParamName;
    }
    
    /**
     * Replaces the list outright; after setParams(null), addParam and toString throw
     * NullPointerException.
     */
    public void setParams(List<Param> params) {
        mParams = params;
    }
    
    public void addParam(Param param) {
        mParams.add(param);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mUrl", mUrl);
        tsb.append("mCalloutWidth", mCalloutWidth);
        tsb.append("mCalloutHieght", mCalloutHeight);
        tsb.append("mValueParamName", mValueParamName);
        for (Param param : mParams) {
            tsb.append(param.toString());
        }
        return (tsb.toString());
    }
        
}
