package com.melvaza.livesite.spring.web;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * <p>
 * This class can be used by other code to resolve resource paths correctly for
 * the environment that the application is currently running in.
 * <p/>
 * <p/>
 */
public abstract class ResourceFactoryBean
{

  /**
   * <p>
   * Base path for resources,
   * ex. 'WEB-INF/conf/foo/resources/' for conf resources
   * or '/WEB-INF/foo/' for webapp level resources.
   */
  public abstract String getRootPath();


  /**
   * Gets the real path given a resource-relative path.
   */
  public abstract String getRealPath(String pRelativePath);

  /**
   * Gets a {@link File} object given a resource-relative path.
   */
  public File getFile(String pRelativePath)
  {
    return new File(getRealPath(pRelativePath));
  }

  /**
   * Gets the directory below the root path, creating it if it doesn't exist.
   */
  public File getDirectory(String pRelativePath)
  {
    // Resolves against getRootPath(), not getRealPath(), so a subclass mapping of relative paths
    // is not applied here. An existing path is returned as is, whether or not it is a directory.
    File result = new File(getRootPath(), pRelativePath);
    if (!result.exists() && !result.mkdirs())
    {
      throw new IllegalArgumentException("Cannot create directory: " + result.getAbsolutePath());
    }
    return result;
  }

  /**
   * Gets a {@link Resource} object given a resource-relative path.
   */
  public Resource getResource(String pRelativePath)
  {
    return new FileSystemResource(getRealPath(pRelativePath));
  }

  /**
   * Gets the URL for the File/Resource.
   */
  public String getResourceUrl (String pRelativePath) throws IOException
  {
    // The IOException from getURL() propagates to the caller.
    return new FileSystemResource(getRealPath(pRelativePath)).getURL().toString();
  }

}
