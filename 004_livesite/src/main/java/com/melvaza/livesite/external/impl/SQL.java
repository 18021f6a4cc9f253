package com.melvaza.livesite.external.impl;

import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * Deprecated wrapper delegating to {@link com.melvaza.livesite.external.runtime.SQL}.
 * 
 * @deprecated use {@link com.melvaza.livesite.external.runtime.SQL}
 */
public class SQL 
{
    private static final transient Log LOGGER = LogFactory.getLog(SQL.class);
  
    /**
     * Executes a SQL query
     * 
     * javadoc-macro com.melvaza.livesite.external.runtime.SQL.executeSqlQuery
     * @deprecated use {@link com.melvaza.livesite.external.runtime.SQL#executeSqlQuery}
     */
    public Document executeSqlQuery(RequestContext context)
    {
        LOGGER.warn("DEPRECATED EXTERNAL OBJECT: com.melvaza.livesite.external.impl.SQL please use com.melvaza.livesite.external.runtime.SQL instead.");
        return new com.melvaza.livesite.external.runtime.SQL().executeSqlQuery(context);
    }
  
}
