/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.ops;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.OverwriteContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.filesys.context.FileNameContext;

/**
 * Renames the one selected file or directory to the "name" parameter, in its directory.
 */
public class RenameCommand extends FileSystemCommand
{
    public static final int OPERATION = 4;

    public RenameCommand()
    {
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return CommandManager.concatenate(super.getNeededContexts(), new CommandContextDescriptor[] {
            new CommandContextDescriptor(FileNameContext.class), new CommandContextDescriptor(FilesysOpsContext.class),
            new CommandContextDescriptor(OverwriteContext.class) });
    }

    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        return isWritable(node) ? ALLOWED : NOT_ALLOWED;
    }

    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
    {
        return isAllowed(contextSet, node);
    }

    /**
     * One file or directory.
     */
    public CommandForward canHandle(ContextSet contextSet, Object currentObject)
    {
        CSNode[] nodes = contextSet.getContext(CurrentNodeContext.class).getNodes();
        return (currentObject == null && nodes.length != 1) ? CANTHANDLE
            : (getNodeForIsAllowed(contextSet, currentObject) instanceof CSFile ? SUCCESS : CANTHANDLE);
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        ErrorContext errors = contextSet.getContext(ErrorContext.class);
        FilesysOpsContext ops = contextSet.getContext(FilesysOpsContext.class);
        CSNode node = contextSet.getContext(CurrentNodeContext.class).getCurrentNode();
        String newName = contextSet.getContext(FileNameContext.class).getName();
        ops.setOperation(OPERATION);
        if (!(node instanceof CSFile) || newName == null || newName.trim().length() == 0 || newName.contains("/"))
        {
            errors.addError("bad new name (name): " + newName, null);
            return ERROR;
        }
        ops.setSourceVPath(node.getVPath());
        ops.setKind(node.getKind());
        try
        {
            doActionFile((CSFile) node, newName.trim(), contextSet.getContext(OverwriteContext.class).isOverwrite(),
                contextSet);
        }
        catch (CSException e)
        {
            errors.addError(e.getMessage(), e);
            return ERROR;
        }
        ops.setDestVPath(node.getVPath().getParentPath().concat(newName.trim()));
        ops.setCompleted(true);
        return SUCCESS;
    }

    protected void doActionFile(CSFile file, String newName, boolean overwrite, ContextSet contextSet)
        throws CSException
    {
        file.rename(newName, overwrite);
    }
}
