package com.melvaza.livesite.system.config;

/**
 * LsConfig implementation based directly on LsConfigImpl (this
 * is just used for extremely explicit typing)
 * 
 *
 */
public class SiteConfigImpl extends LsConfigImpl implements SiteConfig
{
    /**
     * Constructor constructs based on parents chain
     * @param branchConfig parent
     */
    public SiteConfigImpl(LsConfig branchConfig)
    {
        super(branchConfig);
    }

    /**
     * Returns the config passed to the constructor, or whatever setParent installed later.
     */
    public LsConfig getLsConfig()
    {
        return mParent;
    }

}
