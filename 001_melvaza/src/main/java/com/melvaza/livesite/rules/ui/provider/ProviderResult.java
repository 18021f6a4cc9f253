/*
 * Wraps the list of ProviderNode objects that a provider returns.
 */
package com.melvaza.livesite.rules.ui.provider;

import java.util.List;

public interface ProviderResult {
    public List<ProviderNode> getNodes();
    public void setNodes(List<ProviderNode> listProvider);
}
