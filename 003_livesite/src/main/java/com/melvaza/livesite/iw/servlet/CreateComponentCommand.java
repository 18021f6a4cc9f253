package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

/**
 * This class describes Create Component command in TeamSite .It only decides whether the command 
 * will be enabled or disabled for the currently selected object
 * and also whether the selected files/directories can hold the Create Component command
 *
 */
public class CreateComponentCommand extends FileSystemCommand{

    /* (non-Javadoc)
     * @see com.melvaza.ui.teamsite.filesys.FileSystemCommand#isAllowed(com.melvaza.ui.base.context.ContextSet, com.melvaza.cssdk.filesys.CSNode)
     */
    protected int isAllowed(ContextSet contextSet, CSNode csData) throws CSException {
        
        // The license check runs before anything else, so an unlicensed install gets code 3
        // without a LiveSite context ever being built.
        if(!TeamSiteLicenseUtils.isLicensedForSitePublisher()){
            return 3;
        }
        
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            BusinessComponent businessComponent = lsContext.getBusinessComponent();
            // The business layer judges the target by its vpath string alone.
            if (businessComponent.canCreateComponent(csData.getVPath().toString()))
            {
                return 1;
            }
            return 2;
        }
        catch (Exception e) {
            // Any failure while building the context or asking the business layer is printed and
            // swallowed. The method then falls through to the same code 2 as an explicit refusal.
            e.printStackTrace();
        }
        return 2;
    }
   
    /** 
     * Method to decide if the selected directories or files can hold Create Component command
     */
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode containerNodeData)throws com.melvaza.cssdk.common.CSException {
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
