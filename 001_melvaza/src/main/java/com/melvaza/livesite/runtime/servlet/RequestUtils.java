/*
 * Static helpers that reach request-scoped and Spring-managed objects: the session manager and
 * user session through the request's servlet context, the request context from a request
 * attribute, and the pool factory, DAO factory and database flag through the project's own
 * application-context lookup. Connection failures are turned into unchecked exceptions.
 */
package com.melvaza.livesite.runtime.servlet;

import com.melvaza.livesite.common.sql.pool.PoolFactory;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.SessionManager;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.util.TeamsiteConfig;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Utitilities for managing HttpServletRequest
 */
public final class RequestUtils{


    /**
     * Bean id under which getConnection looks up the pool factory.
     */
    private static final String POOL_FACTORY_APP_CONTEXT_ID = "db.PoolFactory";

    /**
     * Private constructor
     */
    private RequestUtils(){
    }

    /**
     * Gets the session manager associated with this request
     *
     * @param pRequest Request
     * @return Session Manager
     */
    public static SessionManager getSessionManager(HttpServletRequest pRequest){
        // getSession() with no argument creates an HTTP session when the request has none, so this
        // call can start one.
        ServletContext sctx = pRequest.getSession().getServletContext();
        WebApplicationContext wctx = WebApplicationContextUtils.getWebApplicationContext(sctx);
        return (SessionManager)wctx.getBean("runtime.SessionManager");
    }

    /**
     * Gets the user session associated with this request
     *
     * @param pRequest Request
     * @param pSite    Site
     * @return User Session
     */
    public static UserSession getUserSession(HttpServletRequest pRequest, EndUserSite pSite){
        // A null manager yields a null user session instead of a lookup.
        SessionManager sm = getSessionManager(pRequest);
        UserSession us = null;
        if(null != sm){
            us = sm.getSession(pRequest, pSite);
        }
        return us;
    }

    /**
     * Gets the request context associated with this request
     *
     * @param pRequest Request
     * @return Request Context
     */
    public static RequestContext getRequestContext(ServletRequest pRequest){
        // Null unless earlier code stored the context under "runtime.RequestContext" on this
        // request.
        return (RequestContext)pRequest.getAttribute("runtime.RequestContext");
    }

    public static Connection getConnection(String poolName){
        try{
            return ((PoolFactory)com.melvaza.livesite.spring.web.WebApplicationContextUtils.getBean(POOL_FACTORY_APP_CONTEXT_ID)).getConnection(poolName);
        }catch(SQLException e){
            // The SQLException is wrapped with the pool name and its message, so callers need no
            // checked handling.
            throw new RuntimeException("Could not retrieve connection from pool: " + poolName + ", message: " + e.getMessage() , e);

        }
    }

    public static DataAccessObjectFactory getDaoFactory(){
        return ((DataAccessObjectFactory)com.melvaza.livesite.spring.web.WebApplicationContextUtils.getBean("dao.DataAccessObjectFactory"));
    }

    public static boolean isDatabaseEnabled() {
        // With no application context the setting comes from TeamsiteConfig instead.
        if(com.melvaza.livesite.spring.web.WebApplicationContextUtils.getApplicationContext() == null){
            return TeamsiteConfig.isDatabaseEnabled();
        }

        // Only a bean equal to Boolean.TRUE counts as enabled; a String "true" gives false.
        return Boolean.TRUE.equals(com.melvaza.livesite.spring.web.WebApplicationContextUtils.getBean("db.Enabled"));

    }
}
