/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.ops;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.OverwriteContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;

/**
 * Copies the selected files and directories to the "dest" vpath: into it when it is a
 * directory or area, else to that path (one node). "overwrite=true" replaces existing files.
 */
public class CopyFileCommand extends FileSystemCommand
{
    /** FilesysOpsContext operation codes. */
    public static final int OPERATION = 1;

    public CopyFileCommand()
    {
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return CommandManager.concatenate(super.getNeededContexts(), new CommandContextDescriptor[] {
            new CommandContextDescriptor(CSNodeContext.class), new CommandContextDescriptor(FilesysOpsContext.class),
            new CommandContextDescriptor(OverwriteContext.class) });
    }

    protected int operation()
    {
        return OPERATION;
    }

    public CommandForward execute(ContextSet contextSet)
    {
        ErrorContext errors = contextSet.getContext(ErrorContext.class);
        FilesysOpsContext ops = contextSet.getContext(FilesysOpsContext.class);
        CSVPath dest = ops.getDestVPath();
        CSNode[] nodes = contextSet.getContext(CSNodeContext.class).getNodes();
        ops.setOperation(operation());
        if (dest == null || nodes.length == 0)
        {
            errors.addError("no source or no destination (dest) given", null);
            return ERROR;
        }
        boolean overwrite = contextSet.getContext(OverwriteContext.class).isOverwrite();
        if (nodes.length == 1 && nodes[0] != null)
        {
            ops.setSourceVPath(nodes[0].getVPath());
        }
        for (CSNode node : nodes)
        {
            if (!(node instanceof CSFile))
            {
                errors.addError("not a file or directory: " + (node == null ? null : node.getVPath()), null);
                continue;
            }
            try
            {
                doAction((CSFile) node, dest, overwrite, contextSet);
            }
            catch (CSException e)
            {
                errors.addError(e.getMessage(), e);
            }
        }
        if (errors.isError())
        {
            return ERROR;
        }
        ops.setCompleted(true);
        return SUCCESS;
    }

    /**
     * The path the source lands on: inside dest when dest is a directory or area.
     */
    protected CSVPath target(CSFile src, CSVPath dest, ContextSet contextSet) throws CSException
    {
        CSClient client = contextSet.getContext(CSClientContext.class).getCSClient();
        CSNode destNode = client.getRoot().lookupByVPath(dest);
        return (destNode instanceof CSDir || destNode instanceof CSArea) ? dest.concat(src.getName()) : dest;
    }

    protected void doAction(CSFile src, CSVPath dest, boolean overwrite, ContextSet contextSet) throws CSException
    {
        CSVPath target = target(src, dest, contextSet);
        src.copy(target, overwrite);
        contextSet.getContext(FilesysOpsContext.class).setDestVPath(target);
    }
}
