/*
 * Rename command for nodes on i18n paths, with the same confirmation flow as the conditions
 * variant. canHandlePath accepts only vpaths that VPathHelper marks as i18n paths. execute refuses
 * the i18n directory itself and asks for confirmation before running the parent's rename. Unlike
 * the conditions variant, it has no catch block, so an exception thrown before the parent's
 * execute reaches the caller.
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

public class RenameI18nCommand extends RenameCommand {

	private static final CommandForward RENAME_CONFIRMATION = new CommandForward("rename_confirmation"); // $NON-NLS-1$

	public RenameI18nCommand(CommandParameters params) {
		super(params);
	}

	@Override
	protected CommandForward canHandlePath(String vpath) {
		// Non-i18n paths get CANTHANDLE, so canHandle rejects them outright rather than deferring
		// to the base.
		return VPathHelper.isI18nPath(vpath) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
	}

	@Override
	public CommandForward execute(ContextSet contextSet) throws Exception {
		MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
		ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
		CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
		CSNode node = nodeCtx.getCurrentNode();
		String path = node.getVPath().toString();

		// The i18n directory itself is never renamed; only entries under it are.
		if (VPathHelper.isI18nDirectory(path)) {
			errorContext.addError(msgs.getMessage("FileSystem.Rename.NotAllowed", new Object[] { node.getVPath().getAreaRelativePath().toString() }), null); // $NON-NLS-1$
			return CommandForward.ERROR;
		}

		final BooleanContext confirmationContext = (BooleanContext) contextSet.getContext(BooleanContext.class,
				CONFIRMATION);
		// Until CONFIRMATION is defined and true, the user is sent to the confirmation forward and
		// nothing is renamed.
		if (!confirmationContext.isDefined() || confirmationContext.isFalse()) {
			return RENAME_CONFIRMATION;
		}

		return super.execute(contextSet);
	}

}
