package com.melvaza.livesite.spring.web;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;

/**
 * Concrete {@link ResourceFactoryBean} implementation that expects paths within
 * a webapp directory.
 * <p>
 * This class is intended to be used as a bean itself.
 * </p>
 */
public final class WebApplicationResourceFactoryBean extends ResourceFactoryBean implements ApplicationContextAware
{

  // instance vars
  private ServletContext mServletContext;
  private WebApplicationContext mWebApplicationContext;

  /**
   * Default constructor.
   */
  public WebApplicationResourceFactoryBean() { }

  public WebApplicationContext getApplicationContext()
  {
    return mWebApplicationContext;
  }

  /**
   * Contexts that are not WebApplicationContexts are rejected. Both fields stay null until this
   * runs, so the path methods throw NullPointerException if called earlier.
   */
  public void setApplicationContext(ApplicationContext pWebApplicationContext)
  {
    if( pWebApplicationContext instanceof WebApplicationContext )
    {
      mWebApplicationContext = (WebApplicationContext) pWebApplicationContext;
      mServletContext = mWebApplicationContext.getServletContext();
    }
    else
    {
      throw new IllegalArgumentException("Invalid ApplicationContext -- only WebApplicationContexts may be used with this bean.");
    }

  }

  /**
   * Gets the real path given a web-relative path.
   * The web-relative path starts with '/'.
   */
  public String getRealPath(String pWebRelativePath)
  {
    // ServletContext.getRealPath returns null when the container cannot map the path to the file
    // system.
    return mServletContext.getRealPath(pWebRelativePath);
  }


  /**
   * @see com.melvaza.livesite.spring.web.ResourceFactoryBean#getRootPath()
   */
  public String getRootPath()
  {
    // The same null rule applies; getDirectory would then resolve relative to the working
    // directory.
    return mServletContext.getRealPath("/");
  }

}
