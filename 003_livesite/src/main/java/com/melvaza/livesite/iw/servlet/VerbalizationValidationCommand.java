/*
 * Controls when a verbalization validation action is offered and whether its selection is usable.
 * A node qualifies only with the SitePublisher license and when VPathHelper reports its path as a
 * base verbalization file, and containers are judged by the same rule. execute performs no
 * validation itself: it drops null nodes from CSNodeContext and returns ERROR with an info message
 * when none remain, otherwise SUCCESS.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

/**
 * Checks that base verbalization files are selected for validation.
 */
public class VerbalizationValidationCommand extends FileSystemCommand {
	/**
	 * Message key passed to addInfoMessage together with com.melvaza.livesite.common when the
	 * selection is empty.
	 */
	protected static final String NO_FILES_SELECTED = "livesite.site.action.error.no.select";

	/**
	 * The parameters are ignored; the command keeps no instance state.
	 */
	public VerbalizationValidationCommand(CommandParameters params) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.ui.teamsite.filesys.FileSystemCommand#isAllowed()
	 */
	@Override
	protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException {

		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
			return 3;
		}

		try {
			String vPath = node.getVPath().toString();
			VPathHelper vph = VPathHelper.getInstance();
			// The vpath string is wrapped in a new CSVPath for the check; a base verbalization
			// file gets 1 and any other node 2, and exceptions are rethrown as CSException.
			return vph.isBaseVerbalizationFile(new CSVPath(vPath)) ? 1 : 2;
		} catch (Exception e) {
			throw new CSException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.ui.teamsite.filesys.FileSystemCommand#isAllowedOnContainer()
	 */
	@Override
	protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException {
		// A container is judged by its own path, so a directory qualifies only if that path itself
		// passes the base verbalization check.
		return isAllowed(contextSet, node);
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @param contextSet the context set
	 * 
	 * @return the command forward
	 * 
	 * @throws Exception the exception
	 * 
	 * @see com.melvaza.ui.base.command.Command#execute(com.melvaza.ui.base .context.ContextSet)
	 */
	public CommandForward execute(ContextSet contextSet) throws Exception {
		ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);
		CSNodeContext nodeCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);
		// Null nodes are removed first, so a selection made only of nulls counts as empty.
		nodeCtx.filterOutNullNodes();
		CSNode[] nodes = nodeCtx.getNodes();
		if (nodes.length == 0) {
			errorCtx.addInfoMessage(NO_FILES_SELECTED, "com.melvaza.livesite.common", null);
			return Command.ERROR;
		}
		return CommandForward.SUCCESS;

	}

	/**
	 * Only CSNodeContext is declared as needed; ErrorContext is also read in execute but not
	 * listed here.
	 */
	@Override
	public CommandContextDescriptor[] getNeededContexts() {
		return new CommandContextDescriptor[] {new CommandContextDescriptor(CSNodeContext.class)};
	}

	/**
	 * Returns null for every context set.
	 */
	public Object getOperationType(ContextSet contextSet) {
		return null;
	}


}
