package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.ContextSet;

public class OptimostExperimentsCommand extends AbstractOptimostCommand {

  /**
   * Is allowed to list experiments results.
   *
   * @param contextSet the context set.
   * @param node       the node.
   * @return the result of the inherited check.
   */
  protected int isAllowed(ContextSet contextSet, CSNode node)
      throws CSException {
    return super.isAllowed(contextSet, node);
  }
}
