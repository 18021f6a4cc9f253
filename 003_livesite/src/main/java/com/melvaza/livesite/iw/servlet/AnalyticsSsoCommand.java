/*
 * Gates the analytics single sign-on command on a CSNode by checking, in order, licensing, the
 * Webtrends integration switch, the node's site and that site's analytics profile; the first
 * failing check picks the result. A return of 3 covers license, integration, site or analytics
 * gaps. A return of 2 means a site with analytics but an empty profile id. Only a node passing
 * every check gets 1, and execute itself only returns SUCCESS.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.analytics.WebtrendsAnalyticsSite;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.webtrends.WebtrendsConfig;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AnalyticsSsoCommand extends FileSystemCommand
{

    protected final transient Log mLogger =
        LogFactory.getLog(AnalyticsSsoCommand.class);

    protected int isAllowed(ContextSet pContextSet, CSNode pCSNode)
    throws CSException
    {
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
            return 3;
        }

        try {

            // Checked before any site lookup, so a disabled integration never reaches the business
            // site layer.
            if (!WebtrendsConfig.getInstance().isEnabled()) {
                mLogger.debug("Integration disabled -- never allowed");
                return 3;
            }

            LiveSiteContext lsContext = LiveSiteContext.getInstance(pContextSet);

            Site site = null;
            // Nodes outside a site leave site null and fall to the null check below. A lookup
            // failure is logged with its stack trace and yields 3 rather than being rethrown.
            try {
                if (VPathHelper.getInstance().isInSite(pCSNode.getVPath().toString())) {
                    site = lsContext.getBusinessSite().getCurrentSite(pCSNode.getVPath().toString());
                }
            }
            catch (Exception e) {
                mLogger.warn("Exception getting site: "+e.getClass()+": "+e.getMessage(),e);
                return 3;
            }

            if ( site == null ) {
                mLogger.debug("No site found: never allowed");
                return 3;
            }

            WebtrendsAnalyticsSite analytics = site.getAnalytics();
            if (analytics == null) {
                return 3;
            }

            if ( analytics.getProfileId().equals("") ) {
                mLogger.debug("Site but no profile -- not allowed");
                return 2;
            }

            mLogger.debug("Site and Profile -- allowed");
            return 1;

        } catch (Exception pE) {
            // Exceptions from the remaining checks are wrapped in CSException, the type isAllowed
            // declares, instead of being mapped to a return code.
            throw new CSException(pE);
        }
    }

    protected int isAllowedOnContainer(ContextSet pContextSet,
                                       CSNode pCSNode) throws CSException {
        return isAllowed(pContextSet, pCSNode);
    }

    /**
     * An empty array: this command requests no contexts of its own.
     */
    public CommandContextDescriptor[] getNeededContexts() {
        return new CommandContextDescriptor[] { };
    }

    public CommandForward execute(ContextSet pContextSet) throws Exception {
        return CommandForward.SUCCESS;
    }

    public Object getOperationType(ContextSet pContextSet) {
        return null;
    }

}
