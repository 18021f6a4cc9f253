/*
 * A file-system command whose overrides each return a constant: both permission checks give 0,
 * while execute, getOperationType and getNeededContexts give null, so it requests no contexts and
 * changes no node.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;

public class ToggleChildTranslationStatusCommand extends FileSystemCommand
{

	public Object getOperationType(ContextSet contextSet)
	{
		return null;
	}

	protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
	{
		return 0;
	}

	protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
	{
		return 0;
	}

	/**
	 * Returns null rather than a forward such as SUCCESS or ERROR, and reads nothing from the
	 * context set.
	 */
	public CommandForward execute(ContextSet cntxSet) throws Exception
	{
		return null;
	}

	public CommandContextDescriptor[] getNeededContexts()
	{
		return null;
	}
}
