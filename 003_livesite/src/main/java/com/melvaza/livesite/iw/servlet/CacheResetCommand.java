/*
 * Runs the inherited site action, then deploys a cache reset file covering the selected items
 * through the deployment service. It checks that the service is available, resolves each selected
 * node to a file through the user's content-server client, and deploys for the workarea of the
 * first selection. Every failure adds an info message to the error context and returns ERROR
 * instead of throwing.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.opendeploy.impl.CacheResetDeployment;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Deploys the LiveSite cache reset file for the selected items.
 */
public class CacheResetCommand extends SiteActionCommand {

	/**
	 * Message key added when the deployment service reports it is unavailable.
	 */
	private static final String OD_OFFLINE = "livesite.invalidate.cache.offline";

	/**
	 * Message key added when deployment returns false or when any exception is caught.
	 */
	private static final String OD_FAIL = "livesite.invalidate.cache.error";

	public CacheResetCommand(CommandParameters commandParameters) {
		super(commandParameters);
	}

	/**
	 * Deploy the cache reset file.
	 * 
	 * @see Command#execute(com.melvaza.ui.base.context.ContextSet)
	 */
	@Override
	public CommandForward execute(final ContextSet contextSet) throws Exception {
		// Fetched before the try block so that the catch block can still report into it.
		ErrorContext errorCtx = (ErrorContext) contextSet
				.getContext(ErrorContext.class);
		try {
			CacheResetDeployment crd = CacheResetDeployment.getInstance();

			// The inherited action runs first; if it returns ERROR, nothing is deployed and no
			// message is added here.
			if (super.execute(contextSet).equals(Command.ERROR))
				return Command.ERROR;

			// check the OD deployment is available
			if (!crd.isODAvailable()) {
				errorCtx.addInfoMessage(OD_OFFLINE,
						"com.melvaza.livesite.common", null);
				return Command.ERROR;
			}

			CSClientContext csClientContext = (CSClientContext) contextSet
					.getContext(CSClientContext.class, true);
			CSNodeContext nodeCtx = (CSNodeContext) contextSet
					.getContext(CSNodeContext.class);

			CSClient client = csClientContext.getCSClient();

			CSNode[] nodes = nodeCtx.getNodes();
			List<CSFile> files = new ArrayList<CSFile>();
			for (int i=0; i<nodes.length; i++) {
			    // Each node is looked up again by vpath and cast to a file, so the list holds the
			    // client's file objects in selection order; a node that is not a file makes the
			    // cast throw, which the catch turns into ERROR.
			    files.add((CSFile)client.getRoot().lookupByVPath(nodes[i].getVPath()));
			}

			/*
			 * Deploys cache file for the workarea the first selected file
			 * belongs too
			 */
			CSVPath areaVpath = nodes[0].getVPath().getPathNoServer().getArea();

			if (!crd.deployCacheFile(client, areaVpath, files)) {
				errorCtx.addInfoMessage(OD_FAIL, "com.melvaza.livesite.common", null);
				return Command.ERROR;
			}

			return Command.SUCCESS;

		} catch (Exception e) {
			// Any exception, including one from the inherited action or from reading nodes[0] on
			// an empty selection, ends here as ERROR with the failure message.
			mLogger.error("failed reset", e);
			errorCtx.addInfoMessage(OD_FAIL, "com.melvaza.livesite.common",  null);
			return Command.ERROR;
		}
	}
}
