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
 * Deletes files from the actions area
 */
public class DeleteActionCommand extends DeleteCommand
{
    /**
     * Forward to the actions confirmation view. It is returned until the user has confirmed.
     */
    private static final CommandForward PROMPT_FOR_CONFIRMATION = new CommandForward("prompt_for_confirmation_actions");
    
    /**
     * Creates a new <code>DeleteActionCommand</code>
     */
    public DeleteActionCommand(CommandParameters params)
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
        // Outside the actions path the command is refused outright instead of deferring to the
        // superclass check.
        return VPathHelper.isActionsPath(vpath) ?
                CommandForward.SUCCESS : CommandForward.CANTHANDLE;
    }

    /**
     * Prevents deletion of the actions directory itself.
     */
    @Override
	public CommandForward execute(ContextSet contextSet)
        throws Exception
    {
        MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
        ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
        CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);

        // Make sure that we are not deleting an entire Actions directory
        for (CSNode node : nodesCtx.getNodes()){
            String path = node.getVPath().toString();
            // If any selected node is the actions directory itself, the whole batch stops here,
            // before the confirmation prompt and before any delete.
            if (VPathHelper.isActionsDirectory(path)){
                errorContext.addError(msgs.getMessage(
                        "FileSystem.Delete.NotAllowed",
                        new Object[]{node.getVPath().getAreaRelativePath().toString()}),
                        null);
                return  CommandForward.ERROR;
            }
        }

        BooleanContext confirmationContext = 
            (BooleanContext) contextSet.getContext(BooleanContext.class, "confirmation");
        // Deletion goes ahead only when confirmation is present and not false; if it is absent,
        // the prompt is shown again.
        if (confirmationContext.isDefined() && !confirmationContext.isFalse())
        {
            return super.execute(contextSet);
        }
        return PROMPT_FOR_CONFIRMATION;
    }
}
