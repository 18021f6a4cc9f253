package com.melvaza.livesite.system.config;

/**
 * Implements {@link LsConfig} to represent the LIVESITE part of the configuration, falling back to a
 * parent configuration for values not set at this level.
 */
public class LsConfigImpl
    implements LsConfig
{
    /** The parent property to pull values from when not found at this level. */
    protected LsConfig mParent = null;
	
	/** Holds the <code>lscs</code> property value for this site, can be null. */
    protected Boolean mLscsEnabled = null;

    /** Holds the <code> rules</code> property value for this site, can be null. */
    protected Boolean mRulesEnabled = null;

    /**
     * Each flag is tri-state: null means inherit from mParent, otherwise use the value.
     */
    protected Boolean mDatabaseEnabled = null;
    
    /**
     * Defaults to true when unset up the whole chain, unlike the other flags.
     */
    protected Boolean mCaseSensitiveUrls = null;


	/** Zero arg ctor. */
	public LsConfigImpl()
	{
	}


	/**
	 * Ctor.
	 * 
	 * @param pParent
	 *            The parent LsConfig to use when falling back for unknown options.
	 */
	public LsConfigImpl( LsConfig pParent )
	{
        // A null parent makes this a root config, so unset flags use the hard-coded defaults.
        mParent = pParent;
	}

	/**
	 * Retrieves the lscs flag value for this site, inheriting from the parent configuration (site config) if not explicitly
	 * set.
	 * 
	 * @return The lsc flag from this config or from the parent.
	 */
	public boolean isLscsEnabled()
	{
		// Each unset level asks its parent, so the parent chain must end or this recurses without
		// limit.
		if ( mLscsEnabled != null )
		{
			return mLscsEnabled.booleanValue();
			
		} else if ( mParent != null )
		{
			return mParent.isLscsEnabled();
		
		} else {
			return false;
		}
	}

	/**
	 * Retrieves the rules flag value for this site, inheriting from the parent configuration (site config) if not explicitly
	 * set.
	 * 
	 * @return The rules flag from this config or from the result of this flag on its parent.
	 */
	public boolean isRulesEnabled()
	{
		if ( mRulesEnabled != null )
		{
			return mRulesEnabled.booleanValue();
			
		} else if ( mParent != null )
		{
			return mParent.isRulesEnabled();
		
		} else {
			return false;
		}
	}


    /* (non-Javadoc)
     * @see com.melvaza.livesite.system.config.LsConfig#isDatabaseEnabled()
     */
    public boolean isDatabaseEnabled()
    {
        return ( mDatabaseEnabled != null )
            ? mDatabaseEnabled.booleanValue()
            : (( mParent != null )
                ? mParent.isDatabaseEnabled()
                : false);
    }


    /**
	 * Allows explicitly enabling/disabling support for database persistence.
	 * 
	 * @param pDatabaseEnabled
	 *            <code>true</code> enables database persistence support for this object.
	 */
	public void setDatabaseEnabled( boolean pDatabaseEnabled )
	{
		// Autoboxed, so no setter can return a flag to null; once set, a flag no longer inherits.
		mDatabaseEnabled = pDatabaseEnabled;
	}


	/**
	 * Sets the parent config for retrieving inherited values.
	 * 
	 * @param pParent
	 *            The parent.
	 */
	public void setParent( LsConfig pParent )
	{
		// Takes effect on the next getter call, since nothing is cached.
		mParent = pParent;
	}


	/**
	 * Sets the lscs flag for this config.
	 * 
	 * @param pLscsEnabled
	 *            True if LSCS is enabled, false otherwise.
	 */
	public void setLscsEnabled( boolean pLscsEnabled )
	{
		mLscsEnabled = pLscsEnabled;
	}


	/**
	 * Sets the rules-enabled flag for this config.
	 * 
	 * @param pRulesEnabled
	 *            True if Rules processing are enabled, false otherwise.
	 */
	public void setRulesEnabled( boolean pRulesEnabled )
	{
		mRulesEnabled = pRulesEnabled;
	}


    public boolean isCaseSensitiveUrls()
    {
        return ( mCaseSensitiveUrls != null )
            ? mCaseSensitiveUrls.booleanValue()
            : (( mParent != null )
                ? mParent.isCaseSensitiveUrls()
                : true);
    }


    public void setCaseSensitiveUrls( boolean pCaseSensitiveUrls )
    {
        mCaseSensitiveUrls = pCaseSensitiveUrls;
    }


}
