/*
 * Renames files and directories in the content store while keeping LiveSite records in step: asset
 * vpaths in the database, site map page and segment links, and Optimost experiment dependencies.
 * Permission checks first defer to the base rename command, then refuse nodes of sites in
 * migration and nodes on paths where file operations are blocked, unless the user is a master.
 * execute validates a single selected node, may add the LiveSite file suffix to the new name, and
 * runs the base rename, which calls the doActionFile hooks. Each hook captures ids and vpaths
 * before the base rename moves the node, then updates records and deletes the records of
 * overwritten files. After a successful rename, execute points the lock, workflow and current-node
 * contexts at the destination vpath.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSInvalidNameException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.filesys.context.FileNameContext;
import com.melvaza.ui.teamsite.filesys.context.VPathContext;
import com.melvaza.ui.teamsite.filesys.ops.FilesysOpsContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenameCommand extends com.melvaza.ui.teamsite.filesys.ops.RenameCommand {

	/**
	 * Logger member
	 */
	protected final Log mLogger = LogFactory.getLog(this.getClass());

	/**
	 * Default result of canHandlePath; canHandle treats any forward other than SUCCESS or
	 * CANTHANDLE as "let the base canHandle decide".
	 */
	private static final CommandForward FORWARD_TO_PARENT = new CommandForward("parent"); // $NON-NLS-1$

	// Dao Factory Id
	public static final String DAO_FACTORY_ID = "dao_factory_id"; // $NON-NLS-1$
	/**
	 * Name of the BooleanContext declared in getNeededContexts; subclasses read it to know whether
	 * the user confirmed the rename.
	 */
	public static final String CONFIRMATION = "confirmation"; // $NON-NLS-1$

	/**
	 * Bundle for the site-in-migration error that execute raises.
	 */
	private static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";

	/**
	 * Bean name of the DAO factory, resolved afresh by getDaoFactory on each call.
	 */
	private String mDaoFactoryId;

	/**
	 * A blank id is only logged, so construction still succeeds; the id is used only when
	 * getDaoFactory resolves it, and setDaoFactoryId can replace it first.
	 */
	public RenameCommand(CommandParameters params) {
		mDaoFactoryId = params.getParameter(DAO_FACTORY_ID);
		if (StringUtils.isBlank(mDaoFactoryId)) {
			mLogger.error("RenameCommand: invalid dao factory id: " + mDaoFactoryId
					+ ", check required parameter: " + DAO_FACTORY_ID);
		}
	}

	/**
	 * Extra checks run only when the base grants the rename (1). A site in migration yields 2
	 * before the path rule is tried; otherwise the result comes from isAllowedInternal, e.g. base
	 * 1, no migration, blocked path, non-master user gives 3.
	 */
	@Override
	public int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
		int isAllowed = super.isAllowed(contextSet, node);
		if (isAllowed == 1) {
			CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
			if (CommandUtils.checkSiteinMigration(ctx.getCSClient(), node.getVPath())) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Site is in migration " + node.getVPath() + " Rename operation not allowed");
				}

				return 2;
			}
			isAllowed = isAllowedInternal(contextSet, node);
		}
		return isAllowed;
	}

	/**
	 * Yields only 1 or 3. A null node counts as allowed, so the master branch, which dereferences
	 * node, is reached only for a non-null node.
	 */
	protected int isAllowedInternal(ContextSet contextSet, CSNode node) throws CSException {
		CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);

		// 1 = allowed, 3 = file operations not allowed on this path
		int isAllowed = (node != null && !FileCommandUtils.fileOpsAllowed(node.getVPath().toString()))
				? 3 : 1;
		// A master user overrides the path restriction and is always granted here.
		if (isAllowed != 1 && ctx.getCSClient().getCurrentUser().isMaster()) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("isAllowed: granting rename operation permission to master: "
						+ ctx.getCSClient().getCurrentUser().getName() + ", on node: "
						+ node.getVPath().getPathNoServer().toString());
			}

			isAllowed = 1;
		}

		return isAllowed;
	}

	/**
	 * Same sequence as isAllowed, applied when the node is checked as a container.
	 */
	@Override
	public int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException {
		int isAllowed = super.isAllowedOnContainer(contextSet, node);
		if (isAllowed == 1) {
			CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
			if (CommandUtils.checkSiteinMigration(ctx.getCSClient(), node.getVPath())) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(
							"Site is in migration " + node.getVPath() + " operation not allowed");
				}

				return 2;
			}

			isAllowed = isAllowedInternal(contextSet, node);
		}
		return isAllowed;
	}

	/**
	 * Pre-checks and suffixing apply only to a single selected node; with zero or several nodes,
	 * control goes straight to the base execute, provided the error context is still empty.
	 */
	@Override
	public CommandForward execute(ContextSet contextSet) throws Exception {

		MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
		ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);

		CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
		CSNode[] nodes = nodeCtx.getNodes();

		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("No processing will occur if more than 1 nodes ");
			}

			if (nodes.length == 1) {
				// Failures are recorded in the error context rather than returned, so the later
				// error count decides whether the base rename runs at all.
				if (isAllowedInternal(contextSet, nodes[0]) != 1) {
					errorContext.addError(
							msgs.getMessage("FileSystem.Rename.NotAllowed",
									new Object[] { nodes[0].getVPath().getAreaRelativePath().toString() }),
							null);
				} else if (CommandUtils.hasOptimostDependencies(contextSet, nodes[0])) {
					// A node that CommandUtils reports as having Optimost dependencies is refused.
					errorContext.addError(
							msgs.getMessage("Optimost.FileSystem.InExperiment",
									new Object[] {nodes[0].getVPath().getName()}),
							null);
				} else {
					// kind 1: simple file
					if (nodes[0].getKind() == 1) {
						// Unlike the other checks, a migrating site ends execute at once with
						// Command.ERROR and skips the base rename.
						CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
						if (CommandUtils.checkSiteinMigration(ctx.getCSClient(), nodes[0].getVPath())) {
							if (mLogger.isDebugEnabled()) {
								mLogger.debug("Rename operation not allowed as site migration is in progress for "
										+ nodes[0].getVPath());
							}
							errorContext.addError("estudio.page.in_migration", LS_RESOURCE_BUNDLE, null, null);
							return Command.ERROR;
						}

						// Append suffix.
						FileNameContext fileNameContext = (FileNameContext) contextSet.getContext(FileNameContext.class);
						// The suffixed name is written back only when the helper changed it, so
						// the base rename then uses the suffixed name. An empty name is left for
						// the base command to handle.
						if (StringUtils.isNotEmpty(fileNameContext.getName())) {
							String newName = fileNameContext.getName();
							String suffixedNewName = FileCommandUtils
									.appendLiveSiteFileSuffix((CSSimpleFile) nodes[0], new CSVPath(newName)).toString();
							if (!newName.equals(suffixedNewName)) {
								fileNameContext.setName(suffixedNewName);
								if (mLogger.isDebugEnabled()) {
									mLogger.debug("execute: appended suffix to target file name.  original: " + newName
											+ ", suffixed: " + suffixedNewName);
								}
							}
						}
					}
				}
			}

			// Any error in the context blocks the rename, including errors recorded before this
			// command ran.
			final CommandForward fwd = (errorContext.getErrors().length == 0) ? super.execute(contextSet)
					: CommandForward.ERROR;

			// After a successful rename, point the current node context at the new vpath
			if (fwd == CommandForward.SUCCESS) {
				// The destination vpath is read from the FilesysOpsContext; when it is null, no
				// context is repointed.
				FilesysOpsContext filesysOpsContext = (FilesysOpsContext) contextSet.getContext(FilesysOpsContext.class);
				if (filesysOpsContext.getDestVPath() != null) {
					// The lock and workflow VPathContexts are fetched by name through
					// ContextSetPrivate and set to the destination, so later steps act on the
					// renamed path rather than on the old one, which no longer exists.
					final ContextSetPrivate privateContextSet = (ContextSetPrivate) contextSet;
					// update lock and workflow context with destination vpath
					VPathContext lockVPathContext = (VPathContext) privateContextSet.getContext("lock",
							VPathContext.class, null, VPathContext.class, true);
					lockVPathContext.setVPaths(new CSVPath[] { filesysOpsContext.getDestVPath() });
					VPathContext wfFileContext = (VPathContext) privateContextSet.getContext("workflow",
							VPathContext.class, null, VPathContext.class, true);
					wfFileContext.setVPaths(new CSVPath[] { filesysOpsContext.getDestVPath() });

					// The current node context follows the renamed node.
					nodeCtx.setVPath(filesysOpsContext.getDestVPath());
				}
			}

			return fwd;
		} catch (Exception e) {
			// Any exception from the checks or the rename is reported as a generic error carrying
			// its message and turned into an ERROR forward; it is not rethrown.
			mLogger.error("Exception:", e);
			errorContext.addError("common.cs.error.msg", "com.melvaza.ui.teamsite.filesys",
					new Object[] { e.getMessage() }, e);
			return CommandForward.ERROR;
		}
	}

	// ----------------------------------------------------
	// OVERRIDDEN HOOKS
	// ----------------------------------------------------

	@Override
	protected void doActionFile(CSFile file, String newName, boolean overwrite, ContextSet contextSet)
			throws CSException
	{
		// kind 1: simple file, kind 2: directory
		if (file.getKind() == 1) {
			// Hook called by the base rename; kind 1 (simple file) and kind 2 (directory) get
			// LiveSite bookkeeping.
			this.doActionSimpleFile((CSSimpleFile) file, newName, overwrite, contextSet);
		}
		else if (file.getKind() == 2) {
			this.doActionDirectory((CSDir) file, newName, overwrite, contextSet);
		}
		else {
			// Other kinds are renamed by the base command with no database or site map updates.
			super.doActionFile(file, newName, overwrite, contextSet);
		}
	}

	/**
	 * Order matters: the destination is probed and the source id and vpath are captured before the
	 * base rename, because the source path no longer resolves after it. The moved record is
	 * updated first, then overwritten records are deleted.
	 */
	protected void doActionSimpleFile(CSSimpleFile file, String newName, boolean overwrite, ContextSet contextSet)
			throws CSException
	{
		final MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
		final CSClientContext clientContext = (CSClientContext) contextSet.getContext(CSClientContext.class);
		final CSClient client = clientContext.getCSClient();

		// The name is checked before anything is touched; a bad name aborts with code 2100 and a
		// localized message.
		if (!FileCommandUtils.isValidFileBaseName(newName)) {
			mLogger.error("doActionSimpleFile: new file name is invalid: " + newName + ", throwing InvalidNameException...");
			throw new CSInvalidNameException(2100, msgs.getMessage("FileSystem.FileNameAllowedCharacters"), null);
		}

		// Built from the parent's vpath plus the new name; the lookup shows whether the rename
		// lands on an existing node.
		CSVPath destinationVpath = file.getParent().getVPath().concat("/" + newName);
		final Map<String, CSVPath> filesToDelete = new HashMap<String, CSVPath>();
		final CSNode destNode = client.getRoot().lookupByVPath(destinationVpath);
		// For an existing simple file, its id is recorded only when overwriting. For any other
		// existing node, every LiveSite file under it is collected; deletion is still gated on
		// overwrite below.
		if (destNode != null) {
			if (destNode.getKind() == 1) {
				if (overwrite) {
					final String id = FileCommandUtils.getLiveSiteId((CSSimpleFile) destNode);
					if (id != null) {
						filesToDelete.put(id, destNode.getVPath());
					}
				}
				// The found node's vpath replaces the built one, so the post-rename lookup uses
				// the store's own form of the path.
				destinationVpath = destNode.getVPath();
			}
			else {
				final CSNode node = client.getRoot().lookupByVPath(destinationVpath);
				if (node != null) {
					filesToDelete.putAll(FileCommandUtils.getLiveSiteFileMap(node));
				}
			}
		}

		// Captured before the rename; a null id means the file has no LiveSite record, and only
		// overwrite deletions may follow.
		final String id = FileCommandUtils.getLiveSiteId(file);
		final CSVPath srcVpath = file.getVPath();

		// Rename the file.
		super.doActionFile(file, newName, overwrite, contextSet);

		final LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

		if (id != null) {
			CSSimpleFile destFile = (CSSimpleFile) client.getRoot().lookupByVPath(destinationVpath);
			final Map<String, CSVPath> idPathMap = new HashMap<String, CSVPath>();
			// The database stores the vpath without its server part.
			idPathMap.put(id, destFile.getVPath().getPathNoServer());
			FileCommandUtils.updateAssetVpaths(idPathMap, getDaoFactory());

			// Update Optimost experiment dependencies
			if (VPathHelper.getInstance().isPage(srcVpath.toString())) {
				// Optimost dependencies are tracked only for pages, keyed by full vpath strings.
				CommandUtils.updateOptimostDependencies(lsContext, srcVpath.toString(),
						destFile.getVPath().toString(), CommandUtils.OperationType.RENAME);
			}
			// Update the site map segment path if a segment file was renamed
			if(VPathHelper.getInstance().isSegmentFile(srcVpath.toString()) ) {
				// Renamed segment files also move their site map segment reference.
				FileCommandUtils.updateSiteMapSegmentPath(srcVpath, destFile.getVPath(), lsContext);
			}

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("doActionSimpleFile: updated LiveSite file vpath: " + destFile.getVPath().toString());
			}
		}

		// Delete overwritten files, if any.
		final int deletionCount = filesToDelete.size();
		// Records are deleted by id after the moved file's vpath was updated, so a destination
		// that shares the moved file's id has its record removed.
		if (overwrite && deletionCount > 0) {
			FileCommandUtils.deleteAssetsById(filesToDelete, getDaoFactory());

			// Also unlink overwritten pages from the site map
			Collection<CSVPath> pages = new LinkedList<CSVPath>();
			// Overwritten pages are also unlinked from the site map.
			for (CSVPath vpath : filesToDelete.values()) {
				if (VPathHelper.getInstance().isPage(vpath.toString())) {
					pages.add(vpath);
				}
			}
			final int pageCount = pages.size();
			if (pageCount > 0) {
				FileCommandUtils.removeSiteMapPageLinks(pages, lsContext);
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("doActionDirectory: unlinked " + pageCount + " pages from the site map.");
				}
			}
		}
	}

	/**
	 * Same pattern as doActionSimpleFile, but for every LiveSite file under the directory:
	 * destination conflicts and source ids are gathered before the base rename, and database, site
	 * map and Optimost updates follow it.
	 */
	protected void doActionDirectory(CSDir directory, String newName, boolean overwrite, ContextSet contextSet)
			throws CSException
	{
		final CSClient client = ((CSClientContext) contextSet.getContext(CSClientContext.class)).getCSClient();
		final Map<String, CSVPath> filesToDelete = new HashMap<String, CSVPath>();
		CSVPath destinationVpath = directory.getParent().getVPath().concat("/" + newName);

		// A simple file at the destination is recorded for deletion regardless of overwrite. For
		// an existing directory, only destination nodes that match a source file's relative path
		// are collected, so unrelated files there are left alone.
		final CSNode destNode = client.getRoot().lookupByVPath(destinationVpath);
		if (destNode != null) {
			if (destNode.getKind() == 1) {
				destinationVpath = destNode.getVPath();
				final String id = FileCommandUtils.getLiveSiteId((CSSimpleFile) destNode);
				if (id != null) {
					filesToDelete.put(id, destNode.getVPath());
				}
			}
			else {
				final int baseVpathLength = directory.getVPath().toString().length();
				final Collection<CSSimpleFile> sourceFiles = FileCommandUtils.getSimpleFiles(directory);
				for (CSSimpleFile file : sourceFiles) {
					// The part of each source vpath after the directory's own vpath is appended to
					// the destination; e.g. for source "/a/b" (length 4), "/a/b/x/p" contributes
					// "/x/p".
					final CSVPath path = destinationVpath.concat("/" + file.getVPath().toString().substring(baseVpathLength));
					final CSNode node = client.getRoot().lookupByVPath(path);
					if (node != null) {
						filesToDelete.putAll(FileCommandUtils.getLiveSiteFileMap(node));
					}
				}
			}
		}

		// Identify the LiveSite files that will be moved, along with their new vpath.
		final Map<String, CSVPath> idTargetPathMap = new HashMap<String, CSVPath>();
		// Maps LiveSite id to current vpath for files inside the source directory; pages and
		// segment files are also kept in separate maps for their own site map updates.
		final Map<String, CSVPath> livesiteFileMap = FileCommandUtils.getLiveSiteFileMap(directory);
		final Map<String, CSVPath> idSourcePageMap = new HashMap<String, CSVPath>();
		final Map<String, CSVPath> idSourceSegmentMap = new HashMap<String, CSVPath>();

		final int baseVpathLength = directory.getVPath().toString().length();
		for (String id : livesiteFileMap.keySet()) {
			CSVPath path = livesiteFileMap.get(id);
			final CSVPath destPath = destinationVpath.concat("/" + path.toString().substring(baseVpathLength));
			idTargetPathMap.put(id, destPath);
			if (VPathHelper.getInstance().isPage(path.toString())) {
				idSourcePageMap.put(id, path);
			}
			if (VPathHelper.getInstance().isSegmentFile(path.toString())) {
				idSourceSegmentMap.put(id, path);
			}
		}

		// Rename the directory.
		super.doActionFile(directory, newName, overwrite, contextSet);

		final LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

		// Update the database vpaths.
		final int count = idTargetPathMap.size();
		// All target vpaths go to the database in one call; then each moved page gets its site map
		// path and Optimost dependencies updated, and each segment file its segment path.
		if (count > 0) {
			FileCommandUtils.updateAssetVpaths(idTargetPathMap, getDaoFactory());

			// Update the site map entries referring to moved pages.
			for (String id : idSourcePageMap.keySet()) {
				FileCommandUtils.updateSiteMapPagePath(idSourcePageMap.get(id), idTargetPathMap.get(id), lsContext);
				CommandUtils.updateOptimostDependencies(lsContext, idSourcePageMap.get(id).toString(),
						idTargetPathMap.get(id).toString(), CommandUtils.OperationType.RENAME);
			}

			for (String id : idSourceSegmentMap.keySet()) {
				FileCommandUtils.updateSiteMapSegmentPath(idSourceSegmentMap.get(id), idTargetPathMap.get(id), lsContext);
			}

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("doActionDirectory: updated database vpaths for "
						+ count + " LiveSite files, including " + idSourcePageMap.size() + " pages.");
			}
		}

		// Delete overwritten files, if any.
		final int deletionCount = filesToDelete.size();
		// Deletion runs only when overwriting, after the moved records were updated; overwritten
		// pages are then unlinked from the site map.
		if (overwrite && deletionCount > 0) {
			FileCommandUtils.deleteAssetsById(filesToDelete, getDaoFactory());

			// Also unlink overwritten pages from the site map.
			Collection<CSVPath> pages = new LinkedList<CSVPath>();
			for (CSVPath file : filesToDelete.values()) {
				if (VPathHelper.getInstance().isPage(file.toString())) {
					pages.add(file);
				}
			}
			final int pageCount = pages.size();
			if (pageCount > 0) {
				FileCommandUtils.removeSiteMapPageLinks(pages, lsContext);
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("doActionDirectory: unlinked " + pageCount + " pages from the site map.");
				}
			}

		}
	}

	// ----------------------------------------------------
	//   (DAO factory support)
	// ----------------------------------------------------

	public String getDaoFactoryId() {
		// May be blank if the required parameter was missing and no setter call followed.
		return mDaoFactoryId;
	}

	public void setDaoFactoryId(String id) {
		mDaoFactoryId = id;
	}

	/**
	 * Resolved from the web application context on every call; the bean must be a
	 * DataAccessObjectFactory or the cast fails.
	 */
	protected DataAccessObjectFactory getDaoFactory() {
		return (DataAccessObjectFactory)WebApplicationContextUtils.getBean(getDaoFactoryId());
	}

	// ----------------------------------------------------
	//   (UIFWK Command support)
	// ----------------------------------------------------

	@Override
	public CommandForward canHandle(ContextSet contextSet, Object currentObject)
	{
		// Without an explicit object, the current node from the context is used.
		if (currentObject == null)
		{
			final CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
			currentObject = nodeCtx.getCurrentNode();
		}

		// Nothing to rename, so the command declines.
		if (currentObject == null) return CommandForward.CANTHANDLE;

		if (currentObject instanceof CSNode)
		{
			final CSNode node = (CSNode) currentObject;
			final CSVPath vpath = node.getVPath();
			final String path = vpath.toString();

			// Nodes in the config branch are never handled.
			if (node.isInConfigBranch())
				return CommandForward.CANTHANDLE;

			try
			{
				// kind 3 nodes cannot be renamed
				if (node.getKind() == 3)
					return CommandForward.CANTHANDLE;
			}
			catch (final CSException ex)
			{
				// A failing kind lookup is only logged, and evaluation continues with the path
				// check.
				mLogger.error("Error while calling node.getKind()", ex);
			}

			// SUCCESS or CANTHANDLE from the hook is final; any other forward, like the default,
			// falls through to the base canHandle, as do objects that are not CSNodes.
			CommandForward fwd = this.canHandlePath(path);

			if (fwd == CommandForward.SUCCESS)
				return CommandForward.SUCCESS;
			else if (fwd == CommandForward.CANTHANDLE)
				return CommandForward.CANTHANDLE;
		}

		return super.canHandle(contextSet, currentObject);
	}

	/**
	 * Hook for subclasses to claim or reject a vpath; the default leaves the decision to the base
	 * canHandle.
	 */
	protected CommandForward canHandlePath(String vpath)
	{
		return FORWARD_TO_PARENT;
	}

	@Override
	public CommandContextDescriptor[] getNeededContexts()
	{
		// Adds the CONFIRMATION BooleanContext to the contexts the base command needs.
		final CommandContextDescriptor[] ccd = new CommandContextDescriptor[1];
		ccd[0] = new CommandContextDescriptor(BooleanContext.class, CONFIRMATION);

		return CommandManager.concatenate(super.getNeededContexts(), ccd);
	}

}
