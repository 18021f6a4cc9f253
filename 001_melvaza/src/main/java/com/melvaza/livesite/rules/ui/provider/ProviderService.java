package com.melvaza.livesite.rules.ui.provider;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.rules.ui.provider.impl.ProviderDef;

import java.io.IOException;
import java.util.Locale;

/**
 * Service interface for providers. Provides an API to execute providers
 * registered in XML descriptor files.
 */
public interface ProviderService {

    /**
     * Executes a provider registered with given name in provider descriptors. 
     *
     * @param client ContentServer client
     * @param providerName Name of the provider to be executed
     * @param parentValue Value of parent node from where we need to fetch the nodes
     * @param parameters Parameters as string
     * @param locale Locale in which information should be fetched from provider
     * @return Provider execution result
     */
    ProviderResult executeProvider(CSClient client, String providerName, String parentValue, 
            String parameters, Locale locale);

    /**
     * Returns ProviderDef definition object from provider xml descriptor files 
     * 
     * @param client ContentServer client
     * @param providerName Name of provider to be fetched
     * @return Provider definition object
     * @throws CSException
     * @throws IOException
     */
    ProviderDef getProvider(CSClient client, String providerName) throws CSException, IOException;

    /**
     * Runs a provider definition with a context the caller builds, for example one obtained from
     * getProvider, instead of looking the provider up by name as executeProvider does.
     */
    ProviderResult execute(ProviderDef provider, ProviderContext context);
}
