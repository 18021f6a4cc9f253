/*
 * Describes a base end-user form at a vpath, with a version and a scope, and lists the
 * PageEUFormInfo entries that use it. isNeedingUpdate asks each page form whether it lags behind
 * this base, and getEndUserFormsForUpdate returns the stale ones sorted. Paths are converted
 * through the VPathHelper singleton.
 */
package com.melvaza.livesite.model.metadata;

import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BaseEUFormInfo
implements Comparable, Serializable
{
  protected String mVPath = "";
  protected long mVersion = -1;
  protected String mScope = "";
  protected String mName = ""; 

  /**
   * Must hold only PageEUFormInfo objects, because both update methods cast each element.
   */
  protected List mPageEUForms = new ArrayList();

  protected boolean mIsMoved = false;

  static final long serialVersionUID = 3251030834046015914L;

  public BaseEUFormInfo()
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

  public List getPageEndUserForms()
  {
    return mPageEUForms;
  }

  protected void setPageEndUserForms(List pageEndUserForms)
  {
    mPageEUForms = pageEndUserForms;
  }

  public long getVersion()
  {
    return mVersion;
  }

  protected void setVersion(long version)
  {
    mVersion = version;
  }

  public String getScope()
  {
    return mScope;
  }

  protected void setScope(String scope)
  {
    mScope = scope;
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
    // Version 0 marks a deleted form; the initial -1 does not count as deleted.
    return (mVersion == 0);
  }

  public int compareTo(Object o)
  {
    // Null or a foreign type returns -1; otherwise vpaths are compared ignoring case.
    if (o == null || !(o instanceof BaseEUFormInfo))
    {
      return -1;
    }
    BaseEUFormInfo other = (BaseEUFormInfo) o;
    return String.CASE_INSENSITIVE_ORDER.compare(getVPath(), other.getVPath());
  }
  
  public boolean isNeedingUpdate()
  {
    PageEUFormInfo pageEUFormInfo;
    // An empty list yields false. Otherwise the loop returns on the first page form that needs an
    // update.
    Iterator it = mPageEUForms.iterator();
    while (it.hasNext())
    {
      pageEUFormInfo = (PageEUFormInfo) it.next();
      if (pageEUFormInfo.isNeedingUpdate())
      {
        return true;
      }
    }
    return false;
  }

  public List getEndUserFormsForUpdate()
  {
    List endUserForms = new ArrayList();
    PageEUFormInfo pageEUFormInfo;
    Iterator it = mPageEUForms.iterator();
    while (it.hasNext())
    {
      pageEUFormInfo = (PageEUFormInfo) it.next();
      if (pageEUFormInfo.isNeedingUpdate())
      {
        endUserForms.add(pageEUFormInfo);
      }
    }
    // Sorts by PageEUFormInfo.compareTo: by page vpath ignoring case, then by form name.
    Collections.sort(endUserForms);
    return endUserForms;
  }

  public String getFullVPath()
  {
    return VPathHelper.getInstance().toEndUserFormStaging(mVPath);
  }

  public String getDisplayPath()
  {
    return VPathHelper.getInstance().getPageName(mVPath);
  }
}
