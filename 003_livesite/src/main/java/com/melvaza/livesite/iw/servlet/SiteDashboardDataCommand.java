/*
 * Serves dashboard data requests by reading an action string from the DashboardDataContext and
 * dispatching to one of three private builders. Each builder reads the request's vpath from that
 * same context and writes its JSON result back with setJson. execute always forwards to SUCCESS. A
 * failing builder is logged and its output replaced by error JSON, so failures reach the client
 * only through the JSON body. canHandle limits the command to vpaths containing "sites".
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.dashboard.SiteDashboardUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.LocaleContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;
import com.melvaza.ui.teamsite.g11n.dashboard.DashboardDataContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This command builds the requested dashboard data as JSON and sets it
 * onto the DashboardDataContext.
 */
public class SiteDashboardDataCommand extends AbstractCommand {
    
    private static final Log LOGGER = LogFactory.getLog(SiteDashboardDataCommand.class);
    
    public SiteDashboardDataCommand() {
    }
    
    /**
     * An action matching none of the three names, including a null action, skips every branch and
     * returns SUCCESS without setting any JSON.
     */
    public CommandForward execute(ContextSet contextSet) {
        DashboardDataContext dashboardDataCtx = (DashboardDataContext) contextSet
                .getContext(DashboardDataContext.class);
        CSClientContext csClientCtx = (CSClientContext) contextSet
                .getContext(CSClientContext.class);
        
        String action = dashboardDataCtx.getAction();
        CSClient client = csClientCtx.getCSClient();
        
        if ("getDashboardData".equals(action)) {
            try {
                // The LiveSiteContext comes from the static getInstance() in every branch, not
                // from the contextSet, even though getNeededContexts declares it.
                LiveSiteContext lsContext = LiveSiteContext.getInstance();
                getDashboardData(dashboardDataCtx, lsContext, client);
            }
            catch (Exception e) {
                LOGGER.error("Exception in SiteDashboardDataCommand.execute()", e);
                // The error JSON is built with an empty message; the exception detail goes only to
                // the log.
                dashboardDataCtx.setJson(G11NUtilities.getErrorJson(""));
                return CommandForward.SUCCESS;
            }
        } else if ("getSummaryDataByLocale".equals(action)) {
            try {
                LiveSiteContext lsContext = LiveSiteContext.getInstance();
                // The LocaleContext is fetched only for this action. Its locale becomes the
                // display locale handed to the summary builder.
                LocaleContext localeCtx = (LocaleContext)contextSet.getContext(LocaleContext.class);
                getSummaryDataByLocale(dashboardDataCtx, lsContext, localeCtx, client);
            }
            catch (Exception e) {
                LOGGER.error("Exception in SiteDashboardDataCommand.execute()", e);
                dashboardDataCtx.setJson(G11NUtilities.getErrorJson(""));
                return CommandForward.SUCCESS;
            }
        } else if ("getAllLocalesDataBySite".equals(action)) {
            try {
                LiveSiteContext lsContext = LiveSiteContext.getInstance();
                getAllLocalesDataBySite(dashboardDataCtx, lsContext, client);
            }
            catch (Exception e) {
                LOGGER.error("Exception in SiteDashboardDataCommand.execute()", e);
                dashboardDataCtx.setJson(G11NUtilities.getErrorJson(""));
                return CommandForward.SUCCESS;
            }
        }

        return CommandForward.SUCCESS;
    }
    
    /**
     * {@inheritDoc}
     * @see 
     *  com.melvaza.ui.base.command.Command#getNeededContexts()
     */
    public CommandContextDescriptor[] getNeededContexts() {
        return new CommandContextDescriptor[] {
                new CommandContextDescriptor(CSClientContext.class),
                new CommandContextDescriptor(LiveSiteContext.class),
                new CommandContextDescriptor(DashboardDataContext.class),
                new CommandContextDescriptor(LocaleContext.class) };
    }
    
    /**
     * {@inheritDoc}
     * 
     * this method is just used to check whether the requested vpath
     * contains "sites" or not
     */
    public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
        // The vpath test is a plain substring match anywhere in the path, so a folder named
        // "websites" also passes. Any exception, such as a missing context or a null vpath, is
        // printed and falls through to SUCCESS, which means a failed check still accepts the
        // request.
        try {
            DashboardDataContext dashboardDataCtx = (DashboardDataContext) contextSet
                    .getContext(DashboardDataContext.class);
            String vpath = dashboardDataCtx.getVpath();
            if (vpath.indexOf("sites") < 0) return CANTHANDLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CommandForward.SUCCESS;
    }
    
    /**
     * build grid data and set json data onto the DashboardDataContext
     * @param dashboardDataCtx
     * @param lsContext
     * @param client
     * @throws Exception
     */
    private void getDashboardData(DashboardDataContext dashboardDataCtx, LiveSiteContext lsContext, CSClient client) throws Exception {
        String  vpath                  = dashboardDataCtx.getVpath();
        // The directory is looked up through the LiveSiteContext client, not the client parameter.
        // The cast requires the vpath to name a directory; a ClassCastException propagates to
        // execute, which turns it into error JSON.
        CSDir   dir                    = (CSDir)lsContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vpath));
        // new Integer parses the string and unboxes it to int. A non-numeric or null start or
        // limit throws NumberFormatException, which execute catches.
        int     start                  = new Integer(dashboardDataCtx.getStart());
        int     limit                  = new Integer(dashboardDataCtx.getLimit());
        String  sort                   = dashboardDataCtx.getSort();
        // Only the exact string "ASC" gives true. "asc", "DESC" or null all give false.
        boolean sortDir                = "ASC".equals(dashboardDataCtx.getDir());
        String  statusType             = dashboardDataCtx.getStatusType();
        String  statusFilter           = dashboardDataCtx.getStatusFilter();
        String  fileTypeFilter         = dashboardDataCtx.getFileTypeFilter();
        String  queryId                = dashboardDataCtx.getQueryId();
        List<Integer> pendingSelectionsArr = new ArrayList<Integer>();
        
        BusinessSite bizSite = new BusinessSite(lsContext);
        Site currentSite = bizSite.getSite(vpath);
        
        // The site's own locale takes precedence. The locale sent with the request is used only
        // when the site has none.
        String  locale = currentSite.getLocale() != null ? currentSite.getLocale() : dashboardDataCtx.getLocale();
        
        String respStr = new String();
        // Pending-selection mode builds rows for explicit indexes instead of the start and limit
        // window used in the else branch.
        if ("true".equals(dashboardDataCtx.getProcessPendingSelections())) {
            String pendingSelections = dashboardDataCtx.getPendingSelections(); // comma separated list of ints    
            // For example, "3,7,12" yields [3, 7, 12]. StringTokenizer skips empty tokens, so
            // "3,,7" yields [3, 7]. A token with a space, such as " 7", makes new Integer throw
            // NumberFormatException.
            StringTokenizer strTokens = new StringTokenizer(pendingSelections, ",");
            while (strTokens.hasMoreTokens()) {
                int eachIndex = new Integer(strTokens.nextElement().toString());
                pendingSelectionsArr.add(eachIndex);
            }
            respStr = SiteDashboardUtils.buildSiteDashboardData(
                lsContext.getCSClient(),
                currentSite,
                dir,
                pendingSelectionsArr,
                statusType,
                statusFilter,
                fileTypeFilter,
                sort,
                sortDir,
                queryId,
                G11NUtilities.getLocaleFromString(locale));
        } else {
            // Paging mode passes start and limit and ignores the pending selection list.
            respStr = SiteDashboardUtils.buildSiteDashboardData(
                lsContext.getCSClient(),
                currentSite, 
                dir, 
                start, 
                limit, 
                statusType, 
                statusFilter, 
                fileTypeFilter, 
                sort, 
                sortDir,
                queryId,
                G11NUtilities.getLocaleFromString(locale));
        }
        dashboardDataCtx.setJson(respStr);
    }
    
    /**
     * build summary block data and set json data onto the DashboardDataContext
     * @param dashboardDataCtx
     * @param lsContext
     * @param localeCtx
     * @param client
     * @throws Exception
     */
    private void getSummaryDataByLocale(DashboardDataContext dashboardDataCtx, LiveSiteContext lsContext, LocaleContext localeCtx, CSClient client) throws Exception {
        String  vpath                  = dashboardDataCtx.getVpath();
        CSDir   dir                    = (CSDir)lsContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vpath));

        BusinessSite bizSite = new BusinessSite(lsContext);
        Site siteAsset = bizSite.getSite(vpath);
        String  locale = siteAsset.getLocale();
        
        // When the site has no locale, the master locale of the site's branch is taken from the
        // branch config provider. It is written onto siteAsset as well, so the summary builder
        // sees it on the site too. If the branch has no master locale either, locale stays null
        // and goes to getLocaleFromString as is.
        if(locale==null){
            BranchConfigProviderIfc blc = BranchConfigProviderFactory.getProvider();
            CSBranch branch = lsContext.getCSClient().getBranch(
                new CSVPath(VPathHelper.getInstance().getBranchVPath(vpath)), true);
            Locale masterLocale=blc.getMasterLocale(lsContext.getCSClient(),branch);
            
            if(masterLocale!=null){
             siteAsset.setLocale(masterLocale.toString());
             locale = masterLocale.toString();
          }           
        }

        // Two locales are passed: the user's display locale from LocaleContext and the site's
        // content locale. The last argument is always null here.
        String respStr = 
            SiteDashboardUtils.buildSiteSummaryData(
                siteAsset, 
                dir, 
                localeCtx.getLocale(),
                G11NUtilities.getLocaleFromString(locale),
                null);
        dashboardDataCtx.setJson(respStr);
    }
    
    /**
     * Returns the locale list of the selected site's family as JSON. The flag is false, whereas
     * SiteDashboardCommand passes true together with a display locale.
     */
    private void getAllLocalesDataBySite(DashboardDataContext dashboardDataCtx, LiveSiteContext lsContext, CSClient client) throws Exception {
        String selectedSiteVPath = dashboardDataCtx.getVpath();
        BusinessSite bizSite = new BusinessSite(lsContext);
        dashboardDataCtx.setJson(bizSite.getSiteFamilyLocales(selectedSiteVPath, false));
    }
}
