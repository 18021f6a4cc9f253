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
 * Provides move file command support for Conditions.
 * Do not allow the conditions directory to be moved but allow simple files under
 * the Conditions to be moved.
 */
public class MoveConditionCommand
        extends MoveFileCommand
  {
    // The name of the CommandForward to use in the case where we must prompt the user for confirmation.
    private static final CommandForward PROMPT_FOR_CONFIRMATION_COMMAND_FORWARD =
      new CommandForward("prompt_for_confirmation_conditions");

    /**
     * Constructor.
     *
     * @param params The command parameters.
     */
    public MoveConditionCommand(CommandParameters params){
      super(params);
    }

    /**
     * Can we handle the specified path?
     * Uses VPathHelper.isConditionsPath(path) to see if we handle this path
     *
     * @param path The vpath in question.
     * @return CommandForward.SUCCESS if we handle this path, CommandForward.CANTHANDLE otherwise.
     */
    @Override
    protected CommandForward canHandlePath(String path){
      // Any path outside the Conditions area yields CANTHANDLE, so canHandle in MoveFileCommand
      // decides at once and never defers to the parent command for such paths.
      return VPathHelper.isConditionsPath(path) ? CommandForward.SUCCESS : CommandForward.CANTHANDLE;
    }

    /**
     * Checks to see if the move is being done on the condition directory.
     * Checks if the confirm context is set to be false. If it is not then
     * it prompts for confirmation otherwise it calls move to move the conditions
     *
     * @param contextSet The current set of contexts.
     * @return CommandForward object indicating the result of the operation.
     */
    @Override
    public CommandForward execute(ContextSet contextSet){
      MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
      // This command does not handle moving of the Conditions directory itself.
      ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
      CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);
      // Every selected node is checked before any prompt. One Conditions directory anywhere in the
      // selection rejects the whole move, and only the first one found is reported.
      for (CSNode node : nodesCtx.getNodes()){
        String path = node.getVPath().toString();
        if (VPathHelper.isConditionsDirectory(path)){
          errorContext.addError(msgs.getMessage("FileSystem.Move.NotAllowed", new Object[]{node.getVPath().getAreaRelativePath().toString()}), null);
          return CommandForward.ERROR;
        }
      }
      // This Command does allow the files under the Conditions directory to be moved.
      BooleanContext confirmationContext = (BooleanContext) contextSet.getContext(BooleanContext.class, MoveFileCommand.CONFIRMATION);
      // Only an explicit true confirmation proceeds; an undefined or false value returns the
      // prompt forward. The migration, permission and Optimost checks in MoveFileCommand.execute
      // run only after confirmation.
      if (!confirmationContext.isDefined() || confirmationContext.isFalse()){
        // Prompt the user for confirmation.
        return PROMPT_FOR_CONFIRMATION_COMMAND_FORWARD;
      }
      else{
        // This is allowed.
        return super.execute(contextSet);
      }
    }
  }
