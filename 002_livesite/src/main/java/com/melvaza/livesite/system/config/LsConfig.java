package com.melvaza.livesite.system.config;

/**
 * Defaults come from implementations. When nothing is set, LsConfigImpl returns false for every
 * flag except case-sensitive URLs, which is true.
 */
public interface LsConfig
{
    /**
     * Returns true if this site is enabled for LSCS, false otherwise.
     * 
     * @return Returns true if this site is enabled for LSCS, false
     *         otherwise.
     */
    public boolean isLscsEnabled();

    /**
     * Indicates if rules functionality is enabled
     * @return True if rules are enabled
     */
    public boolean isRulesEnabled();
    
    public boolean isDatabaseEnabled();
    
    public boolean isCaseSensitiveUrls();
}
