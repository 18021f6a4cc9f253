/*
 * Describes a base template at a vpath with a version and a moved flag, and lists the
 * PageTemplateInfo entries that use it. isNeedingUpdate asks each page template whether it is out
 * of date, and getPageTemplatesForUpdate returns the out-of-date ones sorted. Paths are converted
 * through the VPathHelper singleton.
 */
package com.melvaza.livesite.model.metadata;

import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BaseTemplateInfo
implements Comparable, Serializable
{
  protected String mName = "";
  /**
   * Unlike the other info classes, the vpath starts as null, so setVPath must run before compareTo
   * or the path helpers use it.
   */
  protected String mVPath = null;
  protected long mVersion = -1;
  protected boolean mMoved = false;

  /**
   * Must hold only PageTemplateInfo objects, because both update methods cast each element.
   */
  protected List mPageTemplates = new ArrayList();

  static final long serialVersionUID = 2465590239979301230L;

  public BaseTemplateInfo()
  {
    super();
  }

  public boolean isMoved()
  {
    return mMoved;
  }

  protected void setMoved(boolean moved)
  {
    mMoved = moved;
  }

  public boolean isDeleted()
  {
    // Version 0 marks a deleted template; the initial -1 does not count as deleted.
    return (mVersion == 0);
  }

  public String getName()
  {
    return mName;
  }

  protected void setName(String name)
  {
    mName = name;
  }

  public List getPageTemplates()
  {
    return mPageTemplates;
  }

  protected void setPageTemplates(List pageTemplates)
  {
    mPageTemplates = pageTemplates;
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

  public int compareTo(Object o)
  {
    // Null or a foreign type returns -1; otherwise vpaths are compared ignoring case.
    if (o == null || !(o instanceof BaseTemplateInfo))
    {
      return -1;
    }
    BaseTemplateInfo other = (BaseTemplateInfo) o;
    return String.CASE_INSENSITIVE_ORDER.compare(getVPath(), other.getVPath());
  }
  
  public boolean isNeedingUpdate()
  {
    PageTemplateInfo pageTemplateInfo;
    // An empty list yields false. Otherwise the loop returns on the first page template that needs
    // an update.
    Iterator it = mPageTemplates.iterator();
    while (it.hasNext())
    {
      pageTemplateInfo = (PageTemplateInfo) it.next();
      if (pageTemplateInfo.isNeedingUpdate())
      {
        return true;
      }
    }
    return false;
  }

  public List getPageTemplatesForUpdate()
  {
    List templates = new ArrayList();
    PageTemplateInfo pageTemplateInfo;
    Iterator it = mPageTemplates.iterator();
    while (it.hasNext())
    {
      pageTemplateInfo = (PageTemplateInfo) it.next();
      if (pageTemplateInfo.isNeedingUpdate())
      {
        templates.add(pageTemplateInfo);
      }
    }
    // The order comes from PageTemplateInfo.compareTo.
    Collections.sort(templates);
    return templates;
  }

  public String getFullVPath()
  {
    return VPathHelper.getInstance().toTemplateStaging(mVPath);
  }

  public String getDisplayPath()
  {
    return VPathHelper.getInstance().getPageName(mVPath);
  }
}
