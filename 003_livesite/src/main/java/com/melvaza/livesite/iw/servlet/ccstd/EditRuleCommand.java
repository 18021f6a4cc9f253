package com.melvaza.livesite.iw.servlet.ccstd;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.CommandUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edit command that canHandle limits to files accepted by isRuleFile, called on the shared
 * VPathHelper instance rather than statically. Permission checks return a fixed value regardless
 * of input, and CurrentNodeContext is added to the contexts needed.
 */
public class EditRuleCommand extends EditFileCommand
{
    protected static final Log LOGGER = LogFactory.getLog(EditRuleCommand.class);

    /**
     * Construct an EditRuleCommand and initialize it with given command
     * parameters
     * 
     * @param cp
     *            the command paramaeters
     */
    public EditRuleCommand(CommandParameters cp)
    {
        super(cp);
    }
    
    /**
     * Performs a check if something is allowed
     * 
     * @param contextSet
     *            the context set
     * @param object
     *            object to check
     * 
     * @return CommandState
     */
    public int isAllowed(ContextSet contextSet, Object object)
    {
        // Returns 3 for every context set and object, so this result never depends on the
        // selection.
        return 3;
    }

    /**
     * Performs a check if something is allowed on the container
     * 
     * @param contextSet
     *            the context set
     * @param object
     *            object to check
     * 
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
        // This tests a single rule file, whereas DeleteRuleCommand tests for a rules path. Only
        // the first node is inspected.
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

    /**
     * Returns descriptors for contexts needed when executing command
     * 
     * @return a ContextDescriptor array
     */
    public CommandContextDescriptor[] getNeededContexts()
    {
        // CurrentNodeContext is the one context this class requires on top of its superclass.
        CommandContextDescriptor[] ccd =
        { new CommandContextDescriptor(CurrentNodeContext.class) };
        // Concatenating keeps the superclass descriptors; returning ccd alone would drop them.
        return CommandManager.concatenate(super.getNeededContexts(), ccd);
    }

}
