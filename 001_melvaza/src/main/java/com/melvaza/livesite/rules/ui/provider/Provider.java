package com.melvaza.livesite.rules.ui.provider;

/**
 * Interface implemented by all providers. 
 */
interface Provider {

    /**
     * Returns provider node objects that can be used by UI layer 
     * to build different components using node object details
     * 
     * @param providerContext Context for provider. It contains information to get result from provider
     * @return Result holding the nodes that can be used by UI layer
     */
    public ProviderResult getNodes(ProviderContext providerContext);

}
