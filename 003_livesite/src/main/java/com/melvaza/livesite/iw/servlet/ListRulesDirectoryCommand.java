/*
 * Handles directory listings under rules paths. The constructor reads three ccpro and four ccstd
 * listing settings from the command parameters. execute writes those settings into the matching
 * ListDirUiConfigContext of each package, held in the shared ContextSet, before returning whatever
 * the base execute returns. isTargetingVPath passes the path string to VPathHelper.isRulesPath.
 * Only the constructor writes the fields, so later executions reuse the values captured at
 * construction.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext;

/**
 * This command controls the configuration formatting for the Rules folder and all of it's subfolders/files.
 */
public class ListRulesDirectoryCommand extends BaseListTargetingDirectoryCommand {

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
     * The fields written here belong to this instance, so each instance keeps its own
     * configuration. The "" initial values are replaced during construction.
     */
    public ListRulesDirectoryCommand(CommandParameters commandParameters) {
        super(commandParameters);
        // Keys beginning with "ccpro" go to the ccpro listing fields, and keys beginning with
        // "ccstd" go to the ccstd ones.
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
        // The lookup is keyed by class, and the result is cast to the same ccpro class that was
        // requested.
        com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext ccproListDirUiConfigCtx = (com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext) contextSet.getContext(ListDirUiConfigContext.class);
        ccproListDirUiConfigCtx.setFileListHeadingConfig(ccproFileListHeadingConfig);
        ccproListDirUiConfigCtx.setFileNodeLinkConfig(ccproFileNodeLinkConfig);
        ccproListDirUiConfigCtx.setActionListConfig(ccproActionListConfig);

        // The ccstd context is fetched separately and takes four settings, one more than the ccpro
        // context.
        com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext ccstdListDirUiConfigCtx = (com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext) contextSet.getContext(com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext.class);
        ccstdListDirUiConfigCtx.setDirectoryListHeading(ccstdDirListHeading);
        ccstdListDirUiConfigCtx.setFileListHeading(ccstdFileListHeading);
        ccstdListDirUiConfigCtx.setFileListPagedList(ccstdFileListPagedList);
        ccstdListDirUiConfigCtx.setFileNodeLinkConfig(ccstdFileNodeLink);
        // The result of the base command is passed back unchanged, so any forward it chooses stays
        // in effect.
        return super.execute(contextSet);
    }

    @Override
    protected boolean isTargetingVPath(CSVPath vpath) {
        // The whole path string is handed to VPathHelper.isRulesPath, and this command handles
        // only the paths it accepts.
        return VPathHelper.isRulesPath(vpath.toString());
    }
}
