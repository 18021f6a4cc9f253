package com.melvaza.livesite.business.sitemap;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to maintain a list of nodes to be modified and a list of
 * nodes whose vpath linkage is to be broken.
 */
public class BreakNodes
{
  protected final List mModifyNodes = new ArrayList();
  protected final List mNonModifyNodes = new ArrayList();

  public BreakNodes()
  {
  }

  public List getModifyNodes()
  {
    return mModifyNodes;
  }

  public List getNonModifyNodes()
  {
    return mNonModifyNodes;
  }

  /**
   * Linkage needs breaking only when the non-modify list has nodes; nodes to modify alone never
   * require it.
   */
  public boolean requiresBreakLinkage()
  {
    return !mNonModifyNodes.isEmpty();
  }
}
