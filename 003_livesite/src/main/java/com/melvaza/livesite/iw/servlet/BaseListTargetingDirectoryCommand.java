/*
 * Base for directory-listing commands tied to targeting: subclasses decide through
 * isTargetingVPath which vpaths belong to them, and both isAllowed and canHandle route a node's
 * vpath through that test. isAllowed returns 1 for a matching path, and 3 for a missing targeting
 * license, a non-matching path or an error. canHandle answers SUCCESS or CANTHANDLE the same way.
 * The listing itself comes from GetDirectoryContentsCommand, with two UI config contexts added to
 * what it needs.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.ccpro.filesys.ListDirUiConfigContext;
import com.melvaza.ui.teamsite.filesys.GetDirectoryContentsCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Base command for Targeting-related "List Directory" capability.
 *
 */
public abstract class BaseListTargetingDirectoryCommand extends GetDirectoryContentsCommand {

    /**
     * getClass() logs under the concrete subclass's name.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    public BaseListTargetingDirectoryCommand(CommandParameters pCommandParameters) {
        super(pCommandParameters);
    }

    public int isAllowed(ContextSet pContextSet,
                         CSNode pCSNode)
            throws CSException {

        // checks if licensed for Targeting and if node is on a targeting path
        if (!TeamSiteLicenseUtils.isLicensedForTargeting()) {
            return 3;
        }

        try {
            CSVPath vpath = pCSNode.getVPath();

            return isTargetingVPath(vpath) ? 1 : 3;

        } catch (Exception ex) {
            // An exception from getVPath or the subclass test is logged and falls through to the
            // final return of 3.
            mLogger.error("Exception checking isAllowed:", ex);
        }

        return 3;
    }

    public CommandForward canHandle(ContextSet pContextSet,
                                    Object pObject) {
        // A null object means the current node from CurrentNodeContext is checked instead. An
        // array stands for a selection, and only its first element is tested.
        if (pObject == null) {
            CurrentNodeContext cnCtx = (CurrentNodeContext) pContextSet.getContext(CurrentNodeContext.class);
            pObject = cnCtx.getCurrentNode();
        } else if (pObject instanceof Object[]) {
            pObject = ((Object[]) pObject)[0];
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("canHandle: checking: " + (pObject != null ? pObject.toString() : "<null/>"));
        }

        // Anything that is not a CSNode after unwrapping, including a null current node, gets
        // CANTHANDLE.
        if (pObject instanceof CSNode) {
            CSNode node = (CSNode) pObject;

            try {
                CSVPath vpath = node.getVPath();

                return isTargetingVPath(vpath) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;

            } catch (Exception cse) {
                mLogger.error(cse);
            }
        }

        return CommandForward.CANTHANDLE;
    }

    /**
     * Returns true if this command should handle UI for targeting at
     * the specified path.
     *
     * @param pVPath vpath of the current node
     * @return true if this command should handle the currently selected item
     */
    protected abstract boolean isTargetingVPath(CSVPath pVPath);

    @Override
    public CommandContextDescriptor[] getNeededContexts() {
        // Both classes share the simple name ListDirUiConfigContext, one from the ccpro package
        // and one from ccstd. They are passed together with the parent's descriptors to
        // CommandManager.concatenate.
        CommandContextDescriptor[] ccd =
                new CommandContextDescriptor[]{new CommandContextDescriptor(ListDirUiConfigContext.class),
                    new CommandContextDescriptor(com.melvaza.ui.teamsite.ccstd.filesys.ListDirUiConfigContext.class)};

        return CommandManager.concatenate(super.getNeededContexts(), ccd);
    }
}
