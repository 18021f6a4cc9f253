package com.melvaza.livesite.rules.ui.provider;

/**
 * Provider interface that returns structured data e.g. Hierarchy 
 */
public interface HierarchyProvider extends Provider {

}
