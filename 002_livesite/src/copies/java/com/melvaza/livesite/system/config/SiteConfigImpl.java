package com.melvaza.livesite.system.config;

/**
 * Extends {@link LsConfigImpl} as a {@link SiteConfig} that falls back to the given branch configuration.
 */
public class SiteConfigImpl extends LsConfigImpl implements SiteConfig
{
	public SiteConfigImpl( LsConfig pBranchConfig )
	{
		super( pBranchConfig );
	}


	/**
	 * Returns the parent fallback config, not this site's own values.
	 */
	public LsConfig getLsConfig()
	{
		return mParent;
	}
}
