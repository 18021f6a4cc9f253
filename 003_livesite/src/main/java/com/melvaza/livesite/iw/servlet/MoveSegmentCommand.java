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

/**
 * Moves segments in the segments directory.
 */
public class MoveSegmentCommand extends MoveFileCommand {

  private static final CommandForward PROMPT_FOR_CONFIRMATION_COMMAND_FORWARD =
      new CommandForward("prompt_for_confirmation_segments");

  /**
   * @param params command parameters
   */
  public MoveSegmentCommand(CommandParameters params) {
    super(params);
  }

  /**
   * @param vpath vpath
   * @return SUCCESS if handles segments, and CANTHANDLE if not.
   */
  @Override
  protected CommandForward canHandlePath(String vpath) {
    return (VPathHelper.isSegmentsPath(vpath)) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
  }


  /**
   * Disallow moving the segments directory.
   *
   * @param contextSet the context set.
   * @return CommandForward.ERROR if the segments directory is being moved or the
   *         global segment priority cannot be updated; the result of the move if
   *         confirmed, or a confirmation prompt forward if not
   */
  @Override
  public CommandForward execute(ContextSet contextSet) {

    MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
    ErrorContext errorContext =
        (ErrorContext) contextSet.getContext(ErrorContext.class);
    CSNodeContext nodesCtx =
        (CSNodeContext) contextSet.getContext(CSNodeContext.class);
    for (CSNode node : nodesCtx.getNodes()) {
      String path = node.getVPath().toString();
      if (VPathHelper.isSegmentsDirectory(path)) {
        errorContext.addError(msgs.getMessage("FileSystem.Move.NotAllowed",
            new Object[]{node.getVPath().getAreaRelativePath().toString()}), null);
        return CommandForward.ERROR;
      }
    }
    BooleanContext confirmationContext =
        (BooleanContext) contextSet.getContext(BooleanContext.class,
            "confirmation"
        );
    if (confirmationContext.isDefined() && !confirmationContext.isFalse()) {
      CommandForward forward = super.execute(contextSet);
      if (!forward.equals(CommandForward.ERROR)) {
        // Try to update the GSP
        try {
          String area = nodesCtx.getNodes()[0].getVPath().getArea().toString();
          LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
          BusinessRules br = lsContext.getBusinessRules();
          br.saveGlobalSegmentPriority(area, br.getGlobalSegmentPriority(area));
        } catch (Exception e) {
          mLogger.error("failed to update gsp", e);
          return CommandForward.ERROR;
        }
      }
      return forward;
    } else {
      return PROMPT_FOR_CONFIRMATION_COMMAND_FORWARD;
    }
  }
}
