package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.access.CSAuthorizationException;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIllegalOpException;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSEdition;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSPlaceHolder;
import com.melvaza.cssdk.filesys.CSRoot;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSStaging;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.ListDescriptionContext;
import com.melvaza.ui.teamsite.filesys.PhantomNode;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.ops.FilesysOpsContext;
import com.melvaza.ui.teamsite.g11n.fileops.FileOperation;
import com.melvaza.ui.teamsite.g11n.fileops.FileOperationFixUp;
import com.melvaza.ui.teamsite.g11n.fileops.FileOperationFixUpFactory;
import com.melvaza.ui.teamsite.util.ConfirmContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class allows a user to delete files, directories, work areas, editions
 * and branches.
 * It has two 'extra' steps,
 * 1. Display a confirmation ui containing the items to be removed.
 * 2. Display the result of the operation.
 * A user can either deny the
 * removal which will result in no change or confirm the request, either way the
 * result will be displayed on a ui page.
 */

public class TeamSiteDeleteCommand extends FileSystemCommand
{

	/**
	 * The operation id passed to doIsPermittedCheck for every node being deleted.
	 */
	public static final String OPERATION_ID = "iw.teamsite.execute_check.delete";

	private final Log mLogger = LogFactory.getLog(this.getClass());

	/**
	 * Tells the command to forward to a page that asks the user to confirm the
	 * action.
	 */
	public static final CommandForward PROMPT_CONFIRM = new CommandForward(
	"prompt_for_confirmation");

	/**
	 * Returned instead of PROMPT_CONFIRM when confirmation is requested and the first authorized
	 * node is a CSFile.
	 */
	public static final CommandForward DEPENDENCY_PROMPT_CONFIRM = new CommandForward(
	"dep_prompt_for_confirmation");

	/**
	 * Returns false. execute runs its own check through doIsPermittedCheck on the filtered nodes.
	 */
	public boolean doPermissionCheckOnExecute (ContextSet arg0)
	{
		return false;
	}

	/**
	 * Filters out the nodes that cannot be deleted, checks permissions and then
	 * either forwards to a confirmation page or deletes the authorized nodes.
	 */
	public CommandForward execute(ContextSet contextSet) throws Exception
	{
		ErrorContext errCtx = (ErrorContext)contextSet.getContext(ErrorContext.class);
		com.melvaza.ui.teamsite.filesys.ops.FilesysOpsContext fileOpsCtx =
				(com.melvaza.ui.teamsite.filesys.ops.FilesysOpsContext)
				contextSet.getContext(com.melvaza.ui.teamsite.filesys.ops.FilesysOpsContext.class);

		CSNodeContext nodeCtx = (CSNodeContext)
		contextSet.getContext(CSNodeContext.class);
		// Replace any null nodes with phantoms so that missing items are
		// reported instead of silently skipped.
		nodeCtx.replaceNullNodesWithPhantoms();
		CSNode nodes[] = nodeCtx.getNodes();
		fileOpsCtx.setOperation(3);

		//return error
		if (nodes.length == 0)
		{
			mLogger.debug("no vpaths found.");
			errCtx.addInfoMessage("delete.no_vpath.error.msg",
					"com.melvaza.ui.teamsite.filesys", null);
			return ERROR;
		}
		// Phantoms get an error message. Holes, stores, staging areas and placeholders get an info
		// message. Only the remaining nodes are kept.
		List deletable = new ArrayList(nodes.length);
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i] instanceof PhantomNode)
			{
				mLogger.debug("Node not found.");
				errCtx.addErrorMessage("delete.file_not_found.error.msg",
						"com.melvaza.ui.teamsite.filesys",
						new Object[] {nodes[i].getVPath()});
			}
			else if (nodes[i] instanceof CSHole)
			{
				errCtx.addInfoMessage("delete.cannot_delete_hole.error.msg",
				"com.melvaza.ui.teamsite.filesys",
				new Object[] {nodes[i].getVPath().getName()});
			}
			else if (nodes[i] instanceof CSStore)
			{
				errCtx.addInfoMessage("delete.cannot_delete_store.error.msg",
				"com.melvaza.ui.teamsite.filesys",
				new Object[] {nodes[i].getVPath().getName()});
			}
			else if (nodes[i] instanceof CSStaging ||
					 nodes[i] instanceof CSPlaceHolder)
			{
				// Cannot delete placeholder or staging area.
				errCtx.addInfoMessage("delete.cannot_delete_placeholder_or_staging.error.msg",
				"com.melvaza.ui.teamsite.filesys",
				new Object [] {nodes[i].getVPath().getName(), nodes[i].getVPath().getBranch().getName()} );
			}
			else
			{
				deletable.add(nodes[i]);
			}
		}

		// When every node was filtered out, the only feedback is the messages added in the loop
		// above.
		if (deletable.size() == 0)
		{
			return CommandForward.ERROR;
		}
		else if (deletable.size() != nodes.length)
		{
			// The context is narrowed so that the permission check and getVPaths below see only
			// the deletable nodes. It is left untouched when nothing was filtered.
			nodes =
				(CSNode[])deletable.toArray(new CSNode[deletable.size()]);
			nodeCtx.setNodes(nodes);
		}

		IsPermittedCheckResults isPermittedRes = super.doIsPermittedCheck(
				contextSet,
				OPERATION_ID,
				nodeCtx);

		// ERROR is returned only when no node is authorized. Partial denials are reported after
		// the deletion.
		if (isPermittedRes.getResult() == NOT_PERMITTED_ON_ANY)
		{
			errCtx.addErrorMessage("delete.multiple_permission_denied.error.msg",
										"com.melvaza.ui.teamsite.filesys",
										new Object[] { IsPermittedCheckResults.nodesToString(isPermittedRes.getUnauthorizedNodes()) } );
			return ERROR;
		}

		// The source and destination paths are set only for a single node; the destination is its
		// parent. A failure to read the kind is logged and the command continues.
		if (nodes.length == 1)
		{
			fileOpsCtx.setSourceVPath(nodeCtx.getVPaths()[0]);
			fileOpsCtx.setDestVPath(nodeCtx.getVPaths()[0].getParentPath());
			if ( nodes[0] != null )
			{
			    try
			    {
                	fileOpsCtx.setKind(nodes[0].getKind());
			    }
			    catch (CSException ignore)
			    {
			        mLogger.warn("caught csexception while getting file kind: " + ignore.getMessage(),ignore);
			    }
			}
		}

		BooleanContext forceUIContext = (BooleanContext)contextSet.getContext(BooleanContext.class, "force_ui");
		// The force_ui flag forwards straight to the confirmation page.
		if(forceUIContext.isTrue())
		{
			return PROMPT_CONFIRM;
		}

		// From here on, nodes holds only the authorized ones. The force_ui branch above returns
		// before unauthorized nodes are dropped.
		nodes = isPermittedRes.getAuthorizedNodes();
		ConfirmContext confirmCtx = (ConfirmContext)contextSet
		.getContext(ConfirmContext.class);
		if (confirmCtx.isConfirm())
		{
			mLogger.debug("confirm is true.");
			// Only the first authorized node is checked. A mixed selection that starts with a file
			// gets the dependency page.
			if (nodes == null || nodes.length <= 0 || !(nodes[0] instanceof CSFile))
			{
				return PROMPT_CONFIRM;
			}
			else
			{
				// Files get the confirmation page that shows dependencies.
				return DEPENDENCY_PROMPT_CONFIRM;
			}
		}
		else
		{
			// doAction returns a command forward which indicates error or no error
			CommandForward result = doAction(nodeCtx, nodes, errCtx, contextSet);

			if (result == CommandForward.SUCCESS)
			{
				mLogger.debug("successfull completed deletion of "
				+ nodes.length + " files.");
			}

			// A partial denial is added as an info message. Because the final return treats any
			// message as ERROR, a run that deleted every authorized node still returns ERROR when
			// some nodes were denied.
			if (isPermittedRes.getUnauthorizedNodes().length > 0)
			{
				errCtx.addInfoMessage("delete.permission_denied_on_some.error.msg",
										"com.melvaza.ui.teamsite.filesys",
										new Object [] { IsPermittedCheckResults.nodesToString(isPermittedRes.getUnauthorizedNodes()) } );
			}

			// Completion is judged by error-level messages only. It can be set even when the
			// method then returns ERROR because of info messages.
			if(!errCtx.isError())
			{
				fileOpsCtx.setCompleted(true);
			}

			// Any message, even an informational one, results in ERROR.
			return (errCtx.hasMessages()) ? ERROR : SUCCESS;
		}
	}

	/**
	 * Deletes each of the given nodes according to its type and records any
	 * failures in the error context.
	 * @param nodeCtx - the context containing the items to delete
	 * @param nodes - the nodes the user is authorized to delete
	 * @param errCtx - the context receiving error messages
	 * @param ctx - the dispatch context
	 */
	protected CommandForward doAction(CSNodeContext nodeCtx,
			CSNode nodes[],
			ErrorContext errCtx,
			ContextSet ctx)
	{
		// This stays null unless an unknown node type or a general CSException occurs. Not-found
		// and authorization failures are recorded in errCtx but still return SUCCESS.
		CommandForward fwd = null;

		for (int i = 0; i < nodes.length; i++)
		{
			try
			{
			    if (nodes[i] instanceof CSFile)
				{
					CSFile file = (CSFile) nodes[i];
			        // if the file is locked and is the edit lock on a
			        // new file that the user created, then unlock it.
			        if (file.isLocked() && file.getRevisionNumber() == 0l)
			        {
			            file.unlock();
			        }
					// Run the common fix ups before the file is deleted.
			        CSClientContext clientCtx = (CSClientContext)ctx.getContext(CSClientContext.class);
					CSClient client = clientCtx.getCSClient();
					FileOperationFixUpFactory fOpsFac = FileOperationFixUpFactory.getInstance(client);

					FileOperationFixUp fOps = fOpsFac.getFixUp(FileOperation.delete);
	 				fOps.fixUpFile(file);

	 				if (file instanceof CSSimpleFile)
					{
						doActionSimpleFile((CSSimpleFile)file, ctx);
					}
					else if (file instanceof CSDir)
					{
						doActionDirectory((CSDir)file, ctx);
					}
					else
					{
						file.delete();
					}
				}
				else if (nodes[i] instanceof CSWorkarea)
				{
					// Delete Workarea.
					((CSWorkarea)nodes[i]).delete();
				}
				else if (nodes[i] instanceof CSEdition)
				{
					try
					{
						((CSEdition)nodes[i]).delete(true);
					}
					catch (CSIllegalOpException ioe)
					{
						// 2019: the edition is the last one on its branch.
						if (ioe.getErrorCode() == 2019)
						{
							errCtx.addErrorMessage("delete.cannot_delete_last_edition.error.msg",
							"com.melvaza.ui.teamsite.filesys",
							new Object [] {nodes[i].getVPath().getName(), nodes[i].getVPath().getBranch().getName()});
						}
						else
						{
							// Any other illegal-op code is rethrown to the outer catch blocks,
							// which record it and carry on with the next node.
							throw ioe;
						}
					}
				}
				else if (nodes[i] instanceof CSBranch)
				{
					// Delete Branch.
					((CSBranch)nodes[i]).delete();
				}
				else
				{
					// Don't allow anything else to be deleted.
					mLogger.debug("Node is of unknown type.");
					errCtx.addErrorMessage("common.unknown_type.error.msg",
					"com.melvaza.ui.teamsite.filesys",
					new Object[] {nodes[i].getVPath()});
					// Breaking here skips all remaining nodes. Nodes already deleted earlier in
					// the loop stay deleted.
					fwd = CommandForward.ERROR;
					break;
				}
			}
			catch (CSObjectNotFoundException e)
			{
				// The item to delete no longer exists.
				mLogger.debug("Node not found.");
				// The not-found and authorization handlers must come before the CSException
				// handler. These record a message but do not set fwd.
				errCtx.addErrorMessage("delete.file_not_found.error.msg",
									   "com.melvaza.ui.teamsite.filesys",
									   new Object[] {nodes[i].getVPath().getName()} );
			}
			catch (CSAuthorizationException e)
			{
				mLogger.debug("Authorization error.");
				errCtx.addErrorMessage("delete.permission_denied.error.msg",
									   "com.melvaza.ui.teamsite.filesys",
									   new Object[] {nodes[i].getVPath().getName()} );
			}
			catch (CSException e)
			{
				mLogger.debug("General CSException error.");
				// This records the error with its exception and marks the result ERROR, but the
				// loop goes on with the next node.
				errCtx.addError("delete.cs.error.msg",
				"com.melvaza.ui.teamsite.filesys",
				new Object[] {nodes[i].getVPath().getName(), e.getMessage()}, e);
				fwd = CommandForward.ERROR;
			}
		}

		// Return SUCCESS unless there is an explicit error in fwd.
		return (fwd != null) ? fwd : CommandForward.SUCCESS;
	}

	/**
	 * This is a per-type hook called from doAction. Subclasses can override it to change how
	 * simple files are removed.
	 */
	protected void doActionSimpleFile(CSSimpleFile file, ContextSet ctx) throws CSException
	{
		// If the file hasn't been checked in yet, remove all of its
		// extended attributes before deleting it.
		if (file.getRevisionNumber() == 0)
		{
			CSSimpleFile simpleFile = file;
			CSExtendedAttribute[] attrs = simpleFile.getExtendedAttributes(null);
			// A null or empty attribute array skips the removal, and the file is still deleted.
			if (attrs != null && attrs.length > 0)
			{
				String[] names = new String[attrs.length];
				for (int j=0; j<attrs.length;j++)
				{
					names[j] = attrs[j].getName();
				}
				simpleFile.deleteExtendedAttributes(names);
			}
		}
		file.delete();
	}

	/**
	 * This is a per-type hook called from doAction for directories.
	 */
	protected void doActionDirectory(CSDir directory, ContextSet ctx) throws CSException
	{
		directory.delete();
	}

	public CommandContextDescriptor[] getNeededContexts()
	{
		// force_ui is a named BooleanContext and must be supplied under that name.
		CommandContextDescriptor[] ccd = { new CommandContextDescriptor(
								ConfirmContext.class),
								new CommandContextDescriptor (BooleanContext.class, "force_ui"),
								new CommandContextDescriptor(
								CSNodeContext.class),
								new CommandContextDescriptor(
							    com.melvaza.ui.teamsite.filesys.ops.FilesysOpsContext.class), };
		return ccd;
	}

	public int isAllowed(ContextSet contextSet, CSNode node) throws CSException
	{
		// The task check comes first; when it fails, 2 is returned without looking at the node
		// kind.
		if (!isAllowedOnTask(contextSet))
		{
			return 2;
		}

		switch (node.getKind())
		{
			case 1:
			case 4:
			{
				break;
			}
			// For this kind, the area root itself gets 2. Other paths fall through to the
			// writability check.
			case 2:
			{
				// The area itself cannot be deleted here.
				if (node.getVPath().equals(node.getVPath().getArea()))
				{
					return 2;
				}
				break;
			}
			// Allow the delete to show the error message. This needs to happen because checks
			// for permission will be 'successful' if the item being delete doesn't exist.
			// Ie - any user can delete a non existing item. Only standard users will see an error.
			case 9:
			{
				return 1;
			}
			case 10:
			case 11:
			{
				return 1;
			}
			case 12:
			{
				return 3;
			}
			default:
			{
				return 2;
			}
		}

		return isWritable(node) ? 1 : 2;
	}

	/**
	 * Determine if the node can be deleted using the isPermittedOnContainer rule set corresponding with
	 * the container type.
	 * @param contextSet
	 * @param node - the container
	 * @return - 1 if permitted, otherwise 2
	 * @throws CSException - if a CS Error occurs.
	 */
	public int isAllowedOnContainer(ContextSet contextSet,
											 CSNode node)  throws CSException
	{
		int permitted = 2;

		// These types get 2 before their kind is read.
		if (isNodeOfType(node, new Class[] { CSStore.class, CSRoot.class, CSStaging.class, CSEdition.class, CSSimpleFile.class, CSHole.class }))
		{
			return permitted;
		}

		int kind = -1;

		try
		{
			kind = node.getKind();
		}
		catch (CSException e)
		{
			mLogger.error(e);
			return 1;
		}

		AuthorizationManager authMgr = AuthorizationManager.instance();

		// Kinds 2 and 10 also need the node to be writable. Unlisted kinds, or a rule result other
		// than 1, give 2.
		switch (kind)
		{
		case 9:
			{
				// Can the user delete a branch?
				if( authMgr.isPermittedOnContainer("iw.teamsite.dummy.delete_branch",
												contextSet,
												node) == 1)
				{
					return 1;
				}
				break;
			}
		case 2:
		case 10:
			{
				// Delete directories and files.
				if( authMgr.isPermittedOnContainer("iw.teamsite.dummy.delete_files_and_folders",
												contextSet,
												node) == 1)
				{
					// Verify it is writable.
					if (isWritable(node))
					{
						return 1;
					}
				}
				break;
			}
		case 16:
			{
				// To delete work areas.
				if( authMgr.isPermittedOnContainer("iw.teamsite.dummy.delete_workarea",
												contextSet,
												node) == 1)
				{
					return 1;
				}
				break;
			}
		case 14:
			{
				// To delete an Edition.
				if( authMgr.isPermittedOnContainer("iw.teamsite.dummy.delete_edition",
												contextSet,
												node) == 1)
				{
					return 1;
				}
				break;
			}
		}

		return permitted;
	}

	public int isAllowedOnContainer(ContextSet contextSet, CSNode node, ListDescriptionContext descriptions) throws CSException
	{
		// When the descriptions hold no branch, edition, work area or file, 2 is returned without
		// checking the node.
		if ( !descriptions.containsKind(
					new Class[] { CSBranch.class,
					 			  CSEdition.class,
								  CSWorkarea.class,
								  CSFile.class}
								) )
		{
			return 2;
		}
		else
		{
			// A root gets 1 without consulting a rule. Other containers use the per-kind rules
			// above.
			if ( node instanceof CSRoot )
			{
				return 1;
			}

			return isAllowedOnContainer(contextSet, node);
		}
	}

	public Object getOperationType(ContextSet contextSet)
	{
		return getOperationType(CSNodeContext.class, contextSet);
	}

}
