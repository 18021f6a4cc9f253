/*
 * Lists directories for conditions paths. It reads eight listing settings from its command
 * parameters when it is constructed. On each execute it pushes those settings into the ccpro and
 * ccstd ListDirUiConfigContext objects found in the context set and then delegates to the base
 * command. isTargetingVPath applies VPathHelper.isConditionsPath to the path text. The same
 * instance can run execute many times, and every run sets the same values again.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext;

/**
 * Show the users an appropriate set of UI configuration.
 */
public class ListConditionsDirectoryCommand extends BaseListTargetingDirectoryCommand {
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
     * All eight settings belong to the instance, so each instance hands on the settings from its
     * own command parameters.
     */
    public ListConditionsDirectoryCommand(CommandParameters commandParameters) {
        super(commandParameters);
        // These three keys feed the ccpro context, and the four keys below feed the ccstd context.
        // Both groups share the file-list heading and node-link key suffixes.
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
        // Both ListDirUiConfigContext classes share one simple name, so the full package names
        // decide which context is fetched. A wrong class name here only fails at the cast or when
        // a setter is called.
        com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext ccproListDirUiConfigCtx = (com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext) contextSet.getContext(ListDirUiConfigContext.class);
        ccproListDirUiConfigCtx.setFileListHeadingConfig(ccproFileListHeadingConfig);
        ccproListDirUiConfigCtx.setFileNodeLinkConfig(ccproFileNodeLinkConfig);
        ccproListDirUiConfigCtx.setActionListConfig(ccproActionListConfig);

        // The ccstd lookup uses its fully qualified class, while the lookup above relies on the
        // import.
        com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext ccstdListDirUiConfigCtx = (com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext) contextSet.getContext(com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext.class);
        ccstdListDirUiConfigCtx.setDirectoryListHeading(ccstdDirListHeading);
        ccstdListDirUiConfigCtx.setFileListHeading(ccstdFileListHeading);
        ccstdListDirUiConfigCtx.setFileListPagedList(ccstdFileListPagedList);
        ccstdListDirUiConfigCtx.setFileNodeLinkConfig(ccstdFileNodeLink);
        // Configuration must be written before this call, because the contexts are set up here and
        // nowhere else in this command.
        return super.execute(contextSet);
    }

    @Override
    protected boolean isTargetingVPath(CSVPath vpath) {
        // This test decides whether a path counts as a conditions path, and the four sibling
        // commands use different VPathHelper tests in the same way.
        return VPathHelper.isConditionsPath(vpath.toString());
    }
}
