/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.launchpad;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.ListDescriptionContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;

/**
 * Opens the current file in its editor: allowed on a writable file; executing forwards (the
 * "success" forward of the registry names the editor), the request's vpath going along.
 */
public class EditFileCommand extends FileSystemCommand
{
    protected final CommandParameters mParams;

    public EditFileCommand(CommandParameters params)
    {
        mParams = params;
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(CurrentFileContext.class) };
    }

    public Object getOperationType(ContextSet contextSet)
    {
        return getOperationType(CurrentFileContext.class, contextSet);
    }

    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        return (node instanceof CSFile && isWritable(node)) ? ALLOWED : NOT_ALLOWED;
    }

    public int isAllowedOnContainer(ContextSet contextSet, CSNode node, ListDescriptionContext listDescription)
        throws CSException
    {
        return isAllowedOnContainer(contextSet, node);
    }

    public CommandForward execute(ContextSet contextSet)
    {
        CSFile file = contextSet.getContext(CurrentFileContext.class).getCurrentFile();
        return (file == null) ? ERROR : SUCCESS;
    }
}
