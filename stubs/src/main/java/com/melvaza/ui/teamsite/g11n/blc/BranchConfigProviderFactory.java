/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.blc;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.impl.Repository;
import com.melvaza.ui.base.i18n.LocaleBean;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Gives the branch configuration provider. The settings live in the side file of the branch
 * folder in the content server stand-in (g11n.masterLocale, g11n.allowedLocales); a branch is
 * globalized once it has a master locale.
 */
public class BranchConfigProviderFactory
{
    private static final BranchConfigProviderIfc PROVIDER = new BranchConfigProviderIfc()
    {
        private Properties meta(CSBranch branch)
        {
            return Repository.meta(Repository.file(branch.getVPath()));
        }

        private void store(CSBranch branch, Properties props)
        {
            Repository.storeMeta(Repository.file(branch.getVPath()), props);
        }

        public boolean isG11NEnabled(CSClient client, CSBranch branch) throws BranchConfigException
        {
            return getMasterLocale(client, branch) != null;
        }

        public Locale getMasterLocale(CSClient client, CSBranch branch) throws BranchConfigException
        {
            String s = meta(branch).getProperty("g11n.masterLocale");
            return (s == null || s.length() == 0) ? null : LocaleBean.stringToLocale(s);
        }

        public synchronized void setMasterLocale(CSClient client, CSBranch branch, Locale locale)
            throws BranchConfigException
        {
            Properties p = meta(branch);
            p.setProperty("g11n.masterLocale", locale.toString());
            store(branch, p);
        }

        public Set<Locale> getAllowedLocales(CSClient client, CSBranch branch) throws BranchConfigException
        {
            Set<Locale> locales = new LinkedHashSet<Locale>();
            for (String s : Repository.list(meta(branch).getProperty("g11n.allowedLocales")))
            {
                locales.add(LocaleBean.stringToLocale(s));
            }
            return locales;
        }

        public synchronized void setAllowedLocales(CSClient client, CSBranch branch, Set locales)
            throws BranchConfigException
        {
            StringBuilder s = new StringBuilder();
            for (Object l : locales)
            {
                s.append(s.length() == 0 ? "" : ",").append(l);
            }
            Properties p = meta(branch);
            p.setProperty("g11n.allowedLocales", s.toString());
            store(branch, p);
        }
    };

    public static BranchConfigProviderIfc getProvider()
    {
        return PROVIDER;
    }
}
