package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

/**
 * Rename an action in the actions directory.
 */
public class RenameActionCommand extends RenameCommand {

  private static final CommandForward RENAME_CONFIRMATION =
      new CommandForward("rename_confirmation");

  /**
   * @param params command parameters
   */
  public RenameActionCommand(CommandParameters params) {
    super(params);
  }

  /**
   * @param vpath vpath
   * @return SUCCESS if handles actions, and CANTHANDLE if not.
   */
  @Override
  protected CommandForward canHandlePath(String vpath) {
    return (VPathHelper.isActionsPath(vpath)) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
  }

  /**
   * Disallow renaming the actions directory.
   *
   * @param contextSet the context set.
   * @return CommandForward.ERROR if the actions directory is being renamed;
   *         the result of the rename if confirmed, or a confirmation forward if not
   */
  @Override
  public CommandForward execute(ContextSet contextSet) throws Exception {
    MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
    ErrorContext errorContext = (ErrorContext) contextSet.getContext(
        ErrorContext.class);
    CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext(
        CurrentNodeContext.class);
    CSNode node = nodeCtx.getCurrentNode();
    String path = node.getVPath().toString();
    if (VPathHelper.isActionsDirectory(path)) {
      errorContext.addError(msgs.getMessage("FileSystem.Rename.NotAllowed",
              new Object[]{node.getVPath().getAreaRelativePath().toString()}), null);
      return CommandForward.ERROR;
    }
    BooleanContext confirmationContext =
        (BooleanContext) contextSet.getContext(BooleanContext.class,
            "confirmation"
        );

    if (confirmationContext.isDefined() && !confirmationContext.isFalse()) {
      return super.execute(contextSet);
    }
    return RENAME_CONFIRMATION;
  }
}
