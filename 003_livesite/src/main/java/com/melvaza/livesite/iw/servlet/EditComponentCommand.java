package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edit launch for component files, offered only when the system is licensed for Site Publisher.
 */
public class EditComponentCommand extends EditFileCommand {

   protected final Log mLogger = LogFactory.getLog(getClass());
   
   /**
    * Constructor
    * 
    * @param cp command parameters
    */
   public EditComponentCommand(CommandParameters cp) {
      super(cp);
   }


   /**
    * Indicates whether this command is allowed to run on the current node (launch point).
    * This command is not allowed to run if the system is not licensed for TeamSite Site Publisher.
    * 
    * @param contextSet context set
    * @param node current node
    * 
    * @return the allowed code
    */
   @Override
   public int isAllowed(ContextSet contextSet, Object node) {
      // Without the license the code 3 is returned and the parent check is skipped.
      if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
         return 3;
      }
      return super.isAllowed(contextSet, node);
   }


   /**
    * Indicates whether this command is allowed to run on the current container (launch point).
    * This command is not allowed to run if the system is not licensed for TeamSite Site Publisher.
    * 
    * @param contextSet context set
    * @param node current node
    * 
    * @return the allowed code
    */
   @Override
   public int isAllowedOnContainer(ContextSet contextSet, Object node) {
      if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
         return 3;
      }
      return super.isAllowedOnContainer(contextSet, node);
   }

   
   
   /**
    * Indicates whether this command can handle the current node (launch point).
    * This command runs only on component files.
    * This command is not allowed to run if the system is not licensed for TeamSite Site Publisher.
    * 
    * @param contextSet context set
    * @param currentObject current node
    * 
    * @return CommandForward.SUCCESS or CommandForward.CANTHANDLE
    * 
    */
   public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
      if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
         return Command.CANTHANDLE;
      }
      if (currentObject == null) {
         CurrentFileContext cnCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
         currentObject = cnCtx.getCurrentFile();
      } 
      else if (currentObject instanceof Object[]) {
         // For a multi-selection only the first element is checked, so the rest of the selection
         // does not affect the result.
         currentObject = ((Object[])currentObject)[0];
      }

      if (mLogger.isDebugEnabled()) {
         String tmp = currentObject == null ? "" : ((CSNode)currentObject).getVPath().toString(); 
         mLogger.debug("canHandle: checking out: " + tmp);
      }

      if (currentObject instanceof CSSimpleFile) {
         try {
            CSVPath vpath = ((CSNode)currentObject).getVPath();
            if (VPathHelper.getInstance().isComponent(vpath)) {
               return CommandForward.SUCCESS; // OK, allow editing
            }
            else {
               return CommandForward.CANTHANDLE; // Not a component file
            }  
         }
         catch (Exception cse) {
            mLogger.error(cse);
         }
      }
      return CommandForward.CANTHANDLE; // Fail
   }


   /**
    * Indicates whether this command can handle the current container (launch point).
    * Delegates to the parent class's canHandle.
    * This command is not allowed to run if the system is not licensed for TeamSite Site Publisher.
    * 
    * @param contextSet context set
    * @param currentObject current container
    * 
    * @return the parent's result or CommandForward.CANTHANDLE
    * 
    */
   public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject) {
      if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
         return Command.CANTHANDLE;
      }
      // Uses the parent's canHandle rather than this class's component check, so once licensed any
      // container the parent accepts passes.
      return super.canHandle(contextSet, currentObject);
   }
}
