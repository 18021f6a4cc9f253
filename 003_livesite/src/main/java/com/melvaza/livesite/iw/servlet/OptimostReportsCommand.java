package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.ContextSet;

/**
 * Handles the case of a user trying to look at Optimost reports.
 */
public class OptimostReportsCommand extends AbstractOptimostCommand {

  /**
   * Is allowed to list report results.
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
