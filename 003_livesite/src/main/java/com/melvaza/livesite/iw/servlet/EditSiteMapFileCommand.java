/*
 * Limits the generic file edit command to site map files, gated by the site-publisher license and
 * by which UI is in use. canHandle finds the file from the current object or the current file
 * context and tests its virtual path. The isAllowed variants return 2 when WhichUIContext reports
 * ccstd and otherwise defer to EditFileCommand. execute checks the site-map edit permission before
 * it delegates to the superclass.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.access.WhichUIContext;
import com.melvaza.ui.teamsite.auth.CSAuthorizationManager;
import com.melvaza.ui.teamsite.filesys.ListDescriptionContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditSiteMapFileCommand extends EditFileCommand
{

    /**
     * The logger is created per instance with getClass(), so a subclass logs under its own class
     * name.
     */
    protected final Log mLogger = LogFactory.getLog( getClass() );

    /**
     * Creates the command.
     *
     * @param cp
     */
    public EditSiteMapFileCommand( CommandParameters cp )
    {
        super( cp );
    }

    @Override
    public int isAllowed( ContextSet contextSet, CSNode node ) throws CSException
    {
        // Without the license this returns 3, before any logging or UI check.
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
            return 3;
        }

        if ( mLogger.isDebugEnabled() )
        {
            mLogger.debug( "isAllowed: " + node.getVPath() );
        }

        WhichUIContext context =  (WhichUIContext) contextSet.getContext(WhichUIContext.class);
        // The comparison ignores case, so CCSTD also yields 2, and any other UI value falls
        // through to the superclass.
        return "ccstd".equalsIgnoreCase(context.getWhichUI()) ?   2 : super.isAllowed( contextSet, node );
    }

    @Override
    public int isAllowedOnContainer(ContextSet contextSet, CSNode node, ListDescriptionContext listDescriptionContext) throws CSException {
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
            return 3;
        }
        if ( mLogger.isDebugEnabled() )
        {
            mLogger.debug( "isAllowedOnContainer: " + node.getVPath() );
        }

        WhichUIContext context =  (WhichUIContext) contextSet.getContext(WhichUIContext.class);
        return "ccstd".equalsIgnoreCase(context.getWhichUI()) ?   2 : super.isAllowedOnContainer( contextSet, node, listDescriptionContext );
    }

    @Override
    public int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException {
        if ( mLogger.isDebugEnabled() )
        {
            mLogger.debug( "isAllowedOnContainer: " + node.getVPath() );
        }

        WhichUIContext context =  (WhichUIContext) contextSet.getContext(WhichUIContext.class);
        return "ccstd".equalsIgnoreCase(context.getWhichUI()) ?   2 : super.isAllowedOnContainer( contextSet, node);
    }

    @Override
    public CommandForward canHandle( ContextSet contextSet, final Object currentObject )
    {
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
            return Command.CANTHANDLE;
        }
        try {
        	// The file to test depends on the form of currentObject: null means the current file
        	// from the context, an array means its first element, and anything else is cast
        	// directly.
        	CSFile objForPermCheck = null;
	        if (currentObject == null)
	    	{
	        	CurrentFileContext cnCtx = (CurrentFileContext)contextSet.getContext( CurrentFileContext.class );
	        	objForPermCheck = cnCtx.getCurrentFile();
	    	}
	        else if(currentObject instanceof Object[]){
	        	objForPermCheck =(CSFile) ((Object[])currentObject)[0];
	        }
	        else
	        {
	            objForPermCheck = (CSFile)currentObject;
	        }
	        return VPathHelper.getInstance().isSiteMapFile(objForPermCheck.getVPath()
					.toString()) ? CommandForward.SUCCESS : Command.CANTHANDLE;
		} catch (Exception e) {
			// Any failure, such as a null current file, an empty array or an object that is not a
			// CSFile, ends as CANTHANDLE instead of an exception.
			return CANTHANDLE;
		}
    }

    /**
     * Containers skip the site-map path test and use the superclass canHandle after the license
     * check.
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
        CurrentFileContext fileCtx = (CurrentFileContext)contextSet.getContext( CurrentFileContext.class );
        CSFile file = fileCtx.getCurrentFile();

        // Only a result of 1 for the site-map edit permission lets the edit reach the superclass.
        // Any other result adds an error naming the file's path and returns ERROR.
        int result = CSAuthorizationManager.instance().
            isPermitted( "iw.cmd.livesite.edit.site.map", contextSet, fileCtx.getCurrentFile() );

        if (mLogger.isDebugEnabled())
            mLogger.debug( "isAllowed NEW result: " + CommandUtils.isAllowedConstantName(result));
        if ( result != 1 )
        {
            mLogger.info("Error: Not authorized to modify file: " + file.getVPath().toString());
            errorCtx.addErrorMessage("common.not_authorized_to_modify.error.msg", "com.melvaza.ui.teamsite.filesys", new Object[] {file.getVPath().toString()});
            return CommandForward.ERROR;
        }

        return super.execute(contextSet);
    }

}
