/*
 * Guards deletion of segment files. The whole selection is refused if any node is the segments
 * directory itself. Otherwise a confirmation prompt is returned until a true confirmation flag is
 * present, and only then does the inherited delete run. After a delete whose forward is not ERROR,
 * the global segment priority for the area is read and written back through the business rules.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;

public class DeleteSegmentCommand extends DeleteCommand
{
    private final static CommandForward PROMPT_FOR_CONFIRMATION = new CommandForward("prompt_for_confirmation_segments");

    public DeleteSegmentCommand(CommandParameters params)
    {
        super(params);
    }

    protected CommandForward canHandlePath(String vpath)
    {
        return VPathHelper.isSegmentsPath(vpath) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
    }

    public CommandForward execute(ContextSet contextSet) throws Exception {
        MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
        ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);

        CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);
        // One matching node is enough to refuse the whole selection, and nothing is deleted. The
        // error names that node by its area-relative path, and the check runs before the
        // confirmation so a refused selection never reaches the prompt.
        for (CSNode node : nodesCtx.getNodes())
        {
            String path = node.getVPath().toString();
            if (VPathHelper.isSegmentsDirectory(path))
            {
                errorContext.addError(msgs.getMessage("FileSystem.Delete.NotAllowed",
                        new Object[]{node.getVPath().getAreaRelativePath().toString()}), null);
                return CommandForward.ERROR;
            }
        }

        BooleanContext confirmationContext = (BooleanContext) contextSet.getContext(BooleanContext.class, "confirmation");
        // A missing flag and a false flag both lead to the prompt forward, so the delete runs only
        // on a request whose confirmation is set to true.
        if (!confirmationContext.isDefined() || confirmationContext.isFalse())
            return PROMPT_FOR_CONFIRMATION;

        CommandForward forward = super.execute(contextSet);
        if (!forward.equals(CommandForward.ERROR))
        {
            try
            {
                // The area comes from the first selected node alone, so nodes from other areas in
                // the same selection get no refresh of their own.
                String area = nodesCtx.getNodes()[0].getVPath().getArea().toString();
                LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
                BusinessRules br = lsContext.getBusinessRules();
                br.saveGlobalSegmentPriority(area, br.getGlobalSegmentPriority(area));
            }
            catch (Exception e)
            {
                // Any exception here happens after the delete has already run, and it turns an
                // otherwise successful result into ERROR.
                mLogger.error("failed to update gsp", e);
                return CommandForward.ERROR;
            }
        }

        return forward;
    }

}
