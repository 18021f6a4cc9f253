package com.melvaza.livesite.json;

/**
 * Marks java beans that can get their bean properties populated from json string content.
 * @see com.melvaza.livesite.json.JsonUtils#fromJson
 */
public interface JsonObjectParseable
{
}
