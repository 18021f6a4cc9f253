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
 * Command to Delete from the Rules area
 */
public class DeleteRuleCommand extends DeleteCommand
{
    /**
     * Forward to the rules confirmation view. It is returned until the user has confirmed the
     * delete.
     */
    private static final CommandForward PROMPT_FOR_CONFIRMATION = new CommandForward("prompt_for_confirmation_rules");
    
    /**
     * Creates a new <code>DeleteRuleCommand</code>
     */
    public DeleteRuleCommand(CommandParameters params)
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
        // Paths outside the rules area get CANTHANDLE, so the command is refused there rather than
        // deferring to the superclass check.
        return VPathHelper.isRulesPath(vpath) ? 
                CommandForward.SUCCESS : CommandForward.CANTHANDLE;
    }

    /**
     * Prevents deletion of the Rules directory itself.
     */
    @Override
	public CommandForward execute(ContextSet contextSet)
        throws Exception
    {
        MessageResourcesHelper msgs =
            new MessageResourcesHelper(contextSet);
        ErrorContext errorContext =
            (ErrorContext) contextSet.getContext(ErrorContext.class);
        CSNodeContext nodesCtx =
            (CSNodeContext) contextSet.getContext(CSNodeContext.class);
        
        // Make sure that we are not deleting an entire Rules directory
        for (CSNode node : nodesCtx.getNodes()) {
            String path = node.getVPath().toString();
            // If any selected node is the rules directory itself, the whole batch is rejected,
            // before the confirmation prompt and before anything is deleted.
            if (VPathHelper.isRulesDirectory(path)) {
                errorContext.addError(msgs.getMessage(
                                         "FileSystem.Delete.NotAllowed",
                                         new Object[] {
                                             node.getVPath()
                                                 .getAreaRelativePath()
                                                 .toString() }),
                                      null);
                return CommandForward.ERROR;
            }
        }

        BooleanContext confirmationContext =
            (BooleanContext) contextSet.getContext(BooleanContext.class,
                                                   "confirmation");
        // Deletion proceeds only when confirmation is defined and not false; an undefined value
        // shows the prompt again.
        if (confirmationContext.isDefined() && !confirmationContext.isFalse()) {
            return super.execute(contextSet);
        }
        return PROMPT_FOR_CONFIRMATION;
    }        
}
