package com.melvaza.livesite.runtime.model.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a site map keeps of one node to rank it against a request: its id, its label and its
 * query string parameters (name to set of values).
 */
public class SiteMapNodeCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mId;
    private final String mLabel;
    private Map mParameterMap = new HashMap();

    public SiteMapNodeCache(String id, String label) {
        mId = id;
        mLabel = label;
    }

    public Map getParameterMap() {
        return mParameterMap;
    }

    public void setParameterMap(Map parameterMap) {
        mParameterMap = parameterMap;
    }
}
