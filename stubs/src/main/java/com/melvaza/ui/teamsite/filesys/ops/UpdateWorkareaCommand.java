/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.ops;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSFileCmpResult;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSRecord;
import com.melvaza.cssdk.filesys.CSRecordEntry;
import com.melvaza.cssdk.filesys.CSUpdateResult;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.OverwriteContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.context.VPathContext;
import com.melvaza.ui.teamsite.filesys.log.RecordContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the selected paths of the workarea up to date from the staging area of its branch
 * ("overwrite=true" replaces modified files). CopyToWorkarea copies the selected files of an
 * area into the workarea that the "dest" parameter names. The files copied are left in the
 * RecordContext.
 */
public class UpdateWorkareaCommand extends FileSystemCommand
{
    public static final CommandForward SUCCESS = CommandForward.SUCCESS;

    public UpdateWorkareaCommand()
    {
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return CommandManager.concatenate(super.getNeededContexts(), new CommandContextDescriptor[] {
            new CommandContextDescriptor(CSNodeContext.class), new CommandContextDescriptor(OverwriteContext.class),
            new CommandContextDescriptor(FilesysOpsContext.class) });
    }

    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        return (getDestination(contextSet) != null && getDestination(contextSet).isWritable()) ? ALLOWED : NOT_ALLOWED;
    }

    public CommandForward canHandle(ContextSet contextSet, Object currentObject)
    {
        return super.canHandle(contextSet, currentObject);
    }

    protected CSClient client(ContextSet contextSet)
    {
        return contextSet.getContext(CSClientContext.class).getCSClient();
    }

    /**
     * The area the files come from: the staging area of the workarea's branch.
     */
    public CSArea getSource(ContextSet contextSet) throws CSObjectNotFoundException
    {
        CSVPath[] vpaths = contextSet.getContext(VPathContext.class).getVPaths();
        try
        {
            CSNode staging = (vpaths.length == 0) ? null
                : client(contextSet).getRoot().lookupByVPath(vpaths[0].getBranch().concat("STAGING"));
            return (staging instanceof CSArea) ? (CSArea) staging : null;
        }
        catch (CSException e)
        {
            return null;
        }
    }

    /**
     * The workarea that receives the files: the one holding the selected vpaths.
     */
    public CSWorkarea getDestination(ContextSet contextSet)
    {
        CSVPath[] vpaths = contextSet.getContext(VPathContext.class).getVPaths();
        try
        {
            return (vpaths.length == 0 || vpaths[0].getArea() == null) ? null
                : client(contextSet).getWorkarea(vpaths[0].getArea(), false);
        }
        catch (CSException e)
        {
            return null;
        }
    }

    /**
     * The selected vpaths.
     */
    public CSVPath[] getVPaths(ContextSet contextSet)
    {
        return contextSet.getContext(VPathContext.class).getVPaths();
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        ErrorContext errors = contextSet.getContext(ErrorContext.class);
        CSWorkarea dest = getDestination(contextSet);
        CSArea source = getSource(contextSet);
        if (dest == null || source == null)
        {
            errors.addError("no workarea or no source area", null);
            return ERROR;
        }
        CSVPath[] vpaths = getVPaths(contextSet);
        CSAreaRelativePath[] paths = new CSAreaRelativePath[vpaths.length];
        for (int i = 0; i < vpaths.length; i++)
        {
            paths[i] = vpaths[i].getAreaRelativePath();
        }
        try
        {
            CSUpdateResult result = doUpdate(dest, paths, source, contextSet);
            List<CSRecordEntry> entries = new ArrayList<CSRecordEntry>();
            for (CSFileCmpResult r : result.getResultOfUpdate())
            {
                CSFile file = dest.getFile(r.getAreaRelativePath());
                if (file != null)
                {
                    entries.add(new CSRecordEntry(file));
                }
            }
            contextSet.getContext(RecordContext.class).setRecord(
                new CSRecord(entries.toArray(new CSRecordEntry[entries.size()])));
        }
        catch (CSException e)
        {
            errors.addError(e.getMessage(), e);
            return ERROR;
        }
        contextSet.getContext(FilesysOpsContext.class).setCompleted(true);
        return SUCCESS;
    }

    /**
     * Copies the paths from the source area into the workarea.
     */
    protected CSUpdateResult doUpdate(CSWorkarea destWa, CSAreaRelativePath[] areaRelatedPaths, CSArea sourceArea,
                                      ContextSet contextSet) throws CSException
    {
        int overwriteFlag = contextSet.getContext(OverwriteContext.class).isOverwrite() ? 3 : 0;
        return destWa.update(areaRelatedPaths, sourceArea, overwriteFlag);
    }

    /**
     * Copies the selected files of their area into the workarea named by "dest".
     */
    public static class CopyToWorkarea extends UpdateWorkareaCommand
    {
        public CopyToWorkarea()
        {
        }

        public CSArea getSource(ContextSet contextSet)
        {
            CSVPath[] vpaths = getVPaths(contextSet);
            try
            {
                CSNode area = (vpaths.length == 0) ? null : client(contextSet).getRoot().lookupByVPath(vpaths[0].getArea());
                return (area instanceof CSArea) ? (CSArea) area : null;
            }
            catch (CSException e)
            {
                return null;
            }
        }

        public CSWorkarea getDestination(ContextSet contextSet)
        {
            CSVPath dest = contextSet.getContext(FilesysOpsContext.class).getDestVPath();
            try
            {
                return (dest == null || dest.getArea() == null) ? null : client(contextSet).getWorkarea(dest.getArea(), false);
            }
            catch (CSException e)
            {
                return null;
            }
        }

        public int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
        {
            return (node != null && node.isReadable()) ? ALLOWED : NOT_ALLOWED;
        }
    }
}
