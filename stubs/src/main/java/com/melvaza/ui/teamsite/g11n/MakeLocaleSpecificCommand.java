/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;

/**
 * Makes a localized rendition specific to its locale: it is unlinked from its master. Allowed
 * on a writable rendition that has a master.
 */
public class MakeLocaleSpecificCommand extends FileSystemCommand
{
    public MakeLocaleSpecificCommand()
    {
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(CurrentFileContext.class) };
    }

    public int isAllowed(ContextSet contextSet)
    {
        CSFile file = contextSet.getContext(CurrentFileContext.class).getCurrentFile();
        CSClient client = contextSet.getContext(CSClientContext.class).getCSClient();
        try
        {
            return (file instanceof CSSimpleFile && file.isWritable()
                && GlobalizationHelper.getInstance(client).getParentFile((CSSimpleFile) file) != null) ? ALLOWED : NOT_ALLOWED;
        }
        catch (CSException e)
        {
            return NOT_ALLOWED;
        }
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        CSFile file = contextSet.getContext(CurrentFileContext.class).getCurrentFile();
        CSClient client = contextSet.getContext(CSClientContext.class).getCSClient();
        CSSimpleFile master = (file instanceof CSSimpleFile)
            ? GlobalizationHelper.getInstance(client).getParentFile((CSSimpleFile) file) : null;
        if (master == null)
        {
            contextSet.getContext(ErrorContext.class).addError("not a rendition: " + (file == null ? null : file.getVPath()),
                null);
            return ERROR;
        }
        GlobalizationHelper.getInstance(client).removeLink(master, "rendition", (CSSimpleFile) file);
        return SUCCESS;
    }
}
