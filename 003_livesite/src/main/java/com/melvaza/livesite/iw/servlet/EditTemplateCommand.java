/*
 * Limits the generic file edit command to template files and blocks editing of templates that an
 * extended attribute flags as EStudio templates. canHandle accepts only simple files whose virtual
 * path VPathHelper classifies as a template. isAllowed applies, in order, the license check, the
 * EStudio flag, site availability and finally the superclass. execute refuses when the livesite
 * business site is unavailable or the file carries the EStudio flag, reporting errors from the
 * LiveSite resource bundle. Otherwise it delegates to EditFileCommand.execute.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Extension of EditFileCommand for templates; EStudio templates cannot be edited.
 *
 */
public class EditTemplateCommand extends EditFileCommand
{
    protected final Log          mLogger             = LogFactory.getLog( getClass() );
    /**
     * This bundle holds the error keys that execute adds to the ErrorContext.
     */
    private static final String  LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";

    /**
     * Creates the command.
     *
     * @param cp
     */
    public EditTemplateCommand( CommandParameters cp )
    {
        super( cp );
    }

    @Override
    public int isAllowed( ContextSet contextSet, CSNode node ) throws CSException
    {

        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
           return 3;
        }

        try
        {   if(node instanceof CSSimpleFile){
        	CSSimpleFile simpleFile = (CSSimpleFile)node;
    		CSExtendedAttribute isEstudioEA = simpleFile.getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
    		// Boolean.parseBoolean accepts true in any case, and a missing or null attribute
    		// leaves the template editable.
    		if ((isEstudioEA != null) &&  (isEstudioEA.value != null) &&  Boolean.parseBoolean(isEstudioEA.getValue()) ) {
    			if ( mLogger.isDebugEnabled() )
    			{
    				mLogger.debug( "canHandle: EStudio template: " + node.getVPath() );
    		}
    			return 2;	
    	}
        }
            // Even a template without the EStudio flag yields 2 when CommandUtils reports the site
            // unavailable for this node.
            if ( ! CommandUtils.siteAvailable( contextSet, node ) ) {
                return 2;
            }
            return super.isAllowed( contextSet, node );
        }
        catch ( Exception e )
        {
            // Any exception in these checks, including a failed attribute read, is logged and
            // yields 2 instead of propagating.
            mLogger.error( e );
            return 2;
        }
    }

    @Override
    public int isAllowedOnContainer(ContextSet contextSet, Object node)
    {
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
           return 3;
        }

        // Containers use the superclass item-level isAllowed, which skips the EStudio and
        // site-availability checks.
        return super.isAllowed( contextSet, node );
    }

    @Override
    public CommandForward canHandle( ContextSet contextSet, Object currentObject )
    {
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
            return Command.CANTHANDLE;
        }

        // With no current object the file comes from CurrentFileContext, so both ways of calling
        // are tested the same way.
        if ( currentObject == null )
        {
            CurrentFileContext cnCtx = (CurrentFileContext)contextSet.getContext( CurrentFileContext.class );
            currentObject = cnCtx.getCurrentFile();
        }
        if ( mLogger.isDebugEnabled() )
        {
            String tmp = currentObject == null ? "" : ((CSNode)currentObject).getVPath().toString();
            mLogger.debug( "canHandle: checking out: " + tmp );
        }

        // Directories and other non-simple nodes, and a null current file, are declined.
        if ( currentObject instanceof CSSimpleFile )
        {
            CSSimpleFile simpleFile = (CSSimpleFile)currentObject;
            return VPathHelper.getInstance().isTemplate(simpleFile.getVPath().toString()) ? CommandForward.SUCCESS
                : Command.CANTHANDLE;
        }
        return Command.CANTHANDLE;
    }

    public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject)
    {
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
        {
            return Command.CANTHANDLE;
        }

        // Containers bypass the template path test and use the superclass canHandle.
        return super.canHandle( contextSet, currentObject );
    }

    @Override
    public CommandForward execute( ContextSet contextSet )
    {
    	// Site availability is checked before anything about the file, so an unavailable livesite
    	// site refuses every template edit with Template.Cant.Edit.
    	LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
		if ( ! lsContext.getBusinessSite().isSiteAvailable( "livesite" )  ) {
            ErrorContext errCxt = (ErrorContext)contextSet.getContext( ErrorContext.class );
            errCxt.addError("Template.Cant.Edit", LS_RESOURCE_BUNDLE, null, null);
			return Command.ERROR;
		}

    	try{
	    	CurrentFileContext fileCtx = (CurrentFileContext)contextSet.getContext( CurrentFileContext.class );
	    	CSFile file = fileCtx.getCurrentFile();

	    	if(file instanceof CSSimpleFile){
	    		CSSimpleFile simpleFile = (CSSimpleFile)file ;
	    		CSExtendedAttribute isEstudioEA = simpleFile.getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
	    		// Unlike isAllowed, this compares the value exactly with lowercase true, so a
	    		// value of TRUE is not caught here.
	    		if ((isEstudioEA != null) &&  (isEstudioEA.value != null) && isEstudioEA.value.equals("true") ) {

	    			if ( mLogger.isDebugEnabled() )
	    			{
	    				mLogger.debug( "execute: EStudio template edit not allowed: " + file.getVPath() );
	    			}

	    			ErrorContext errCxt = (ErrorContext)contextSet.getContext( ErrorContext.class );

	    			errCxt.addError("estudio.template.edit_disable", LS_RESOURCE_BUNDLE, null, null);
					return Command.ERROR;
	    		}
	    	}
    	}catch( CSException csEx ){
    		// A failed attribute read is only logged, and the edit still proceeds to the
    		// superclass.
    		mLogger.error("Exception while checking template is a EStudio template.", csEx);
    	}

        return super.execute( contextSet );
    }
}
