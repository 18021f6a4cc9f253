package com.melvaza.livesite.rules.ui.provider;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.i18n.MessageResources;

import java.util.Locale;
import java.util.Map;

/**
 * Context object passed to providers. This context provides various details on UI selections,
 * current workarea etc. 
 */
public interface ProviderContext {
    
    public String getName();

    /**
     * Provider parameters keyed by name.
     */
    public Map<String, String> getParameters();

    public CSClient getClient();

    public CSWorkarea getArea();

    /**
     * Value of the parent node whose child nodes the provider should return.
     */
    public String getParentValue();

    /**
     * Returns MessageResources object which can be used by providers to 
     * fetch locale specific messages 
     * @return message resources
     */
    public MessageResources getResources();

    public Locale getLocale();

}
