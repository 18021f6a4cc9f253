/*
 * Describes a base component stored at a vpath with a version, and lists the PageComponentInfo
 * entries that use it. Staleness is decided by each page entry against this base: isNeedingUpdate
 * stops at the first stale one, and getComponentsForUpdate collects and sorts all of them. Paths
 * are turned into staging and display forms through the VPathHelper singleton.
 */
package com.melvaza.livesite.model.metadata;

import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BaseComponentInfo
implements Comparable, Serializable
{
  protected String mVPath = "";
  protected long mVersion = -1;
  protected String mName = ""; 

  /**
   * Must hold only PageComponentInfo objects, because both update methods cast each element.
   */
  protected List mPageComponents = new ArrayList();

  protected boolean mIsMoved = false;

  static final long serialVersionUID = 3251030834046015914L;

  public BaseComponentInfo()
  {
    super();
  }

  public String getName()
  {
    return mName;
  }

  protected void setName(String name)
  {
    mName = name;
  }

  public List getPageComponents()
  {
    return mPageComponents;
  }

  protected void setPageComponents(List pageComponents)
  {
    mPageComponents = pageComponents;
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
    // Version 0 marks a deleted base; the initial -1 does not count as deleted.
    return (mVersion == 0);
  }

  public int compareTo(Object o)
  {
    // Null or a foreign type returns -1; otherwise vpaths are compared ignoring case.
    if (o == null || !(o instanceof BaseComponentInfo))
    {
      return -1;
    }
    BaseComponentInfo other = (BaseComponentInfo) o;
    return String.CASE_INSENSITIVE_ORDER.compare(getVPath(), other.getVPath());
  }
  
  public boolean isNeedingUpdate()
  {
    PageComponentInfo pageComponentInfo;
    // An empty list yields false. Otherwise the loop returns on the first page component that
    // reports a needed update.
    Iterator it = mPageComponents.iterator();
    while (it.hasNext())
    {
      pageComponentInfo = (PageComponentInfo) it.next();
      if (pageComponentInfo.isNeedingUpdate())
      {
        return true;
      }
    }
    return false;
  }

  public List getComponentsForUpdate()
  {
    List components = new ArrayList();
    PageComponentInfo pageComponentInfo;
    Iterator it = mPageComponents.iterator();
    while (it.hasNext())
    {
      pageComponentInfo = (PageComponentInfo) it.next();
      if (pageComponentInfo.isNeedingUpdate())
      {
        components.add(pageComponentInfo);
      }
    }
    // Sorts by PageComponentInfo.compareTo: by page vpath ignoring case, then by component name.
    Collections.sort(components);
    return components;
  }

  public String getFullVPath()
  {
    return VPathHelper.getInstance().toComponentStaging(mVPath);
  }

  public String getDisplayPath()
  {
    return VPathHelper.getInstance().getPageName(mVPath);
  }
}
