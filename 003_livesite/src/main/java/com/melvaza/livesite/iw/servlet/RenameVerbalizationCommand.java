package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

//File Rename command to prompt the user for a confirmation if renaming
//right below verbalizations/. Makes sure you don't rename "verbalizations" itself.
public class RenameVerbalizationCommand extends RenameCommand 
{

	private static final CommandForward RENAME_CONFIRMATION
	= new CommandForward("rename_confirmation");

	public RenameVerbalizationCommand(CommandParameters commandParameters)
	{
		super(commandParameters);
	}

	protected CommandForward canHandlePath( String vpath )
	{
		// Only vpaths that VPathHelper reports as under verbalizations are claimed. Everything
		// else gets CANTHANDLE.
		return VPathHelper.isVerbalizationsPath(vpath) ?
			   CommandForward.SUCCESS:
		       CommandForward.CANTHANDLE;
	}

	public CommandForward execute(ContextSet contextSet) throws Exception
	{
		MessageResourcesHelper msgs = new MessageResourcesHelper( contextSet );
		ErrorContext errorContext = (ErrorContext) contextSet.getContext( ErrorContext.class);
		CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext( CurrentNodeContext.class);
		CSNode node = nodeCtx.getCurrentNode();

		String path = node.getVPath().toString();
		        
		// See if the node is an exact match verbalizations path.
		if ( VPathHelper.isVerbalizationsDirectory(path)) 
		{
			// The verbalizations directory itself cannot be renamed. ERROR is returned before any
			// confirmation prompt.
			errorContext.addError( msgs.getMessage(
								   "FileSystem.Rename.NotAllowed", // NOT TRANSLATABLE
									new Object[] { node.getVPath().getAreaRelativePath().toString() }), null);
			return CommandForward.ERROR;
		}

		// Else base the rename from the path we are on.
		BooleanContext confirmationContext
			= (BooleanContext) contextSet.getContext( BooleanContext.class, "confirmation");

		// A missing flag is handled like false, so the user is always asked first. Only an
		// explicit true performs the rename.
		if ( ! confirmationContext.isDefined() || confirmationContext.isFalse() ) {
			return RENAME_CONFIRMATION;
		}
		
		// At this point we can do the rename.
		return super.execute(contextSet);
	}
}
