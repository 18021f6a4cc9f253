/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.ccstd.portal;

import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.FileContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page portlet "My modified content": puts the modified files of the signed-in user's
 * workareas into the FileContext.
 */
public class GetMyModifiedContentCommand extends AbstractCommand
{
    protected final CommandParameters mParams;

    public GetMyModifiedContentCommand(CommandParameters params)
    {
        mParams = params;
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(FileContext.class) };
    }

    public CommandForward execute(ContextSet contextSet)
    {
        List<CSFile> modified = new ArrayList<CSFile>();
        try
        {
            for (CSArea area : GetMyWorkareaCommand.myWorkareas(contextSet))
            {
                CSIterator files = area.getRootDir().getFiles(4, null, 0, null, 0, -1, true);
                while (files.hasNext())
                {
                    CSFile f = (CSFile) files.next();
                    if (f.isModified())
                    {
                        modified.add(f);
                    }
                }
            }
        }
        catch (Exception e)
        {
            contextSet.getContext(ErrorContext.class).addError(e.getMessage(), e);
            return ERROR;
        }
        contextSet.getContext(FileContext.class).setFiles(modified.toArray(new CSFile[modified.size()]));
        return SUCCESS;
    }
}
