package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

/**
 * This class describes Create Template command in TeamSite .It only decides whether the command 
 * will be enabled or disabled for the currently selected object
 * and also whether the selected files/directories can hold the Create Template command
 * 
 */
public class CreateTemplateCommand extends FileSystemCommand {

    /*
     * (non-Javadoc)
     * @see com.melvaza.ui.teamsite.filesys.FileSystemCommand#isAllowed(com.melvaza.ui.base.context.ContextSet,
     * com.melvaza.cssdk.filesys.CSNode)
     */
    protected int isAllowed(ContextSet contextSet, CSNode csData) throws CSException {
        // The license check comes first, so an unlicensed install gets code 3 without a LiveSite
        // context.
        if(!TeamSiteLicenseUtils.isLicensedForSitePublisher()){
            return 3;
        }
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            BusinessPage businessPage = lsContext.getBusinessPage();
            
            // Enabled (1) only when the business page layer allows a template at this vpath;
            // otherwise 2.
            return businessPage.canCreateTemplate(csData.getVPath().toString())?1:2;
        }
        catch (Exception e) {
            // Failures are rethrown as CSException, so the caller sees the error instead of a
            // refusal code.
            throw new CSException(e);
        }
        
    }

    /**
     * Delegates to isAllowed for the container node.
     * @param contextSet
     * @param containerNodeData
     * @return
     */
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode containerNodeData)
    		throws com.melvaza.cssdk.common.CSException
    {
        // Containers are judged by exactly the same rule as single nodes.
        return isAllowed(contextSet, containerNodeData);
    }


    /* (non-Javadoc)
     * @see com.melvaza.ui.base.command.Command#getNeededContexts()
     */
    public CommandContextDescriptor[] getNeededContexts() {
        // This command reads no contexts of its own.
        return new CommandContextDescriptor[0];
    }


    /* (non-Javadoc)
     * @see com.melvaza.ui.base.command.Command#execute(com.melvaza.ui.base.context.ContextSet)
     */
    public CommandForward execute(ContextSet contextSet) throws Exception {
        // Nothing is done here; the command only reports success.
        return (CommandForward.SUCCESS);
    }


    /* (non-Javadoc)
     * @see com.melvaza.ui.teamsite.filesys.FileSystemCommand#getOperationType(com.melvaza.ui.base.context.ContextSet)
     */
    public Object getOperationType(ContextSet contextSet) {
        return null;
    }

}
