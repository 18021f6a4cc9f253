package com.melvaza.livesite.iw.servlet.ccstd;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.iw.servlet.DeleteCommand;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.util.CommandUtils;

/**
 * Delete command that canHandle limits to nodes on a segments path. This is a static path test,
 * unlike the segment-file test in EditSegmentCommand and MoveSegmentCommand. Permission checks
 * return a fixed value.
 */
public class DeleteSegmentCommand extends DeleteCommand {

   /**
    * Construct a DeleteSegmentCommand and initialize it with given command parameters
    *
    * @param p_args the command paramaeters
    */
   public DeleteSegmentCommand(CommandParameters p_args) {
      super(p_args);
   }

   /**
    * Performs a check if something is allowed
    *
    * @param p_contextSet the context set
    * @param p_object object to check
    *
    * @return CommandState
    */
   public int isAllowed(ContextSet p_contextSet, Object p_object) {
      // Returns 3 for every context set and object, so this result never depends on the selection.
      return 3;
   }

   /**
    * Performs a check if something is allowed on the container
    *
    * @param p_contextSet the context set
    * @param p_object object to check
    *
    * @return CommandState
    */
   public int isAllowedOnContainer(ContextSet p_contextSet, Object p_object) {
      // Returns the same fixed 3 as isAllowed, whatever container is passed.
      return 3;
   }

   /**
    * Determines if we can handle the given object.
    *
    * @param p_contextSet the context set
    * @param p_object object to check
    *
    * @return the CommandForward object
    */
   public CommandForward canHandle(ContextSet p_contextSet, Object p_object) {
      // ensure we are dealing with a node based resolver
      CSNode node = CommandUtils.getFirstNode(p_contextSet, p_object);
      // Stops before getVPath is called, since a null node has no path to test.
      if (node == null) {
         return CANTHANDLE;
      }

      // ensure we are not dealing with something but a segment(s)
      String vpath = node.getVPath().toString();
      // Only the first node is inspected. SUCCESS is returned only when isSegmentsPath accepts the
      // vpath string; anything else gives CANTHANDLE.
      return VPathHelper.isSegmentsPath(vpath) ? CommandForward.SUCCESS : CANTHANDLE;
   }

   /**
    * Executes the task that this command is supposed to provide.
    *
    * @param p_contextSet the context set
    * @return the CommandForwardobject
    */
   public CommandForward execute(ContextSet p_contextSet) {
      return CommandForward.ERROR;
   }

}
