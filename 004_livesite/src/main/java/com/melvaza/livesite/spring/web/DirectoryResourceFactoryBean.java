package com.melvaza.livesite.spring.web;

import java.io.File;

/**
 * Simple extension of {@link ResourceFactoryBean} that expects
 * and returns paths within a directory.
 * <p>
 * This class is intended to be used as a nested property to another bean.
 * The target should expose a ResoureFactoryBean setter.
 * </p>
 */
public class DirectoryResourceFactoryBean extends ResourceFactoryBean
{

  // instance vars
  protected String mRootDirectory;

  public DirectoryResourceFactoryBean(String rootDirectory)
  {
    mRootDirectory = rootDirectory;
  }

  /**
   * @see ResourceFactoryBean#getRootPath()
   */
  public String getRootPath()
  {
    return mRootDirectory;
  }

  /**
   * @see ResourceFactoryBean#getRealPath(String)
   */
  public String getRealPath(String pRelativePath)
  {
    // Parts are joined with the platform separator and nothing is normalized, so a separator at
    // the end of the root or start of the path is doubled.
    return mRootDirectory + File.separator + pRelativePath;
  }

}
