package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;

/**
 * Deletes files from the conditions area
 */
public class DeleteConditionCommand extends DeleteCommand
{
    /**
     * Forward to the conditions confirmation view. It is returned until the user has confirmed.
     */
    private static final CommandForward PROMPT_FOR_CONFIRMATION = new CommandForward("prompt_for_confirmation_conditions");
    
    /**
     * Creates a new <code>DeleteConditionCommand</code>
     */
    public DeleteConditionCommand(CommandParameters params)
    {
        super(params);
    }

    /**
     * We override this method so that the delete command will
     * do nothing in any setting that is not in our branch. 
     * 
     * @see CommandForward
     */
    @Override
	protected CommandForward canHandlePath(String vpath)
    {
        // Paths outside the conditions area get CANTHANDLE, so the command is refused there
        // instead of deferring to the superclass.
        return VPathHelper.isConditionsPath(vpath) ?
                CommandForward.SUCCESS : CommandForward.CANTHANDLE;
    }

    /**
     * Prevents deletion of the Conditions directory itself.
     */
    @Override
	public CommandForward execute(ContextSet contextSet)
        throws Exception
    {
        MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
        ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
        CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);

        // Make sure that we are not deleting an entire Conditions directory
        for (CSNode node : nodesCtx.getNodes()){
            String path = node.getVPath().toString();
            // If any selected node is the conditions directory itself, the whole batch is
            // rejected, before the prompt and before any delete.
            if (VPathHelper.isConditionsDirectory(path)){
                errorContext.addError(msgs.getMessage(
                        "FileSystem.Delete.NotAllowed",
                        new Object[]{node.getVPath().getAreaRelativePath().toString()}),
                        null);
                return  CommandForward.ERROR;
            }
        }

        BooleanContext confirmationContext = 
            (BooleanContext) contextSet.getContext(BooleanContext.class, "confirmation");
        // Deletion proceeds only when confirmation is defined and not false; otherwise the user is
        // prompted again.
        if (confirmationContext.isDefined() && !confirmationContext.isFalse())
        {
            return super.execute(contextSet);
        }
        return PROMPT_FOR_CONFIRMATION;
    }
}
