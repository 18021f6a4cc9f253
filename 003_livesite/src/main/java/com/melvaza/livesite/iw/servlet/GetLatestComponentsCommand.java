package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides whether "get latest components" is offered for a node; execute does no work itself.
 */
public class GetLatestComponentsCommand extends FileSystemCommand
{
    // Define a logger for this class
    protected final Log mLogger = LogFactory.getLog(getClass());
    
    public GetLatestComponentsCommand()
    { super(); }
    
    @Override
    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        // The licence check runs first, so an unlicensed install never touches LiveSite context.
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
            return 3;
        }

        try
        {
            
            final LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

            //If the site is in migration then prevent the Get latest command
            if(CommandUtils.checkSiteinMigration(lsContext.getCSClient(),node.getVPath()))
            {               
                if(mLogger.isDebugEnabled())
                {
                    mLogger.debug("Site is in migration " + node.getVPath() + " Get latest components operation not allowed");
                }
                return 2;
            }
            return lsContext.getBusinessComponentUpdater().canGetLatestComponents(node) ? 1 : 2;
        }
        catch (Exception e)
        {
            // Any failure, including one in obtaining the context, is printed to standard error
            // rather than the logger, and refuses the operation.
            e.printStackTrace();
            return 2;
        }
    }
    
    @Override
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
    {
        // Containers use exactly the same rules as files.
        return this.isAllowed(contextSet, node);
    }
    
    @Override
    public CommandContextDescriptor[] getNeededContexts()
    {
        // No contexts are requested, since execute reads none.
        return new CommandContextDescriptor[] 
        {

        };
    }

    /**
     * Execute the specified command based upon the contexts in the contextSet.
     * @param contextSet Contexts used by the command
     * @return The result of executing the command.
     */
    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        // The operation has no effect here and always reports success.
        return CommandForward.SUCCESS;
    }

    /**
     * Returns the operation type of this command.
     * @param contextSet Contexts used by the command
     * @return Always null.
     */
    public Object getOperationType(ContextSet contextSet)
    {
      return null; // empty operation message.
    }
}
