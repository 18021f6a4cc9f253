/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.datacapture;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.util.FormsPubUtils;

/**
 * Opens a data content record in the form editor: handles DCRs; executing forwards to the
 * editor (the registry's "success" forward), the vpath going along.
 */
public class EditDCRCommand extends FileSystemCommand
{
    public EditDCRCommand()
    {
    }

    public CommandForward canHandle(ContextSet contextSet, Object currentObject)
    {
        CSNode node = getNodeForIsAllowed(contextSet, currentObject);
        try
        {
            return (node instanceof CSSimpleFile && FormsPubUtils.isFileDCR((CSSimpleFile) node)) ? SUCCESS : CANTHANDLE;
        }
        catch (CSException e)
        {
            return CANTHANDLE;
        }
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        CSNode node = contextSet.getContext(CurrentNodeContext.class).getCurrentNode();
        if (!(node instanceof CSSimpleFile))
        {
            contextSet.getContext(ErrorContext.class).addError("no data content record given (vpath)", null);
            return ERROR;
        }
        return SUCCESS;
    }
}
