/*
 * Gates a command on the node being a segment file in a readable and writable workarea while at
 * least one site exists; execute itself does nothing and returns SUCCESS. isAllowed checks in a
 * fixed order. Holes return 2. A missing license, disabled rules or a segment.priority path return
 * 3. Only then are workarea permissions and site availability tested. Both container variants
 * delegate to an isAllowed form.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SitesRequiredCommand extends FileSystemCommand
{
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    /**
     * Checks if the command is allowed for this node.  
     */
    @Override
    public int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        
        // If this is a hole disallow.
        if ((node instanceof CSHole))
        {
            // The hole test comes before the license check, so a hole returns 2 even when
            // unlicensed.
            return 2;
        }
        
        if (TeamSiteLicenseUtils.isLicensedForSitePublisher() == false) {
            return 3;
        }
        
        LiveSiteContext lsContext = LiveSiteContext
            .getInstance(contextSet);
        BusinessSite bizSite = lsContext.getBusinessSite();

        ApplicationConfig appConfig = lsContext.getApplicationConfig();
        // Disabled rules in the global config return 3 before any vpath or workarea lookup.
        if (!appConfig.getGlobalConfig().isRulesEnabled()) {
            return 3;
        }

        try
        {
            String vPath = node.getVPath().toString();
            VPathHelper vph = VPathHelper.getInstance();
            String areaVPath = vph.getAreaVPath(vPath);
            CSWorkarea workarea = (CSWorkarea)lsContext
                    .getCSClient().getRoot().lookupByVPath(
                            new CSVPath(areaVPath));
             // This is a substring match anywhere in the vpath, and it takes effect after the
             // workarea lookup has already run.
             if (vPath.indexOf("segment.priority") != -1) {
                 //never allow this command to run on a segment.priority file
                 return 3;
             }

            // 3 stays the result whenever the workarea is missing, any permission fails, or the
            // node is not a segment file. For example, a read-only workarea gives 3, not 2.
            int result = 3;
            if ((workarea != null)
                    && workarea.isReadable()
                    && workarea.isWritable()
                    && workarea.getRootDir().isReadable()
                    && workarea.getRootDir().isWritable()
                    && vph.isSegmentFile(vPath))
            {
                // and we have read/write permission on this area, we're okay
                // if there are no sites defined, deny
                if (bizSite.getAvailableSites(null).isEmpty())
                {
                    result = 2; // no sites
                }
                else
                {
                    result = 1;
                }
                
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("isAllowed results: " + CommandUtils.isAllowedConstantName(result));
                }

            }
            return result;
        }
        catch (CSException e)
        {
            mLogger.error("failed to process", e);
            // Only CSException is logged here before being rethrown; runtime exceptions propagate
            // unlogged.
            throw e;
        }
    }


    /**
     * Checks if the command is allowed inside this container (folder). 
     */
    @Override
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node)
            throws CSException
    {
        return isAllowed(contextSet, node);
    }


    @Override
    public int isAllowedOnContainer(ContextSet contextSet)
    {
        // Delegates to the inherited context-only isAllowed, not the node-based check above.
        return isAllowed(contextSet);
    }


    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        return CommandForward.SUCCESS;
    }


    @Override
    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] {};
    }


    @Override
    public Object getOperationType(ContextSet contextSet)
    {
        return null;
    }
}
