package com.melvaza.livesite.runtime.servlet;

import com.melvaza.livesite.common.sql.pool.PoolFactory;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.SessionManager;
import com.melvaza.livesite.runtime.UserSession;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Utility class to perform common operations on Servlet Requests.
 * 
 */
public final class RequestUtils
{
  /**
   * AppContext property id for this application's pool factory
   */
  private static final String POOL_FACTORY_APP_CONTEXT_ID = "db.PoolFactory";

  /**
   * Private Constructor to prevent instantiation.
   */
  private RequestUtils()
  {
  }

  /**
   * Returns the session manager from the WebApplication context.
   * 
   * @param pRequest
   *          Current http servlet request
   * @return SessionManager instance.
   */
  public static SessionManager getSessionManager(HttpServletRequest pRequest)
  {
    // getSession() creates a session if the request has none. It is used here only to reach the
    // servlet context.
    ServletContext sctx = pRequest.getSession().getServletContext();
    WebApplicationContext wctx = WebApplicationContextUtils
        .getWebApplicationContext(sctx);
    return (SessionManager) wctx.getBean("runtime.SessionManager");
  }

  /**
   * Returns the user session for the given request and site.
   * 
   * @param pRequest
   *          Current http servlet request
   * @param pSite
   *          Site
   * @return UserSession instance for this request.
   */
  public static UserSession getUserSession(HttpServletRequest pRequest,
      EndUserSite pSite)
  {
    SessionManager sm = getSessionManager(pRequest);
    UserSession us = null;
    // A null manager gives a null user session rather than an exception.
    if (null != sm)
    {
      us = sm.getSession(pRequest, pSite);
    }
    return us;

  }

  /**
   * Returns the Request Context stored in the servlet request.
   * 
   * @param pRequest
   *          Http servlet request.
   * @return The Request Context for this request.
   */
  public static RequestContext getRequestContext(ServletRequest pRequest)
  {
    // Returns null when no request context has been stored under this attribute.
    return (RequestContext) pRequest
        .getAttribute("runtime.RequestContext");
  }

  /**
   * Returns a connection from the specified pool.
   * 
   * @param poolName
   *          Name of pool
   * @return a connection from the specified pool.
   */
  public static Connection getConnection(String poolName)
  {
    try
    {
      // A SQLException becomes an unchecked exception that keeps the pool name and the original
      // cause, so callers need no checked handling.
      return ((PoolFactory) com.melvaza.livesite.spring.web.WebApplicationContextUtils
          .getBean(POOL_FACTORY_APP_CONTEXT_ID)).getConnection(poolName);
    }
    catch (SQLException e)
    {
      throw new RuntimeException("Could not retrieve connection from pool: "
          + poolName + ", message: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the Dao Factory.
   * 
   * @return the Dao Factory.
   */
  public static DataAccessObjectFactory getDaoFactory()
  {
    return (DataAccessObjectFactory) com.melvaza.livesite.spring.web.WebApplicationContextUtils
        .getBean("dao.DataAccessObjectFactory");
  }

  /**
   * Returns true if the database is enabled in the context.
   * 
   * @return true if the database is enabled in the context.
   */
  public static boolean isDatabaseEnabled()
  {
    // Returns false when the bean is missing, null or not a Boolean, rather than throwing.
    return Boolean.TRUE.equals(com.melvaza.livesite.spring.web.WebApplicationContextUtils.getBean("db.Enabled"));
  }
}
