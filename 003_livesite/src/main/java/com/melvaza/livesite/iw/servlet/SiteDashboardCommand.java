package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.model.Site;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.LocaleContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentDirectoryContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;
import com.melvaza.ui.teamsite.g11n.dashboard.DashboardCommand;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the site and locale data as JSON and sets it onto the
 * SiteDashboardContext.
 */
public class SiteDashboardCommand extends DashboardCommand {
    private static final Log   LOGGER     = LogFactory.getLog(SiteDashboardCommand.class);
    // Only recognize sites, i.e. do not handle site source folders.
    private static final String SITE_ASSET_REGEX = "^.*?/WORKAREA/[^/]*/sites[/]*.*";

    public SiteDashboardCommand() {
    }

    public CommandForward execute(ContextSet contextSet) {        
        try {
            buildDashboard(contextSet);
        }
        catch (Exception e) {
            LOGGER.error("Exception in SiteDashboardCommand.execute()", e);
            return CommandForward.ERROR;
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
                new CommandContextDescriptor(CurrentNodeContext.class), 
                new CommandContextDescriptor(CurrentDirectoryContext.class),
                new CommandContextDescriptor(CSClientContext.class),
                new CommandContextDescriptor(CurrentFileContext.class),
                new CommandContextDescriptor(LiveSiteContext.class),
                new CommandContextDescriptor(LocaleContext.class) };
    }
    
    
    /**
     * Builds the Dashboard by retrieving the site family and locale data
     * as JSON and setting it onto the SiteDashboardContext
     * 
     * @param contextSet
     */
    private void buildDashboard(final ContextSet contextSet) throws Exception {
        CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet
                .getContext(CurrentNodeContext.class);
    
        LocaleContext localeCtx = (LocaleContext) contextSet
                .getContext(LocaleContext.class);

        String path = nodeCtx.getVPath().toString();
        SiteDashboardContext siteDashBoardCtx = (SiteDashboardContext) contextSet
                .getContext(SiteDashboardContext.class, true);
        
        LiveSiteContext lsContext = LiveSiteContext.getInstance();
        
        // Get Site Family Data and set onto the SiteDashboardContext
        BusinessSite bizSite = new BusinessSite(lsContext);
        siteDashBoardCtx.setSitesJson(bizSite.getSiteFamilies(path));
    
        LOGGER.debug("Display locale for sites: " + localeCtx.getLocale());
        
        // Get Locale Data and set onto the SiteDashboardContext
        siteDashBoardCtx.setLocalesJson(
            bizSite.getSiteFamilyLocales(path, true, localeCtx.getLocale()));
    }

    /**
     * {@inheritDoc}
     * 
     * @see DashboardCommand#canHandle(ContextSet,Object)
     */
    public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
        try {
            CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
            CurrentDirectoryContext dirCtx = (CurrentDirectoryContext) contextSet.getContext(CurrentDirectoryContext.class);
    
            if (nodeCtx != null) {
                if ((nodeCtx.getCurrentNode() instanceof CSDir) && dirCtx != null) {
                    if (dirCtx.getCurrentDirectory() != null) {
                        String vpath = dirCtx.getCurrentDirectory().getVPath().toString();
                        if (!vpath.matches(SITE_ASSET_REGEX)) {
                            // We only support sites, not source folders
                            return CANTHANDLE;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return CommandForward.SUCCESS;
    }
    
    /**
     * This method handles the dashboard only for folders on the
     * site path in the workarea
     * 
     * @see DashboardCommand#canHandleContainer(ContextSet,Object)
     */
    public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject) {
        if (currentObject instanceof CSDir) {
            CSDir csDir = (CSDir) currentObject;
            String vpath = csDir.getVPath().toString();
            if (vpath.matches(SITE_ASSET_REGEX)) {
                return CommandForward.SUCCESS;
            }
        }
        return CANTHANDLE;
    }
    
    /**
     * This method checks if the branch is g11n enabled, the current node is in a
     * sites folder and its site package starts with a master site before
     * enabling to internationalize a site or not
     */
    public int isAllowedOnContainer(ContextSet contextSet, Object objectForEntry) {
        try {
            CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
            CSClientContext csCtx = (CSClientContext) contextSet.getContext(CSClientContext.class);
            if (nodeCtx == null || nodeCtx.getVPath() == null) 
                //if no current node or vpath is given, deny it
                return 2;
            
            String vpath = nodeCtx.getVPath().toString();
            
            // Checking the Locale Workflow Config of the site's branch
            String branchVPath = new CSVPath(vpath).getBranch().toString();
            CSBranch branch = csCtx.getCSClient().getBranch(new CSVPath(branchVPath), true);
            BranchConfigProviderIfc blc = BranchConfigProviderFactory.getProvider();
            if (!blc.isG11NEnabled(csCtx.getCSClient(), branch)) {
                return 2;
            }
            
            if (!vpath.matches(SITE_ASSET_REGEX))
                // We only support sites, not source folders
                return 2;

            BusinessSite bizSite = new BusinessSite(LiveSiteContext.getInstance());
            List sitePackage = bizSite.getMasterSite(vpath).getPackage();
            if (sitePackage.size() > 0 && ((Site) sitePackage.get(0)).isMasterSite())
                return 1;
            else
                return 2;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }
}
