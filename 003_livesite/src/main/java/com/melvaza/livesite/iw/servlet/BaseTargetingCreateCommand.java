package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.access.WhichUIContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Creates a folder vpath at the directory where a rule file will
 *  be added for a container or file.  Subclasses determine what
 *  directory on the node will be used for the rules file directory.
 */

public abstract class BaseTargetingCreateCommand extends FileSystemCommand {

      /**
    * Logger for this class
    */
   protected final Log mLogger = LogFactory.getLog(getClass());

   /**
     * No operation type for this command.
     */
    @Override
    public Object getOperationType(ContextSet contextSet) {
        return null;
    }


    /**
     * Returns 3 when targeting is not licensed or not enabled for the branch,
     * 2 when the node is outside a workarea or the rules dir (or, if it does not
     * exist yet, the workarea) is not readable and writable, and 1 otherwise.
     */
    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException {

        if (!TeamSiteLicenseUtils.isLicensedForTargeting()) {
            return 3;
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Failed license check. " +
                   "BuildMode.ENABLE_LICENSE_CHECKS=" + "true" +
                   "TeamSiteLicenseUtils.isLicensedForTargeting()=" + Boolean.toString(TeamSiteLicenseUtils.isLicensedForTargeting()));
        }

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            String vPath = node.getVPath().toString();

            VPathHelper vph = VPathHelper.getInstance();

            // if targeting not turned on, don't show menu items
            if (!lsContext.getApplicationConfig().getBranchConfig(vph.getBranchVPath(vPath)).isRulesEnabled()) {
                return 3;
            }

            if (mLogger.isDebugEnabled()) {
                   mLogger.debug("Failed application config check. lsContext.getApplicationConfig().getBranchConfig(vph.getBranchVPath(vPath)).isRulesEnabled()=" +
                           Boolean.toString(lsContext.getApplicationConfig().getBranchConfig(vph.getBranchVPath(vPath)).isRulesEnabled()));
               }

            // do not allow rule creation in admin store or outside a workarea
            if(vph.isInAdminStore(vPath) || !vph.isInWorkarea(vPath)) {
                return 2;
             }

            // may be enabled, now check to see if we can write to the folder
            CSVPath rulePath = new CSVPath(getTargetDir(vPath));
            CSNode rulesDir = lsContext.getCSClient().getRoot().lookupByVPath(rulePath);
            if ((rulesDir != null) && (rulesDir.getKind() == 2)) {
                if (!rulesDir.isReadable() || !((CSDir)rulesDir).isWritable()) {
                       if (mLogger.isDebugEnabled()) {
                           mLogger.debug("Failed rulesDir read/write check. rulesDir.isReadable():" +
                                   Boolean.toString(rulesDir.isReadable()) +
                                   "((CSDir) rulesDir).isWritable():" + Boolean.toString(((CSDir) rulesDir).isWritable()));
                       }
                       return 2;
                   }
                return 1;

            } else {
                // if I cannot read and write to the workarea, I cannot create the rules dir
                String areaVPath = vph.getAreaVPath(vPath);
                CSWorkarea workarea = (CSWorkarea)lsContext.getCSClient().getRoot().lookupByVPath(new CSVPath(areaVPath));
                if ((workarea == null) ||
                           !workarea.isReadable() || !workarea.isWritable() ||
                           !workarea.getRootDir().isReadable() || !workarea.getRootDir().isWritable()) {
                    if (mLogger.isDebugEnabled()) {
                           String msg = workarea != null ?
                                   "Failed workarea read/write check. workarea.isReadable():" + Boolean.toString(workarea.isReadable()) +
                                   "workarea.getRootDir().isReadable():" + Boolean.toString(workarea.getRootDir().isReadable()) +
                                   "workarea.getRootDir().isWritable():" + Boolean.toString(workarea.getRootDir().isWritable())
                                   :
                                   "Failed workarea read/write check. workarea = null";
                           mLogger.debug(msg);
                       }
                    return 2;
                } else {
                    return 1;
                }
            }
        } catch (CSException e) {
            mLogger.error("failed to process", e);
            throw e;
        }
    }


    /**
     * This will use isAllowed method.  No need to provide specialized handling for containers.
     *
     * @see BaseTargetingCreateCommand#isAllowed(com.melvaza.ui.base.context.ContextSet,CSNode)
     */
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException {
        return isAllowed(contextSet, node);
    }

    protected abstract String getTargetDir(String vPath);

    /**
     * Create the folder specified by the target context
     */
    public CommandForward execute(ContextSet contextSet) throws Exception {

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            CurrentNodeContext nodeContext = (CurrentNodeContext)contextSet.getContext(CurrentNodeContext.class);
            // need to check if rules folder exists first
            CSVPath rulePath = new CSVPath(getTargetDir(nodeContext.getVPath().toString()));
            CSNode rulesDir = lsContext.getCSClient().getRoot().lookupByVPath(rulePath);

            // check for existing rule file or folder
            if (rulesDir == null) {
                // create the folder
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("creating " + rulePath);
                }
                NodeHelper.createDir(lsContext.getCSClient(), rulePath);
                return CommandForward.SUCCESS;
            }
            return CommandForward.SUCCESS;

        } catch (CSException e) {
            mLogger.error("failed to process", e);
            return CommandForward.ERROR;
        }
    }


    /**
     * Contexts needed by this command.
     */
    public CommandContextDescriptor[] getNeededContexts() {

        return new CommandContextDescriptor[] {
                            // This context provides a reference to the node being looked at
                new CommandContextDescriptor(CurrentNodeContext.class),
                new CommandContextDescriptor(WhichUIContext.class)
        };
    }
}
