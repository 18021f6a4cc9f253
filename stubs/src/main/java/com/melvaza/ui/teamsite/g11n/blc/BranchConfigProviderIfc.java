/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.blc;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;

import java.util.Locale;
import java.util.Set;

/**
 * The globalization settings of a branch: whether it is globalized, its master locale and the
 * locales it may be translated into.
 */
public interface BranchConfigProviderIfc
{
    boolean isG11NEnabled(CSClient client, CSBranch branch) throws BranchConfigException;

    Locale getMasterLocale(CSClient client, CSBranch branch) throws BranchConfigException;

    void setMasterLocale(CSClient client, CSBranch branch, Locale locale) throws BranchConfigException;

    Set<Locale> getAllowedLocales(CSClient client, CSBranch branch) throws BranchConfigException;

    void setAllowedLocales(CSClient client, CSBranch branch, Set locales) throws BranchConfigException;
}
