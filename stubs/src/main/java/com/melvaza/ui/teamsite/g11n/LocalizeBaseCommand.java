/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.VPathContext;

/**
 * Base of the commands that make localized renditions of the selected files in the chosen
 * locales (TranslationContext), reporting in the ResultsContext.
 */
public abstract class LocalizeBaseCommand extends FileSystemCommand
{
    public LocalizeBaseCommand()
    {
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return CommandManager.concatenate(super.getNeededContexts(), new CommandContextDescriptor[] {
            new CommandContextDescriptor(VPathContext.class), new CommandContextDescriptor(TranslationContext.class),
            new CommandContextDescriptor(ResultsContext.class) });
    }
}
