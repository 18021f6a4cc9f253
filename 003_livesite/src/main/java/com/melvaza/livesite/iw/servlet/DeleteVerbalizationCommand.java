/*
 * Guards deletion of verbalization files. A selection that includes the verbalizations directory
 * itself is refused with an error. A missing or false confirmation flag returns the verbalization
 * prompt forward. A confirmed request goes straight to the inherited delete with no follow-up
 * step.
 */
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

public class DeleteVerbalizationCommand extends DeleteCommand
{
    private final static CommandForward PROMPT_FOR_CONFIRMATION = new CommandForward("prompt_for_confirmation_verbalizations");

    public DeleteVerbalizationCommand(CommandParameters params)
    {
        super(params);
    }

    protected CommandForward canHandlePath(String vpath)
    {
        return VPathHelper.isVerbalizationsPath(vpath) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
        ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);

        CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);
        // This check runs before the confirmation, so a refused selection is never prompted for.
        // The first directory found stops the loop and is named by its area-relative path.
        for (CSNode node : nodesCtx.getNodes())
        {
            String path = node.getVPath().toString();
            if (VPathHelper.isVerbalizationsDirectory(path))
            {
                errorContext.addError(msgs.getMessage("FileSystem.Delete.NotAllowed",
                        new Object[]{node.getVPath().getAreaRelativePath().toString()}), null);
                return CommandForward.ERROR;
            }
        }

        BooleanContext confirmationContext = (BooleanContext) contextSet.getContext(BooleanContext.class, "confirmation");
        if (!confirmationContext.isDefined() || confirmationContext.isFalse())
            return PROMPT_FOR_CONFIRMATION;

        // The parent's forward is returned unchanged, ERROR included.
        return super.execute(contextSet);
    }
}
