/*
 * Limits the generic file edit command to site files, gated by the site-publisher license, the
 * user's role and a migration-status extended attribute. canHandle decides from the node's virtual
 * path whether it is a site file. The isAllowed variants start from the superclass result and
 * override it in the cases checked here. execute repeats the authorization and migration checks
 * before it hands off to EditFileCommand.execute. A site whose status attribute reads InProgress,
 * in any case, is refused both in isAllowed and in execute.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.access.CurrentUserContext;
import com.melvaza.ui.teamsite.auth.CSAuthorizationManager;
import com.melvaza.ui.teamsite.filesys.ListDescriptionContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edit site file type.
 */
public class EditSiteCommand extends EditFileCommand {

	private static final Log LOGGER = LogFactory.getLog(EditSiteCommand.class);

	/**
	 * Creates the command.
	 *
	 * @param cp
	 */
	public EditSiteCommand(CommandParameters cp) {
		super(cp);
	}
	
	@Override
    public int isAllowed( ContextSet contextSet, Object node )
    {
		// Without the site-publisher license this returns 3 before any node is inspected.
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
		{
			return 3;
		}
    	// The superclass result is computed first and is returned unchanged unless the migration
    	// check below overrides it.
    	int result = super.isAllowed( contextSet, node );
    	CSNode n = getNodeForIsAllowed( contextSet, node );
		try {
			// Only nodes of kind 1 are cast to CSSimpleFile, so a null node or any other kind
			// keeps the superclass result.
			if(n == null || n.getKind() != 1) {
				return result;
			}
			
			CSSimpleFile simpleFile = (CSSimpleFile) n;
			CSExtendedAttribute isInMigrationEA = simpleFile.getExtendedAttribute("TeamSite/LiveSite/SitePubMigration/status");
			// A missing attribute, or one with no value, means no migration is recorded.
			if(isInMigrationEA == null || isInMigrationEA.value == null){
				return  result;
			}
		    
			// The comparison ignores case, so InProgress, inprogress and INPROGRESS all yield 2.
			if(isInMigrationEA.getValue().equalsIgnoreCase("InProgress")) {
				if(LOGGER.isDebugEnabled()) {
				    LOGGER.debug("isAllowed: edit site: " + n.getVPath() + " is in migration, edit not allowed.");
				}
				 return 2;
			}
			
		} catch (CSException e) {
		    // A failed attribute read yields 2 here, whereas execute logs the same failure and
		    // carries on.
		    LOGGER.error("Exception in EditSite isAllowed: " + n.getVPath());
		    return 2;
		}
	    return result;
    }

	@Override
	public int isAllowedOnContainer(ContextSet contextSet, Object node) {
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
		{
			return 3;
		}
		return super.isAllowedOnContainer(contextSet, node);
	}
    
	@Override
	public int isAllowedOnContainer(ContextSet contextSet, CSNode node, ListDescriptionContext listDescriptionContext) throws CSException {
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
		{
			return 3;
		}
		
		// not allowed for the author role
	    CurrentUserContext cuCtx = (CurrentUserContext)contextSet.getContext(CurrentUserContext.class);
		// Role names are compared case-sensitively, so only the exact string author is refused
		// with 2.
		String role = cuCtx.getRoleName();
		if(role.equals("author")){
			return 2;
		}
		return super.isAllowedOnContainer(contextSet, node, listDescriptionContext);
	}
	
	@Override
	public CommandForward canHandle( ContextSet contextSet, final Object currentObject )
	{
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
		{
			return Command.CANTHANDLE;
		}
		
		// The first node is taken from the context set or the current object, and the command
		// declines when there is none.
		CSNode node = com.melvaza.ui.teamsite.util.CommandUtils.getFirstNode(contextSet, currentObject);
		if(node == null) {
		    return CANTHANDLE;
		}

		// Whether a node is a site file rests solely on its virtual path string.
		return VPathHelper.getInstance().isSiteFile(node.getVPath()
                .toString()) ? CommandForward.SUCCESS : Command.CANTHANDLE;
	}
	
	/**
	 * Containers go through the superclass canHandle rather than the site-file test, so only the
	 * license gates them here.
	 */
	public CommandForward canHandleContainer( ContextSet contextSet, final Object currentObject )
	{
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
		{
			return Command.CANTHANDLE;
		}

		return super.canHandle( contextSet, currentObject);  
	}

	@Override
	public CommandForward execute( ContextSet contextSet )
	{
	    ErrorContext errorCtx = (ErrorContext)contextSet.getContext( ErrorContext.class );
	    CurrentNodeContext fileCtx = (CurrentNodeContext)contextSet.getContext( CurrentNodeContext.class );
	    CSNode file = fileCtx.getCurrentNode();
	    
	    // The permission key is specific to editing sites, and only a result of 1 lets execution
	    // continue.
	    int result = CSAuthorizationManager.instance().
		isPermitted( "iw.cmd.livesite.edit.site", contextSet,file );

	    if (LOGGER.isDebugEnabled())
	            LOGGER.debug( "isAllowed NEW result: " + CommandUtils.isAllowedConstantName(result));
	    if ( result != 1 )
	    {
	        LOGGER.info("Error: Not authorized to modify file: " + file.getVPath().toString());
	        errorCtx.addErrorMessage("common.not_authorized_to_modify.error.msg", "com.melvaza.ui.teamsite.filesys", new Object[] {file.getVPath().toString()});
	        return CommandForward.ERROR;
	    }

	    try{
	    	// The migration check runs only for simple files, and other node types go straight to
	    	// the superclass.
	    	if(file instanceof CSSimpleFile){
	    		CSSimpleFile simpleFile = (CSSimpleFile) file;
	    		CSExtendedAttribute isInMigrationEA = simpleFile.getExtendedAttribute("TeamSite/LiveSite/SitePubMigration/status");
	    		
	    		if(isInMigrationEA != null && isInMigrationEA.value != null && 
	    			isInMigrationEA.getValue().equalsIgnoreCase("InProgress")){
	    			if(LOGGER.isDebugEnabled()) {
	    				LOGGER.debug("execute: site: " + file.getVPath() + " is in migration, not allowed to edit.");
	    			}
	    			ErrorContext errCxt = (ErrorContext)contextSet.getContext(ErrorContext.class);
	    			errCxt.addError("estudio.site.in_migration", "com.melvaza.ui.teamsite.filesys", null, null); 
	    			
	    			return Command.ERROR;
	    		}
	    	}
	    }catch(CSException e){
	    	// The exception is only logged, and editing still proceeds to super.execute.
	    	LOGGER.error("Exception while fetching site extended attributes");
	    }

		return super.execute(contextSet);
	}

    /**
     * Adds CurrentNodeContext, which execute reads, to the contexts the superclass already
     * declares.
     */
    public CommandContextDescriptor[] getNeededContexts()
    {
        CommandContextDescriptor[] ccd = {
                new CommandContextDescriptor( CurrentNodeContext.class )
        };

        return CommandManager.concatenate( super.getNeededContexts(), ccd );
    }
}
