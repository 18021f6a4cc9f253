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
 * 
 * Command used for menu contributions.
 * 
 * The command is only allowed when the product is licensed for
 * Site Publisher and a taxonomy is available at the node's location.
 *	
 */
public class ManageTaxonomiesCommand extends FileSystemCommand
{

    protected final Log mLogger = LogFactory.getLog(getClass());
    
    protected int isAllowed(ContextSet contextSet, CSNode node)
        throws CSException
    {
        // check if they are licensed for site publisher
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
            return NOT_ALLOWED;
        }
        
        try
        {
            // Reuses the LiveSiteContext held by the ContextSet.
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

            String vPath = node.getVPath().toString();

            // check if a taxonomy is available
            // from this location
        	if (lsContext.getBusinessTaxonomy().taxonomyAvailable(vPath))
        	{
                return ALLOWED;
           	}
            
            // A missing taxonomy gives NOT_ALLOWED.
            return NOT_ALLOWED;
        }
        catch (Exception e)
        {
            // Any failure, including unchecked ones from getInstance, reaches the caller as a
            // CSException.
            throw new CSException(e);
        }
    }
    
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
    {
    	// Containers follow exactly the same rules as single nodes.
    	return isAllowed(contextSet, node);
    }

	public CommandContextDescriptor[] getNeededContexts()
	{
		return new CommandContextDescriptor[0];
	}

	public CommandForward execute(ContextSet arg0) throws Exception
	{
		return CommandForward.SUCCESS;
	}
    
    public Object getOperationType( ContextSet contextSet )
    {
        return null;
    }
    
}
