/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;

import java.io.InputStream;
import java.net.URLConnection;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * The host's file preview (command iw.group.preview_file, registered by the command registry
 * itself): answers the content of the file at the request's vpath, typed by its name. It
 * answers the response itself, so it returns no forward.
 */
public class PreviewFileCommand extends FileSystemCommand
{
    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(CurrentFileContext.class) };
    }

    public Object getOperationType(ContextSet contextSet)
    {
        return getOperationType(CurrentFileContext.class, contextSet);
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        CSFile file = contextSet.getContext(CurrentFileContext.class).getCurrentFile();
        if (!(file instanceof CSSimpleFile))
        {
            contextSet.getContext(ErrorContext.class).addError("no file to preview (vpath)", null);
            return ERROR;
        }
        HttpServletResponse response = ((ContextSetPrivate) contextSet).getResponse();
        String type = URLConnection.guessContentTypeFromName(file.getName());
        response.setContentType(type == null ? "text/plain" : type);
        try (InputStream in = ((CSSimpleFile) file).getInputStream(true))
        {
            IOUtils.copy(in, response.getOutputStream());
        }
        return null;
    }
}
