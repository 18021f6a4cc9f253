package com.melvaza.livesite.iw.servlet.ccstd;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.iw.servlet.MoveFileCommand;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.util.CommandUtils;

/**
 * Move command that canHandle limits to single rule files via isRuleFile on the shared VPathHelper
 * instance. It matches EditRuleCommand rather than the rules-path test in DeleteRuleCommand.
 * Permission checks return a fixed value.
 */
public class MoveRuleCommand extends MoveFileCommand
{
    /**
     * Constructs a MoveRuleCommand and initialize it with command parameters
     * 
     * @param p_args
     *            the command parameters
     */
    public MoveRuleCommand(CommandParameters p_args)
    {
        super(p_args);
    }

    /**
     * Performs a check if given object is allowed from the command
     * 
     * @param contextSet
     *            the context set
     * @param object
     *            the opaque object
     * @return CommandState
     */
    public int isAllowed(ContextSet contextSet, Object object)
    {
        // Returns 3 for every context set and object, so this result never depends on the
        // selection.
        return 3;
    }

    /**
     * Perform a check if given object is allowed to be on container
     * 
     * @param contextSet
     *            the context set
     * @param object
     *            the opaque object
     * @return CommandState
     */
    public int isAllowedOnContainer(ContextSet contextSet, Object object)
    {
        // Returns the same fixed 3 as isAllowed, whatever container is passed.
        return 3;
    }

    /**
     * Determines if we can handle the given object.
     * 
     * @param contextSet
     *            the context set
     * @param object
     *            object to check
     * 
     * @return the CommandForward object
     */
    public CommandForward canHandle(ContextSet contextSet, Object object)
    {
        // ensure we are dealing with a node based resolver
        CSNode node = CommandUtils.getFirstNode(contextSet, object);
        // Stops before getVPath is called, since a null node has no path to test.
        if (node == null)
        {
            return Command.CANTHANDLE;
        }

        // VPathHelper tests the string form of the vpath, not the vpath object.
        String vpath = node.getVPath().toString();
        
        // check the file is a rule type file
        VPathHelper pathHelper = VPathHelper.getInstance();
        // Only the first node is inspected. SUCCESS is returned only for a rule file; anything
        // else gives CANTHANDLE.
        return pathHelper.isRuleFile(vpath) ? CommandForward.SUCCESS
                : Command.CANTHANDLE;
    }

    /**
     * Executes the task that this command is supposed to provide.
     * 
     * @param contextSet
     *            the context set
     * @return the CommandForwardobject
     */
    public CommandForward execute(ContextSet contextSet)
    {
        return CommandForward.ERROR;
    }
}
