/*
 * A directory-listing command tied to actions paths. The constructor reads eight UI configuration
 * strings from its command parameters, three for the ccpro listing and five for the ccstd listing.
 * execute copies them into the two same-named ListDirUiConfigContext classes of those packages and
 * then hands the context set to the base command. isTargetingVPath limits the command to paths
 * that VPathHelper treats as actions paths.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext;

public class ListActionsDirectoryCommand extends BaseListTargetingDirectoryCommand {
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
     * Each instance keeps the settings it was constructed with and hands those on. The ""
     * defaults are replaced during construction.
     */
    public ListActionsDirectoryCommand(CommandParameters commandParameters) {
        super(commandParameters);
        // Each key maps to exactly one field. A key that is misspelled here leaves the matching
        // setting to whatever getParameter returns for an unknown key.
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
        // The import resolves to the ccpro class, so the full names keep it apart from the ccstd
        // class of the same simple name. The cast depends on getContext returning an instance of
        // the requested class.
        com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext ccproListDirUiConfigCtx = (com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext) contextSet.getContext(ListDirUiConfigContext.class);
        ccproListDirUiConfigCtx.setFileListHeadingConfig(ccproFileListHeadingConfig);
        ccproListDirUiConfigCtx.setFileNodeLinkConfig(ccproFileNodeLinkConfig);
        ccproListDirUiConfigCtx.setActionListConfig(ccproActionListConfig);

        // The ccstd context has a fourth setting, the directory-list heading, which the ccpro
        // context does not take.
        com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext ccstdListDirUiConfigCtx = (com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext) contextSet.getContext(com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext.class);
        ccstdListDirUiConfigCtx.setDirectoryListHeading(ccstdDirListHeading);
        ccstdListDirUiConfigCtx.setFileListHeading(ccstdFileListHeading);
        ccstdListDirUiConfigCtx.setFileListPagedList(ccstdFileListPagedList);
        ccstdListDirUiConfigCtx.setFileNodeLinkConfig(ccstdFileNodeLink);
        // Both contexts are filled before delegating, so anything super.execute does with them
        // already sees this command's settings.
        return super.execute(contextSet);
    }

    @Override
    protected boolean isTargetingVPath(CSVPath vpath) {
        // The CSVPath is turned into its string form because the VPathHelper check works on
        // strings.
        return VPathHelper.isActionsPath(vpath.toString());
    }

}
