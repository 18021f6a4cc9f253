package com.melvaza.livesite.business;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Business object for obtaining information about branches.
 */
public class BusinessBranchConfig extends BaseBusiness
{
    /**
     * The branch configuration provider.
     */
    protected BranchConfigProviderIfc mBranchConfigProvider = BranchConfigProviderFactory
            .getProvider();

    /**
     * Creates the business object for the given context.
     * 
     * @param liveSiteContext
     */
    public BusinessBranchConfig(LiveSiteContextService liveSiteContext)
    {
        super(liveSiteContext);
    }

    /**
     * Get localized name to bean set matching for the current user session.
     * 
     * @param branch
     * @return SortedSet of LabelValueBeans.
     */
    public Set<LabelValueBean> getBranchLocaleLabels(CSBranch branch)
            throws BusinessException
    {
        try
        {
            Set<Locale> locales = mBranchConfigProvider.getAllowedLocales(
                    mLiveSiteContext.getCSClient(), branch);

            // The TreeSet sorts the labels by the beans' natural order and drops any bean that
            // compares equal to one already added.
            Set<LabelValueBean> lvBeans = new TreeSet<LabelValueBean>();
            for (Locale l : locales)
            {
                // Labels are always built with the locale code appended.
                lvBeans.add(getDisplayLocale(l, true));
            }

            return lvBeans;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to get locales for " + branch, e);
        }
    }

    /**
     * Return the list of Locales for a particular branch
     * 
     * @param branch
     * @return Set<Locale> of locales for the given branch
     * @throws BusinessException
     */
    public Set<Locale> getBranchLocales(CSBranch branch)
            throws BusinessException
    {
        try
        {
            // Other failures from the provider are wrapped in a BusinessException with code -1.
            return mBranchConfigProvider.getAllowedLocales(mLiveSiteContext
                    .getCSClient(), branch);        
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to get locales for " + branch, e);
        }
    }
    
    /**
     * Return a jsp valuebean for a given locale, including a null locale.
     * 
     * @param locale
     * @param includeCodeInLabel
     *            should the locale code appear at the end of the locale name
     *            ex: French (fr)
     * @return LabelValueBean of locale.
     */
    public LabelValueBean getDisplayLocale(Locale locale,
            boolean includeCodeInLabel)
    {
        // Names are shown in the session's message locale. For example, fr_CA under an English UI
        // gives the label "French - Canada (fr_CA)" and the value "fr_CA".
        LabelValueBean lbv = new LabelValueBean();
        if (locale != null)
        {

            lbv.setValue(locale.toString());

            StringBuilder display = new StringBuilder();
            display
                    .append(locale
                            .getDisplayLanguage(mLiveSiteContext
                                    .getMessageResourcesHelper().getLocale()));
            // The country part is added only when the locale has a country, so "fr" alone gives
            // "French (fr)".
            if (locale.getCountry().length() > 0)
            {
                display
                        .append(" - ")
                        .append(
                                locale
                                        .getDisplayCountry(mLiveSiteContext
                                                .getMessageResourcesHelper()
                                                .getLocale()));
            }

            if (includeCodeInLabel)
            {
                display.append(" (").append(locale.toString()).append(")");
            }

            lbv.setLabel(display.toString());
        }
        else
        {
            // A null locale gets the literal string "null" as its value, so it can still be
            // selected and submitted as a form value.
            lbv.setValue("null");
            lbv
                    .setLabel(mLiveSiteContext.getMessageResourcesHelper()
                            .getMessage("Global.Locale.Null")
                            + (includeCodeInLabel ? " (null)" : ""));
        }
        return lbv;
    }

    /**
     * Returns the globalization master locale for the branch, or null if there
     * isn't one.
     * 
     * @param branch
     * @return Locale
     * @throws BusinessException
     */
    public Locale getMasterLocale(CSBranch branch) throws BusinessException
    {
        try
        {
            // The result is passed through unchanged, including null when the branch has no master
            // locale.
            return mBranchConfigProvider.getMasterLocale(mLiveSiteContext
                    .getCSClient(), branch);
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to get master locale for " + branch, e);
        }
    }

    /**
     * Returns true if globalization is enabled for the branch.
     * 
     * @param branch
     * @return boolean
     * @throws BusinessException
     */
    public boolean isGlobalizationEnabled(CSBranch branch)
            throws BusinessException
    {
        try
        {
            return mBranchConfigProvider.isG11NEnabled(mLiveSiteContext
                    .getCSClient(), branch);
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to determine if g11n is enabled for " + branch, e);
        }
    }
}
