package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * SiteActionCommand is a base class for vpath based command. 
 * <p/>
 *  "Read.Only" parameter in the commands file defines whether the command can be performed on a read only folder or not. If the folder is read only and
 *  "Read.Only" parameter is not defined or defined as false, then the command is treated as not allowed.
 *  
 *  
 * @see com.melvaza.ui.teamsite.filesys.FileSystemCommand
 * 
 */
public class SiteActionCommand extends FileSystemCommand
{
    protected static final String READ_ONLY_PARAM   = "Read.Only";
    protected static final String NO_FILES_SELECTED = "livesite.site.action.error.no.select";

    protected final Log           mLogger           = LogFactory.getLog(this.getClass());

    /** If TRUE, then the command can be performed on a read only folder */
    private boolean               mIsReadOnly;

    public SiteActionCommand(CommandParameters params)
    {
        String ro = params.getParameter((READ_ONLY_PARAM));
        if (ro != null)
        {
            mIsReadOnly = Boolean.valueOf(ro);
        }
    }

    @Override
    protected int isAllowed(ContextSet contextSet, CSNode node)
            throws CSException
    {
        if (TeamSiteLicenseUtils.isLicensedForSitePublisher() == false)
        {
            return 3;
        }
        try
        {
            String vPath = node.getVPath().toString();
            CSDir dir = NodeHelper.getDir(node);

            int ret = ((dir != null) && VPathHelper.getInstance().isInSite(vPath)
                    && !VPathHelper.getInstance().isInLiveSiteStore(vPath)
                    && dir.isReadable() && (dir.isWritable() || mIsReadOnly)) ? 1
                    : 2;

            return ret;
        }
        catch (Exception e)
        {
            throw new CSException(e);
        }
    }

    @Override
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node)
            throws CSException
    {
        return isAllowed(contextSet, node);
    }


    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);
        CSNodeContext nodeCtx = (CSNodeContext)contextSet.getContext(CSNodeContext.class);
        nodeCtx.filterOutNullNodes();
        CSNode nodes[] = nodeCtx.getNodes();
        if (nodes.length == 0)
        {
            errorCtx.addInfoMessage(NO_FILES_SELECTED, "com.melvaza.livesite.common",null);
            return Command.ERROR;
        }


        return CommandForward.SUCCESS;
    }
    
    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] {
            new CommandContextDescriptor(CSNodeContext.class) };

    }

    @Override
    public Object getOperationType(ContextSet contextSet)
    {
        return null;
    }

}
