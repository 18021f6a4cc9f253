/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.metadata;

import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.FileContext;

/**
 * Base of the commands that set the metadata of the selected files.
 */
public abstract class MetadataCommand extends FileSystemCommand
{
    protected final CommandParameters mParams;

    public MetadataCommand(CommandParameters params)
    {
        mParams = params;
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(FileContext.class) };
    }
}
