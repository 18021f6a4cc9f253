/*
 * Limits a rename command to nodes under an actions path. canHandle takes the first node from the
 * context set and accepts it only when VPathHelper.isActionsPath approves its VPath string. Both
 * permission checks return a fixed 3, and execute returns ERROR.
 */
package com.melvaza.livesite.iw.servlet.ccstd;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.iw.servlet.RenameCommand;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.util.CommandUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rename Action XML
 *
 */
public class RenameActionCommand extends RenameCommand
{

	protected final static Log LOGGER = LogFactory.getLog(RenameActionCommand.class);

	public RenameActionCommand(CommandParameters commandParameters)
	{
		super(commandParameters);
	}

	public int isAllowed(ContextSet contextSet, Object obj)
	{
		return 3;
	}

	public int isAllowedOnContainer(ContextSet contextSet, Object obj)
	{
		return 3;
	}

	public CommandForward canHandle(ContextSet contextSet,
			Object forWhat)
	{
		// A null result passes the cast and then yields CANTHANDLE below, while a non-null object
		// that is not a CSNode makes the cast throw ClassCastException.
		CSNode csNode = (CSNode) CommandUtils.getFirstNode(contextSet, forWhat);
		if(csNode == null)
		{
			return CANTHANDLE;
		}
		return VPathHelper.isActionsPath(csNode.getVPath().toString()) ? CommandForward.SUCCESS
				: CANTHANDLE;
	}

	public CommandForward execute(ContextSet contextSet)
	{
		return CommandForward.ERROR;
	}

	public CommandContextDescriptor[] getNeededContexts()
	{
    CommandContextDescriptor[] ccd = { new CommandContextDescriptor(CurrentNodeContext.class) };
    // The parent's descriptors stay first and CurrentNodeContext is appended, so that context is
    // required on top of what RenameCommand declares.
    return CommandManager.concatenate(super.getNeededContexts(), ccd);
	}
}
