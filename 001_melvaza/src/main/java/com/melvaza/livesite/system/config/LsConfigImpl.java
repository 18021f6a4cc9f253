package com.melvaza.livesite.system.config;

/**
 * General purpose implementation of the LsConfig
 * attempts to implement decent default in case
 * 
 *
 */
public class LsConfigImpl implements LsConfig
{

    /**
     * Lookups fall back to this parent when a flag here is null; with no parent, the getters
     * return their own defaults.
     */
    protected LsConfig mParent = null;

    /**
     * Null means unset here, so the parent's value or the default applies; the setters take a
     * primitive, so once set a flag cannot be unset.
     */
    protected Boolean mLscsEnabled = null;

    protected Boolean mRulesEnabled = null;

    protected Boolean mDatabaseEnabled = null;
    
    protected Boolean mCaseSensitiveUrls = null;

    /**
     * Default constructor
     */
    public LsConfigImpl()
    {
    }

    /**
     * Sets the super config that this is based on
     * @param parent parent LsConfig
     */
    public LsConfigImpl(LsConfig parent)
    {
        mParent = parent;
    }

    /**
     * @return true if LSCS is enabled, also check the parent config for a result
     * if none was set for this class
     */
    public boolean isLscsEnabled()
    {
        if (mLscsEnabled != null)
        {
            return mLscsEnabled;
        }
        else if (mParent != null)
        {
            return mParent.isLscsEnabled();
        }
        else
        {
            // Default when neither this config nor any parent sets the flag.
            return false;
        }
    }

    /**
     * @return true if rules are enabled, also check the parent config for a result
     * if none was set for this class
     */
    public boolean isRulesEnabled()
    {
        if (mRulesEnabled != null)
        {
            return mRulesEnabled;
        }
        else if (mParent != null)
        {
            return mParent.isRulesEnabled();
        }
        else
        {
            return false;
        }
    }

    /**
     * @return true if the database feature is enabled, also check the parent config for a result
     * if none was set for this class
     */
    public boolean isDatabaseEnabled()
    {
        if (mDatabaseEnabled != null)
        {
            return mDatabaseEnabled;
        }
        else if (mParent != null)
        {
            return mParent.isDatabaseEnabled();
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets the database enabled flag
     * @param databaseEnabled Boolean to set to
     */
    public void setDatabaseEnabled(boolean databaseEnabled)
    {
        mDatabaseEnabled = databaseEnabled;
    }

    /**
     * Sets the parent
     * @param parent LsConfig instance
     */
    public void setParent(LsConfig parent)
    {
        // Replaces the fallback chain for every flag that is still null here.
        mParent = parent;
    }

    /**
     * Sets whether lscs is enabled
     * @param lscsEnabled flag
     */
    public void setLscsEnabled(boolean lscsEnabled)
    {
        mLscsEnabled = lscsEnabled;
    }

    /**
     * Sets whether rules is enabled
     * @param rulesEnabled flag
     */
    public void setRulesEnabled(boolean rulesEnabled)
    {
        mRulesEnabled = rulesEnabled;
    }

	public boolean isCaseSensitiveUrls() {
        if (mCaseSensitiveUrls != null)
        {
            return mCaseSensitiveUrls;
        }
        else if (mParent != null)
        {
            return mParent.isCaseSensitiveUrls();
        }
        else
        {
            // URLs are case-sensitive by default, unlike the other flags, which default to false.
            return true;
        }
	}

	public void setCaseSensitiveUrls(boolean caseSensitiveUrls) {
		mCaseSensitiveUrls = caseSensitiveUrls;		
	}

}
