/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentDirectoryContext;
import com.melvaza.ui.teamsite.filesys.context.FileAttributeContext;
import com.melvaza.ui.teamsite.filesys.context.FileContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current directory into the FileContext: its files and directories, without the
 * hidden names (FileAttributeContext).
 */
public class GetDirectoryContentsCommand extends FileSystemCommand
{
    protected final CommandParameters mParams;

    public GetDirectoryContentsCommand(CommandParameters params)
    {
        mParams = params;
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(CurrentDirectoryContext.class),
            new CommandContextDescriptor(FileContext.class) };
    }

    public Object getOperationType(ContextSet contextSet)
    {
        return getOperationType(CurrentDirectoryContext.class, contextSet);
    }

    public CommandForward execute(ContextSet contextSet)
    {
        CSDir dir = contextSet.getContext(CurrentDirectoryContext.class).getCurrentDirectory();
        if (dir == null)
        {
            contextSet.getContext(ErrorContext.class).addError("no directory given (vpath)", null);
            return ERROR;
        }
        List<CSFile> files = new ArrayList<CSFile>();
        try
        {
            for (CSNode child : dir.getChildren())
            {
                if (child instanceof CSFile && !FileAttributeContext.isHiddenName(child.getName()))
                {
                    files.add((CSFile) child);
                }
            }
        }
        catch (CSException e)
        {
            contextSet.getContext(ErrorContext.class).addError(e.getMessage(), e);
            return ERROR;
        }
        contextSet.getContext(FileContext.class).setFiles(files.toArray(new CSFile[files.size()]));
        return SUCCESS;
    }
}
