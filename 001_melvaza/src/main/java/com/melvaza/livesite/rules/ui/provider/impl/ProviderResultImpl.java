/*
 * Holds the node list a provider returns; the list is stored as given and stays null until
 * setNodes is called.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.livesite.rules.ui.provider.ProviderNode;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;

import java.util.List;

public class ProviderResultImpl implements ProviderResult {

  protected List<ProviderNode> mNodes;

  public void setNodes (List<ProviderNode> nodes) {
    mNodes = nodes;
  }

  public List<ProviderNode> getNodes () {
    return mNodes;
  }
  
}
