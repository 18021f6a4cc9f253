/*
 * Generates placeholder tree nodes. A "count" parameter, defaulting to 5, sets how many, and the
 * parent value is mixed into each text and id, so each expanded level gets distinct ids.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.livesite.rules.ui.provider.HierarchyProvider;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.rules.ui.provider.ProviderNode;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;

import java.util.ArrayList;
import java.util.List;

public class DummyHierProvider implements HierarchyProvider {

  private static final String KEY_COUNT = "count";

  public ProviderResult getNodes (ProviderContext context) {
    List<ProviderNode> l = new ArrayList<ProviderNode>(10);
    // A non-numeric count makes parseInt throw NumberFormatException, which escapes getNodes.
    int rows = context.getParameters().containsKey(KEY_COUNT) ?
        Integer.parseInt(context.getParameters().get(KEY_COUNT)) : 5;
          
    for( int cnt = 0; cnt < rows; cnt++ ) {
      ProviderNode pn = new ProviderNodeImpl();
      pn.setText("text-" + cnt  + (context.getParentValue() != null ? "-" + context.getParentValue() : ""));
      pn.setId(((context.getParentValue() != null ? context.getParentValue() : "")+cnt));
      // With five rows: 0 is a selectable leaf, 1 has no flags, 2 is a leaf, 3 is expandable, and
      // 4 is a selectable leaf.
      pn.setLeaf(cnt % 2 == 0);
		  pn.setExpandable(!pn.getLeaf() && (cnt % 3 == 0));
		  pn.setSelectable( pn.getLeaf() && (cnt % 4 == 0));
      l.add(pn);
    }

    ProviderResult pr = new ProviderResultImpl();
    pr.setNodes(l);
    return pr;
  }
}
