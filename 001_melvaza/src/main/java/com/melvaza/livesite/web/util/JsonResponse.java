package com.melvaza.livesite.web.util;

import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The body of an ajax/json answer: a map with the "status" ("success" or "error"), the
 * "messages" to show, the "warnings" (message keys with their arguments) and the payload, either
 * unkeyed under "data" or under a key of its own. Being a map, it is written and read by
 * {@link JsonUtils} key by key, so a helper or deny rule on "data" applies to the payload.
 */
public class JsonResponse extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String STATUS = "status";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_ERROR = "error";
    public static final String MESSAGES = "messages";
    public static final String WARNINGS = "warnings";
    public static final String DATA = "data";

    public JsonResponse() {
        put(STATUS, STATUS_SUCCESS);
    }

    public JsonResponse(Object responseBean) {
        this();
        put(DATA, responseBean);
    }

    public JsonResponse(String responseKey, Object responseBean) {
        this();
        put(responseKey, responseBean);
    }

    public String getStatus() {
        return (String) get(STATUS);
    }

    public void setStatusError() {
        put(STATUS, STATUS_ERROR);
    }

    public Object getResponseBean() {
        return get(DATA);
    }

    public void setResponseBean(Object responseBean) {
        put(DATA, responseBean);
    }

    public void addMessages(String message) {
        getList(MESSAGES).add(message);
    }

    public void addWarningMessageKeys(MessageBean message) {
        getList(WARNINGS).add(message);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public String toJson(JsonConfig config) {
        return JsonUtils.toJson(this, config);
    }

    @SuppressWarnings("unchecked")
    protected List<Object> getList(String key) {
        List<Object> list = (List<Object>) get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            put(key, list);
        }
        return list;
    }
}
