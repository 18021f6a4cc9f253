/*
 * Gates the translation-status action by the current file's translation status: isAllowed maps no
 * status to 3 (not allowed), in-progress to 2 (disabled) and any other status to 1 (allowed), and
 * containers get the same answer. execute does no work of its own and only returns success.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

/**
 * Command for setting the translation status of a file.
 */
public class SetTranslationStatusCommand extends FileSystemCommand
{
	@Override
	protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
	{
		int permissionValue = 3; // Not allowed
		try {
			CurrentFileContext cnCtx
				= (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
			com.melvaza.ui.teamsite.g11n.ea.TranslationStatus status;
			
			// The status comes from the file in CurrentFileContext, not from the node argument; a
			// failed cast or lookup is rethrown below as CSException.
			status = GlobalizationHelper.getTranslationStatusOfFile((CSSimpleFile)cnCtx.getCurrentFile());

			if ( status == null ) {
				// not under translation at all, not for us
				permissionValue = 3;
			}
			else if ( TranslationStatus.IN_PROGRESS.equals(status) ) {
				// in progress, not eligible to change status.
				permissionValue = 2;
			}
			else {
				// complete or received eligible to change status
				permissionValue = 1;
		    }

		} catch (Exception e) {
			throw new CSException(e);
		}
		return permissionValue;
	}

	@Override
	protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
	{
		return isAllowed( contextSet, node );
	}

	/**
	 * CurrentFileContext must be supplied, since isAllowed reads the file from it.
	 */
	@Override
	public CommandContextDescriptor[] getNeededContexts() {
		return new CommandContextDescriptor[] {
				new CommandContextDescriptor(CurrentFileContext.class)
		};
	}

	@Override
	public CommandForward execute(ContextSet contextSet) throws Exception
	{
		return CommandForward.SUCCESS;
	}

	/**
	 * Null means the command applies whatever the operation type.
	 */
	@Override
	public Object getOperationType(ContextSet contextSet)
	{
		return null;
	}

}
