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
 * Moves providers in the providers directory.
 */
public class MoveProviderCommand extends MoveFileCommand {

  private static final CommandForward PROMPT_FOR_CONFIRMATION_COMMAND_FORWARD =
      new CommandForward("prompt_for_confirmation_providers");

  /**
   * @param params command parameters
   */
  public MoveProviderCommand(CommandParameters params) {
    super(params);
  }

  /**
   * @param vpath vpath
   * @return SUCCESS if handles providers, and CANTHANDLE if not.
   */
  @Override
  protected CommandForward canHandlePath(String vpath) {
    return (VPathHelper.isProvidersPath(vpath)) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
  }

  /**
   * Disallow moving the providers directory.
   *
   * @param contextSet the context set.
   * @return CommandForward.ERROR if the providers directory is being moved;
   *         the result of the move if confirmed, or a confirmation prompt forward if not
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
      if (VPathHelper.isProvidersDirectory(path)) {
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
      return super.execute(contextSet);
    }
    return PROMPT_FOR_CONFIRMATION_COMMAND_FORWARD;
  }
}
