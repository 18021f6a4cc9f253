/*
 * Rename command for nodes on conditions paths. canHandlePath accepts only vpaths that VPathHelper
 * marks as conditions paths and rejects all others outright. execute refuses to rename the
 * conditions directory itself and returns a confirmation forward until the user confirms. After
 * confirmation it runs the parent's checks, rename and LiveSite updates.
 */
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

public class RenameConditionCommand extends RenameCommand
{

	/**
	 * Forward shown while the user has not yet confirmed.
	 */
	private static final CommandForward RENAME_CONFIRMATION = new CommandForward("rename_confirmation"); //$NON-NLS-1$


	public RenameConditionCommand(CommandParameters params) {
		super(params);
	}

	@Override
	protected CommandForward canHandlePath(String vpath)
	{
		// CANTHANDLE instead of the parent's default makes canHandle reject other paths rather
		// than defer to the base.
		return VPathHelper.isConditionsPath(vpath) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
	}

	@Override
	public CommandForward execute(ContextSet contextSet) throws Exception {
		ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
		try {
			MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
			CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
			CSNode node = nodeCtx.getCurrentNode();
			String path = node.getVPath().toString();

			// The conditions directory itself cannot be renamed; only entries below it can.
			if (VPathHelper.isConditionsDirectory( path ))
			{
				errorContext.addError(msgs.getMessage("FileSystem.Rename.NotAllowed", new Object[] { node.getVPath().getAreaRelativePath().toString() }), null); //$NON-NLS-1$
				return CommandForward.ERROR;
			}

			final BooleanContext confirmationContext = (BooleanContext) contextSet.getContext(BooleanContext.class, CONFIRMATION);
			// An undefined and a false answer both count as unconfirmed.
			if (!confirmationContext.isDefined() || confirmationContext.isFalse())
			{
				return RENAME_CONFIRMATION;
			}

			return super.execute(contextSet);
		}
		catch (Exception e)
		{
			// Failures here, e.g. a missing current node, become an error message and an ERROR
			// forward.
			mLogger.error("Exception:", e); //$NON-NLS-1$
			errorContext.addError("common.cs.error.msg", "com.melvaza.ui.teamsite.filesys", new Object[] { e.getMessage() }, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return CommandForward.ERROR;
		}
	}

}
