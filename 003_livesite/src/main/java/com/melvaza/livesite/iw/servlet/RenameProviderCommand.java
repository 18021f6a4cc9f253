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

/**
 * When the user performs a rename on an container under the /providers directory (e.g
 * livesite/us.qat.1/providers/trr/B) this command is executed and prompts the
 * user to confirm the rename.
 */
public class RenameProviderCommand extends RenameCommand {
	/**
	 * Confirmation page.
	 */
	private static final CommandForward RENAME_CONFIRMATION = new CommandForward("rename_confirmation");

	/** Basic Constructor */
	public RenameProviderCommand(CommandParameters commandParameters ) {
		super(commandParameters );
	}

	/**
	 * This command handles only paths that reside in providers.
	 */

	protected CommandForward canHandlePath( String vpath )
	{
		// Only vpaths that VPathHelper reports as under providers get SUCCESS. Every other path
		// gets CANTHANDLE.
		return VPathHelper.isProvidersPath( vpath ) ?
				CommandForward.SUCCESS:
					CommandForward.CANTHANDLE;
	}

	/**
	 * @return the CommandForward of this command.
	 */
	public CommandForward execute(ContextSet contextSet) throws Exception
	{

		MessageResourcesHelper msgs = new MessageResourcesHelper( contextSet );
		ErrorContext errorContext = (ErrorContext) contextSet.getContext( ErrorContext.class);
		CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext( CurrentNodeContext.class);
		CSNode node = nodeCtx.getCurrentNode();
		String path = node.getVPath().toString();

		// See if the node is an exact match provider path.
		if ( VPathHelper.isProvidersDirectory( path ) ) {
			// The providers directory itself may never be renamed. The error names its
			// area-relative path, and ERROR is returned before any confirmation is asked for.
			errorContext.addError( msgs.getMessage(
					"FileSystem.Rename.NotAllowed", // NOT TRANSLATABLE
					new Object[] { node.getVPath().getAreaRelativePath().toString() } ), null);
			return CommandForward.ERROR;
		}

		// Else we are on /areanameOfLS/providers/something
		BooleanContext confirmationContext = (BooleanContext) contextSet.getContext( BooleanContext.class, "confirmation");
		// A missing "confirmation" flag is treated like false, so a request without it always
		// lands on the confirmation page. Only an explicit true reaches the rename below.
		if ( ! confirmationContext.isDefined() || confirmationContext.isFalse() ) {
			return RENAME_CONFIRMATION;
		}
		// At this point we can do the rename.
		return super.execute(contextSet);
	}
}
