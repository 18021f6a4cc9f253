/*
 * Sets up directory listings under segments paths. The eight settings read in the constructor are
 * copied into the ccpro and ccstd ListDirUiConfigContext objects on every execute, and then the
 * base command runs with the same ContextSet. isTargetingVPath decides targeting through
 * VPathHelper.isSegmentsPath on the path's string form. Calls must follow the order construction,
 * execute, so the settings exist before they are copied.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext;

/** This command applies the UI list configuration for the Segments folder. */
public class ListSegmentsDirectoryCommand extends BaseListTargetingDirectoryCommand {
    // CCPro Config variables
    private String ccproFileListHeadingConfig = "";
    private String ccproFileNodeLinkConfig = "";
    private String ccproActionListConfig = "";
    // CCStd Config variables
    private String ccstdDirListHeading = "";
    private String ccstdFileListHeading = "";
    private String ccstdFileListPagedList = "";
    private String ccstdFileNodeLink = "";

    /**
     * These assignments go to instance fields, so each instance keeps its own settings. The ""
     * defaults are replaced here when the instance is constructed.
     */
    public ListSegmentsDirectoryCommand(CommandParameters commandParameters) {
        super(commandParameters);
        // The same eight keys are read by the actions, conditions and rules commands, so one
        // parameter naming scheme serves all four folders.
        ccproFileListHeadingConfig = commandParameters.getParameter("ccpro.filelist.heading");
        ccproFileNodeLinkConfig = commandParameters.getParameter("ccpro.filelist.node.link");
        ccproActionListConfig = commandParameters.getParameter("ccpro.filelist.actionlist");
        // CCStd
        ccstdDirListHeading = commandParameters.getParameter("ccstd.dirlist.heading");
        ccstdFileListHeading = commandParameters.getParameter("ccstd.filelist.heading");
        ccstdFileListPagedList = commandParameters.getParameter("ccstd.filelist.pagedlist");
        ccstdFileNodeLink = commandParameters.getParameter("ccstd.filelist.node.link");
    }

    @Override
    public CommandForward execute(ContextSet contextSet) {
        // Each ListDirUiConfigContext is requested by its own class, and the full package names
        // tell the ccpro and ccstd variants apart.
        com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext ccproListDirUiConfigCtx = (com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext) contextSet.getContext(ListDirUiConfigContext.class);
        ccproListDirUiConfigCtx.setFileListHeadingConfig(ccproFileListHeadingConfig);
        ccproListDirUiConfigCtx.setFileNodeLinkConfig(ccproFileNodeLinkConfig);
        ccproListDirUiConfigCtx.setActionListConfig(ccproActionListConfig);

        // The ccstd settings include the paged-list configuration and the directory-list heading,
        // which have no ccpro counterpart.
        com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext ccstdListDirUiConfigCtx = (com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext) contextSet.getContext(com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext.class);
        ccstdListDirUiConfigCtx.setDirectoryListHeading(ccstdDirListHeading);
        ccstdListDirUiConfigCtx.setFileListHeading(ccstdFileListHeading);
        ccstdListDirUiConfigCtx.setFileListPagedList(ccstdFileListPagedList);
        ccstdListDirUiConfigCtx.setFileNodeLinkConfig(ccstdFileNodeLink);
        // Delegation comes last, so the base command works with contexts already holding this
        // command's values.
        return super.execute(contextSet);
    }


    @Override
    protected boolean isTargetingVPath(CSVPath vpath) {
        // Paths that VPathHelper.isSegmentsPath accepts are the only ones this command targets.
        return VPathHelper.isSegmentsPath(vpath.toString());
    }
}
