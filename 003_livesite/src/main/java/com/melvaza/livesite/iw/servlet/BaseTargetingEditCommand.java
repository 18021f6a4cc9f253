package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.access.WhichUIContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseTargetingEditCommand extends EditFileCommand {

    /**
     * Logger for this class
     */
    protected final Log mLogger = LogFactory.getLog(EditRuleCommand.class);

    /**
     * Base Contructor
     *
     * @param commandParameters Command parameters to be handed down to EditFileCommand
     */
    public BaseTargetingEditCommand(CommandParameters commandParameters) {
        super(commandParameters);
    }


    /**
     * Testing for the capability to run the edit action on the target node.
     * Returns 3 if targeting is not licensed or not enabled for the branch,
     * otherwise defers to EditFileCommand.
     */
    @Override
    public int isAllowed(ContextSet contextSet, Object target) {
        if (!TeamSiteLicenseUtils.isLicensedForTargeting()) {
            return 3;
        }

        // if not targeting enabled, don't allow
        LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
        ApplicationConfig appConfig = lsContext.getApplicationConfig();

        VPathHelper vph = VPathHelper.getInstance();
        if (!appConfig.getBranchConfig(vph.getBranchVPath(((CSNode)target).getVPath().toString())).isRulesEnabled()) {
            return 3;
        }

        return super.isAllowed(contextSet, target);
    }


    /**
     * Same check as isAllowed.
     */
    @Override
    public int isAllowedOnContainer(ContextSet contextSet, Object currentObject) {
        return isAllowed(contextSet, currentObject);
    }


    /**
     * Choose object being processed based on incoming context set
     */
    @Override
    public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
        CSNode node = com.melvaza.ui.teamsite.util.CommandUtils.getFirstNode(contextSet, currentObject);
        if (node == null) {
            return CANTHANDLE;
        }
        return canHandle(node.getVPath().toString());
    }


    /**
     * @see BaseTargetingEditCommand#canHandle(com.melvaza.ui.base.context.ContextSet,Object)
     */
    public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject) {
        return canHandle(contextSet, currentObject);
    }

    protected abstract CommandForward canHandle(String vPath);


    @Override
    public CommandContextDescriptor[] getNeededContexts() {
        // add the CurrentNodeContext for getting the node we'll create the rule file for
        //            add the WhichUIContext so we can signal which UI we are displayed in
        CommandContextDescriptor[] ccd = new CommandContextDescriptor[] {
                new CommandContextDescriptor(CurrentNodeContext.class),
                new CommandContextDescriptor(WhichUIContext.class)
        };
        return CommandManager.concatenate(super.getNeededContexts(), ccd);
    }
}
