/*
 * Narrows a directory listing that the inherited command builds. The parent's execute runs first
 * and fills the shared FileContext. This command then reads that array, keeps simple files whose
 * content kind is 21 and entries whose node kind is 2, and writes the shorter array back into the
 * same context. Any failure becomes ERROR.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.GetDirectoryContentsCommand;
import com.melvaza.ui.teamsite.filesys.context.FileContext;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get the directory contents list of DCR files and directories only, save the list to FileContext.
 */
public class GetDirectoryContentsDCRsCommand extends GetDirectoryContentsCommand
{
    // Define a logger for this class
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Constructor.
     *
     * @param params Command parameters
     */
    public GetDirectoryContentsDCRsCommand(final CommandParameters params)
    {
        super(params);
    }

    @Override
    public CommandForward execute(final ContextSet contextSet)
    {
        try
        {
            // The parent must run first because it fills FileContext. On ERROR the context is left
            // as the parent left it.
            if (super.execute(contextSet) == CommandForward.ERROR)
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("execute: super.execute returned CommandForward.ERROR");
                }
                return CommandForward.ERROR;
            }

            // Get the directory content list
            final FileContext fileCtx = (FileContext) contextSet.getContext(FileContext.class);

            CSFile[] files = fileCtx.getFiles();
            // A null or empty listing counts as success with nothing to filter, so the context
            // keeps what the parent stored.
            if (files == null || 0 == files.length)
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("execute: no files.");
                }
                return CommandForward.SUCCESS;
            }

            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("execute: " + files.length + " files.");
            }

            final ArrayList filesTempHolder = new ArrayList();

            // Keep only DCRs (XML content) and directories
            for (int i = 0; i < files.length; i++)
            {
                // Simple files are judged only by content kind; anything that fails this test
                // falls through to the node-kind check. For example, [file of kind 21, file of
                // another kind, entry of kind 2] becomes [file of kind 21, entry of kind 2].
                if ((files[i] instanceof CSSimpleFile) && ((CSSimpleFile) files[i]).getContentKind() == 21)
                {
                    filesTempHolder.add(files[i]);
                }
                else if (files[i].getKind() == 2)
                {
                    filesTempHolder.add(files[i]);
                }
            }

            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("execute: " + filesTempHolder.size() + " DCRs");
            }

            // Replace files with the DCR only list
            files = new CSFile[filesTempHolder.size()];
            // The copy keeps the listing's original order.
            for (int i = 0; i < filesTempHolder.size(); i++)
            {
                files[i] = (CSFile) filesTempHolder.get(i);
            }
            // Later readers of the context see only the filtered entries.
            fileCtx.setFiles(files);

        }
        catch (Exception e)
        {
            // Any exception, including one from the parent call, is logged and turned into ERROR
            // instead of being thrown.
            if (mLogger.isErrorEnabled())
            {
                mLogger.error("execute: caught exception while getting DCR list: " + e.getMessage(), e);
            }
            return CommandForward.ERROR;
        }

        return CommandForward.SUCCESS;
    }
}
