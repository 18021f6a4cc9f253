/*
 * Decides whether site reports can be offered for a node and, when run, copies the global
 * analytics settings into a shared context. The availability check walks the license, the enabled
 * flag, the per-request site context, the site containing the node's vpath and that site's
 * analytics profile, in that order, and returns at the first step that fails. The run first turns
 * any non-valid config code into a message key on the error context. It then requires a current
 * node, and only after both checks fills the report context with account, profile, template,
 * hosting, credential and date settings.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.analytics.WebtrendsAnalyticsSite;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.webtrends.WebtrendsConfig;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebtrendsSiteReportsCommand extends FileSystemCommand {

    /**
     * Message keys passed to the error context together with the common message namespace when
     * execute cannot proceed.
     */
    public static final String NOSITE_ERROR = "livesite.webtrends_sitereports.error.nosite";
    public static final String INVALID_HOSTED_ERROR = "livesite.webtrends_sitereports.error.invalidhosted";
    public static final String INVALID_SERVERURL_ERROR = "livesite.webtrends_sitereports.error.invalidserverurl";
    public static final String INVALID_REPORTID_ERROR = "livesite.webtrends_sitereports.error.invalidreportid";
    public static final String NO_REPORTS_ERROR = "livesite.webtrends_sitereports.error.noreports";
    public static final String INVALID_CONFIG_ERROR = "livesite.webtrends_sitereports.error.invalidconfig";

    /** Log for this class */
    protected final Log mLogger = LogFactory.getLog(getClass());

    public Object getOperationType(ContextSet contextSet) {
        return null;
    }

    /**
     * Returns 3 for no license, disabled integration, no site context, a vpath outside every site
     * or a failed site lookup. It returns 2 when the site has no analytics object or an empty
     * profile id, and 1 when a profile id is set; any other exception is rethrown wrapped in
     * CSException.
     */
    public int isAllowed(ContextSet contextSet, CSNode node) throws CSException 
    {
        if( !TeamSiteLicenseUtils.isLicensedForSitePublisher() )        
            return 3;

        try {
            // Account must be configed with profile and webtrends enabled
            if (!WebtrendsConfig.getInstance().isEnabled()) {
                mLogger.debug("Integration disabled -- never allowed");
                return 3;
            }

            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            if (lsContext==null) {
                // no context-- stop now
                mLogger.debug("No LiveSite Context found -- never allowed");
                return 3;
            }

            // Stays null when the vpath is outside every site, and that case is then handled like
            // a missing site below.
            Site site = null;
            try  {              
                if (VPathHelper.getInstance().isInSite(node.getVPath().toString())) {
                    site = lsContext.getBusinessSite().getCurrentSite(node.getVPath().toString());
                }
            } catch (Exception e) {
                mLogger.warn("Exception getting site: " + e.getClass() + ": " + e.getMessage(), e);
                return 3;
            }
            if (site == null) {
                mLogger.debug("No site found: never allowed");
                return 3;
            }
            
            WebtrendsAnalyticsSite analytics = site.getAnalytics();
            // The null test comes first so getProfileId is only called on an existing analytics
            // object.
            if (analytics == null || analytics.getProfileId().equals("")) {
                mLogger.debug("Integration enabled but no profile -- not allowed");                
                return 2;
            } else {
                mLogger.debug("Site and Profile -- allowed");
                return 1;                
            }                          
        } catch (Exception e) {
            throw new CSException(e);
        }
    }

    public int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException 
    {
        return isAllowed(contextSet, node);
    }

    /**
     * Declares the current node and analytics display contexts; execute reads the selected node
     * from the first.
     */
    public CommandContextDescriptor[] getNeededContexts() 
    {        
        return new CommandContextDescriptor[] {
                new CommandContextDescriptor(CurrentNodeContext.class),
                new CommandContextDescriptor(ShowAnalyticsContext.class)
        };
    }

    public CommandForward execute(ContextSet contextSet) throws Exception 
    {
        ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);

        WebtrendsConfig cfg = WebtrendsConfig.getInstance();

        // Check Webtrends config (0 = valid)
        if (cfg.isValid() != WebtrendsConfig.VALID) {
            // isValid is read again to pick the message: each known code has its own key, and any
            // other non-valid code falls back to the generic invalid-config key.
            int code = cfg.isValid();
            switch (code) {
            case WebtrendsConfig.INVALID_SERVERURL:
                errorCtx.addErrorMessage(INVALID_SERVERURL_ERROR, "com.melvaza.livesite.common", null);
                break;
            case WebtrendsConfig.INVALID_REPORTID:
                errorCtx.addErrorMessage(INVALID_REPORTID_ERROR, "com.melvaza.livesite.common", null);
                break;
            case WebtrendsConfig.INVALID_HOSTED:
                errorCtx.addErrorMessage(INVALID_HOSTED_ERROR, "com.melvaza.livesite.common", null);
                break;
            case WebtrendsConfig.NO_REPORTS:
                errorCtx.addErrorMessage(NO_REPORTS_ERROR, "com.melvaza.livesite.common", null);
                break;
            default:
                errorCtx.addErrorMessage(INVALID_CONFIG_ERROR, "com.melvaza.livesite.common", null);
                break;
            }
            return Command.ERROR;
        }


        CurrentNodeContext cnCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
        CSNode node = cnCtx.getCurrentNode();
        // With no selected node there is nothing to report on, so the no-site message is used and
        // the report context is not filled.
        if (node==null) {
            // no selected file
            mLogger.warn("Site reports selected in a context with no vpath");
            errorCtx.addErrorMessage(NOSITE_ERROR, "com.melvaza.livesite.common", null);
            return Command.ERROR;
        }

        // Filling Context
        WebtrendsContext wtCtx = (WebtrendsContext) contextSet.getContext(WebtrendsContext.class, true);
        // Every value, including the profile id, comes from the global config rather than from the
        // selected site, so all sites get the same account, profile and dates.
        wtCtx.setAccountId(cfg.getAccountId());
        wtCtx.setProfileId(cfg.getProfileId());
        wtCtx.setTemplateId(cfg.getTemplateId());
        wtCtx.setHosted(cfg.getHosted());
        wtCtx.setUsername(cfg.getUsername());
        wtCtx.setPassword(cfg.getPassword());
        wtCtx.setReportStartDate(cfg.getReportStartDate());
        wtCtx.setReportEndDate(cfg.getReportEndDate());

        return CommandForward.SUCCESS;
    }
}
