package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;

/**
 * <p>
 * Handles move actions (ie, drag interations in CM) according to whether the
 * source or target of the current operation are under _actions.
 * </p>
 */
public class MoveActionCommand extends MoveFileCommand
{

	/**
	 * Returned whenever the confirmation flag does not allow the move, so the UI can ask first.
	 */
	private static final CommandForward PROMPT_FOR_CONFIRMATION_COMMAND_FORWARD = new CommandForward(
			"prompt_for_confirmation_actions");

	public MoveActionCommand(CommandParameters params)
	{
		super(params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.iw.servlet.MoveFileCommand#canHandlePath(java.lang.String)
	 */
	protected CommandForward canHandlePath(String vpath)
	{
		// Only vpaths under the actions path are handled here. All others get CANTHANDLE.
		return VPathHelper.isActionsPath(vpath) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.iw.servlet.MoveFileCommand#execute(com.melvaza.ui.base.context.ContextSet)
	 */
	public CommandForward execute(ContextSet contextSet)
	{
		final MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
		final ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);

		// direct access to move actions or nested directories is not allowed
		final CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);
		// If any one selected node is an actions directory, the whole move fails before anything
		// is moved.
		for (CSNode node : nodesCtx.getNodes())
		{
			final String path = node.getVPath().toString();
			if (VPathHelper.isActionsDirectory(path))
			{
				// The message shows the area-relative path of the first offending node.
				errorContext.addError(
						msgs.getMessage("FileSystem.Move.NotAllowed", new Object[]
						{ node.getVPath().getAreaRelativePath().toString() }), null);
				return CommandForward.ERROR;
			}
		}

		// check whether confirmation is needed or not
		final BooleanContext confirmationContext = (BooleanContext) contextSet.getContext(
				BooleanContext.class, "confirmation");

		// Only a defined flag that is not false runs the move. An absent flag leads to the prompt.
		if (confirmationContext.isDefined() && !confirmationContext.isFalse())
		{
			return super.execute(contextSet);
		}

		return PROMPT_FOR_CONFIRMATION_COMMAND_FORWARD;

	}
}
