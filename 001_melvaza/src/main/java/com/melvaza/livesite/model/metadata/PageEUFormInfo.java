/*
 * Records one use of a base end-user form on a page: the vpath, version, id and name recorded for
 * that use, plus links to the page and to the base form. isNeedingUpdate compares this recorded
 * state with the base's version, deletion state and path. compareTo orders entries by page and
 * then by name.
 */
package com.melvaza.livesite.model.metadata;

import java.io.Serializable;

public class PageEUFormInfo
implements Comparable, Serializable
{

  private static final long serialVersionUID = -9018336674073326495L;
  /**
   * Null means no base is known, so every staleness check returns false.
   */
  private BaseEUFormInfo baseEUFormInfo;
  protected String vPath = "";
  protected long version = -1;
  protected String mID = "-1";
  protected String name = "";
  protected PageInfo page = null;
  protected String baseVersionVPath = null;

  public String getVPath()
  {
    return vPath;
  }

  public void setVPath(String vPath)
  {
    this.vPath = vPath;
  }

  public long getVersion()
  {
    return version;
  }

  public void setVersion(long version)
  {
    this.version = version;
  }

  public String getName()
  {
    return name;
  }

  public String getID()
  {
    return mID;
  }

  protected void setID(String id)
  {
    mID = id;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public PageInfo getPage()
  {
    return page;
  }

  public void setPage(PageInfo page)
  {
    this.page = page;
  }

  public String getBaseVersionVPath()
  {
    return baseVersionVPath;
  }

  public void setBaseVersionVPath(String baseVersionVPath)
  {
    this.baseVersionVPath = baseVersionVPath;
  }

  public BaseEUFormInfo getBaseEndUserForm()
  {
    return baseEUFormInfo;
  }

  public void setBaseEndUserForm(BaseEUFormInfo baseEUFormInfo)
  {
    this.baseEUFormInfo = baseEUFormInfo;
  }

  public boolean isNeedingUpdate()
  {
    // Example: a recorded version 2 against base version 5 is stale, and so is a base at version
    // 0. A missing base is never stale.
    return (baseEUFormInfo != null &&
            (isBaseDeleted() ||
             getVersion() != baseEUFormInfo.getVersion() ||
             isBaseMovedOrRenamed()));
  }

  public boolean isBaseDeleted()
  {
    return (baseEUFormInfo != null && baseEUFormInfo.isDeleted());
  }

  public boolean isBaseMovedOrRenamed()
  {
    // Counts only when the base is flagged as moved and its vpath differs from the one recorded
    // here.
    return (baseEUFormInfo != null && baseEUFormInfo.isMoved() && !getVPath().equals(baseEUFormInfo.getVPath()));
  }

  public int compareTo(Object o)
  {
    if (o == null || !(o instanceof PageEUFormInfo))
    {
      return -1;
    }
    PageEUFormInfo other = (PageEUFormInfo) o;
    // Both objects need a page set. Page vpaths compare ignoring case, and ties fall back to a
    // case-sensitive name comparison.
    int ret = String.CASE_INSENSITIVE_ORDER.compare(getPage().getVPath(), other.getPage().getVPath());
    if (ret != 0)
    {
      return ret;
    }
    return (getName().compareTo(other.getName()));
  }
}
