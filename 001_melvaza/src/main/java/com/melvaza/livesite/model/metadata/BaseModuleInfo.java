package com.melvaza.livesite.model.metadata;

import java.io.Serializable;

/**
 * What the site metadata knows of a module in the staging area: its path, name and revision,
 * whether it was moved (version 0 means deleted), and the page module built on it.
 */
public class BaseModuleInfo
implements Serializable
{
  protected String mVPath = "";
  protected long mVersion = -1;
  protected String mName = "";

  protected PageModuleInfo mPageModule = null;

  protected boolean mIsMoved = false;

  static final long serialVersionUID = 1L;

  public BaseModuleInfo()
  {
    super();
  }

  protected void setName(String name)
  {
    mName = name;
  }

  protected void setPageModule(PageModuleInfo pageModule)
  {
    mPageModule = pageModule;
  }

  public long getVersion()
  {
    return mVersion;
  }

  protected void setVersion(long version)
  {
    mVersion = version;
  }

  public String getVPath()
  {
    return mVPath;
  }

  protected void setVPath(String path)
  {
    mVPath = path;
  }

  public boolean isMoved()
  {
    return mIsMoved;
  }

  protected void setMoved(boolean isMoved)
  {
    mIsMoved = isMoved;
  }

  public boolean isDeleted()
  {
    return (mVersion == 0);
  }
}
