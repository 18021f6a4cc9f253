/*
 * Abstract base for the preview commands. canHandle replaces a null object with the current node
 * and passes only CSFile objects to the subclass's canHandle(CSFile). isAllowed and
 * isAllowedOnContainer return the codes 1, 2 or 3 based on node type, readability and site
 * membership. canHandleContainer accepts only nodes inside a site, and getSite resolves a path's
 * site from the user's preview preference or else the current site.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.iw.servlet.CommandUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.access.CurrentUserContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.vpreview.BlobulationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PreviewCommand extends FileSystemCommand {
	/**
	 * Subclasses compare this with InjectionConfig.Mode ids to detect that no injection is
	 * configured.
	 */
	protected static final String INJECTIONMODE_NONE = "none";
	/**
	 * Built from getClass(), so entries are logged under the concrete subclass's name.
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());

	public int isAllowed(ContextSet currentContexts, CSNode currentObject)
			throws CSException {
		// 1 = allowed, 2 = not allowed, 3 = not a simple file
		int isAllowed = 2;

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("isAllowed node: " +
					CommandUtils.objectVpath(currentObject));
			}

		// Example: a readable simple file gives 1 and an unreadable one gives 2; any other node,
		// such as a directory, gives 3 regardless of readability.
		if (currentObject instanceof CSSimpleFile) {
			final CSFile file = (CSFile) currentObject;
			isAllowed = (file.isReadable()) ? 1 : 2;
			}
		else {
			isAllowed = 3;
			}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("isAllowed result: " +
					CommandUtils.isAllowedConstantName(isAllowed));
			}

		return isAllowed;
		}

	public CommandContextDescriptor[] getNeededContexts() {
		return new CommandContextDescriptor[] {
				new CommandContextDescriptor(CurrentNodeContext.class),
				new CommandContextDescriptor(CurrentUserContext.class),
				new CommandContextDescriptor(BlobulationContext.class),
				new CommandContextDescriptor(CurrentFileContext.class), };
		}
	
	@Override
	public CommandForward canHandle(ContextSet currentContexts, Object currentObject) {
		CommandForward canHandle = Command.CANTHANDLE;

		// With no object given, the current node from the context is used instead; a node that is
		// not a CSFile yields CANTHANDLE.
		if (currentObject == null) {
			CurrentNodeContext cnCtx = (CurrentNodeContext) currentContexts
					.getContext(CurrentNodeContext.class);
			currentObject = cnCtx.getCurrentNode();
			}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("canHandle currentObject: " +
					CommandUtils.objectVpath(currentObject));
			}

		if (currentObject instanceof CSFile) {
			CSFile file = (CSFile) currentObject;
			canHandle = canHandle(file) ? Command.SUCCESS : Command.CANTHANDLE;
			}
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("canHandle result: " + canHandle);
			}
		return canHandle;
		}

	protected abstract boolean canHandle(CSFile file);

	public Object getOperationType(ContextSet currentContexts) {
		// Delegates to the inherited helper, keyed on the current file context.
		return getOperationType(CurrentFileContext.class, currentContexts);
		}

	public CommandForward canHandleContainer(ContextSet contextSet,
			Object currentObject) {
		CSNode node = getNodeForIsAllowed(contextSet, currentObject);
		// A missing node ends the check before any path test is made.
		if (node == null) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("No node found for canHandleContainer");
				}
			return Command.CANTHANDLE;
			}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("canHandleContainer node: " +
					CommandUtils.objectVpath(node));
			}

		CommandForward canHandle = VPathHelper.getInstance().isInSite(
				node.getVPath().toString()) ? Command.SUCCESS
				: Command.CANTHANDLE;

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("canHandleContainer result: " + canHandle);
			}

		return canHandle;
		}

	/**
	 * Allows actions in the site folder only.
	 * 
	 * @param contextSet
	 * @param node
	 * @return 1 if the node is readable and in a site, 2 otherwise
	 * @throws CSException
	 */
	protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException {
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("isAllowedOnContainer node: " +
					CommandUtils.objectVpath(node));
			}

		int allowed;
		// Both conditions are required; for example, a readable node outside any site gives 2.
		if (node.isReadable() &&
				VPathHelper.getInstance().isInSite(node.getVPath().toString())) {
			allowed = 1;
			}
		else {
			allowed = 2;
			}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("isAllowedOnContainer result: " +
					CommandUtils.isAllowedConstantName(allowed));
			}
		return allowed;
		}

	protected Site getSite(LiveSiteContext lsContext, String vpath) {
		try {
			Preferences prefs = lsContext.getSession().getPreferences();
			String siteVPath = prefs.getPreviewSiteVPath(vpath);

			// A non-empty preference wins; a null or empty one falls back to the current site
			// containing the path.
			if (null == siteVPath || "".equals(siteVPath)) {
				siteVPath = lsContext.getBusinessSite().getCurrentSite(vpath).getVPath();
				}

			return lsContext.getBusinessSite().getSite(siteVPath);
			}
		catch (Exception e) {
			mLogger.error(e);
			throw new RuntimeException("Failed to get site", e);
			}
		}

	}
