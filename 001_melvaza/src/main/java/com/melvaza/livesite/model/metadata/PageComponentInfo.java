/*
 * Records one use of a base component on a page: the vpath, version and name recorded for that
 * use, plus links to the owning page and to the base. isNeedingUpdate compares this recorded state
 * with the base's current version, deletion state and path. Prerender and summary-prerender flags
 * are carried alongside. getUpdateID and compareTo read the page, so it must be set before they
 * are called.
 */
package com.melvaza.livesite.model.metadata;

import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;

public class PageComponentInfo
implements Comparable, Serializable
{
  protected String mVPath = "";
  protected long mVersion = -1;
  protected String mName = ""; 
  protected PageInfo mPage = null;
  protected BaseComponentInfo mBaseComponent = null;
  /**
   * Set and returned as is; nothing in this class reads it.
   */
  protected String mBaseVersionVPath = null;
  /**
   * The id defaults to "-1" and forms the second half of getUpdateID.
   */
  protected String mID = "-1";

  protected boolean mNeedsPrerender = false;
  protected boolean mNeedsSummaryPrerender = false;
  protected String mSummaryPrerenderType;

  static final long serialVersionUID = 2608758777228405705L;

  public PageComponentInfo()
  {
    super();
  }

  public BaseComponentInfo getBaseComponent()
  {
    return mBaseComponent;
  }

  protected void setBaseComponent(BaseComponentInfo baseComponent)
  {
    mBaseComponent = baseComponent;
  }

  public String getID()
  {
    return mID;
  }

  protected void setID(String id)
  {
    mID = id;
  }

  public String getName()
  {
    return mName;
  }

  protected void setName(String name)
  {
    mName = name;
  }

  public PageInfo getPage()
  {
    return mPage;
  }

  protected void setPage(PageInfo page)
  {
    mPage = page;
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

  public String getBaseVersionVPath()
  {
    return mBaseVersionVPath;
  }

  protected void setBaseVersionVPath(String baseVersionVPath)
  {
    mBaseVersionVPath = baseVersionVPath;
  }

  public int compareTo(Object o)
  {
    if (o == null || !(o instanceof PageComponentInfo))
    {
      return -1;
    }
    PageComponentInfo other = (PageComponentInfo) o;
    // Both objects need a page set, because their page vpaths are compared first.
    int ret = String.CASE_INSENSITIVE_ORDER.compare(getPage().getVPath(), other.getPage().getVPath());
    if (ret != 0)
    {
      return ret;
    }
    // The name tie-break is case-sensitive, unlike the page vpath comparison.
    return (getName().compareTo(other.getName()));
  }

  public boolean isNeedingUpdate()
  {
    // Without a base it is never stale. Example: a recorded version 3 against base version 4 gives
    // true, and so does a base at version 0 (deleted). Equal versions on an unmoved base give
    // false.
    return (mBaseComponent != null &&
           (isBaseDeleted() ||
            getVersion() != mBaseComponent.getVersion() ||
            isBaseMovedOrRenamed()));
  }

  public boolean isNeedingPrerender()
  {
    return mNeedsPrerender;
  }

  public void setNeedsSummaryPrerender(boolean needsSummaryPrerender)
  {
      mNeedsSummaryPrerender = needsSummaryPrerender;
  }

  public void setSummaryPrerenderType(String type)
  {
    mSummaryPrerenderType = type;
  }

  public String getSummaryPrerenderType()
  {
    return mSummaryPrerenderType;
  }

  public boolean isNeedingSummaryPrerender()
  {
      return mNeedsSummaryPrerender;
  }

  protected void setNeedsPrerender(boolean needsPrerender)
  {
    mNeedsPrerender = needsPrerender;
  }

  public boolean isBaseDeleted()
  {
    return (mBaseComponent != null && mBaseComponent.isDeleted());
  }

  public boolean isBaseMovedOrRenamed()
  {
    // Counts only when the base is flagged as moved and the recorded vpath differs from the
    // base's; a moved base whose path still matches gives false.
    return (mBaseComponent != null && mBaseComponent.isMoved() && !getVPath().equals(mBaseComponent.getVPath()));
  }

  public String getUpdateID()
  {
    // For a page vpath "a/b" and id "7" this gives "a/b|7".
    return mPage.getVPath() + "|" + mID;
  }

  public String getDisplayPath()
  {
    return VPathHelper.getInstance().toComponentRelative(mVPath);
  }
}
