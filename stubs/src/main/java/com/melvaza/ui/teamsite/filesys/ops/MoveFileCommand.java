/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.ops;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.context.ContextSet;

/**
 * Moves the selected files and directories to the "dest" vpath (a copy, then the source is
 * deleted). Needs a writable node.
 */
public class MoveFileCommand extends CopyFileCommand
{
    public static final int OPERATION = 2;

    public MoveFileCommand()
    {
    }

    protected int operation()
    {
        return OPERATION;
    }

    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        return isWritable(node) ? ALLOWED : NOT_ALLOWED;
    }

    protected void doAction(CSFile src, CSVPath dest, boolean overwrite, ContextSet contextSet) throws CSException
    {
        CSVPath target = target(src, dest, contextSet);
        src.copy(target, overwrite);
        src.delete();
        contextSet.getContext(FilesysOpsContext.class).setDestVPath(target);
    }
}
