/*
 * Exposes the whole form as one JSON string property: reading json serializes the form under
 * getJsonConfig, and writing it fills this object's properties from the given JSON.
 */
package com.melvaza.livesite.workflow.web.form;

import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;

public class JsonWebTaskForm extends WebTaskForm
{
    protected static final JsonConfig DEFAULT_JSON_CONFIG = new JsonConfig();
    
    static
    {
        DEFAULT_JSON_CONFIG.allow("*");
        // keep the "json" property itself out of serialization
        DEFAULT_JSON_CONFIG.deny("json");
    }
    
    //<editor-fold defaultstate="collapsed" desc="Property: json">
    public String getJson()
    {
        return JsonUtils.toJson(this, getJsonConfig());
    }
    public void setJson(String json)
    {
        // Populates this same instance in place rather than returning a new form.
        JsonUtils.fromJson(json, this, getJsonConfig());
    }
    //</editor-fold>
    
    protected JsonConfig getJsonConfig()
    {
        return DEFAULT_JSON_CONFIG;
    }
}
