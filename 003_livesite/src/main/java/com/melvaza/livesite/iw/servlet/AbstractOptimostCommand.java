/*
 * Decides whether an Optimost command may run on a node. It returns 3 when the site-publisher
 * license is absent. It returns 2 when no vpath can be found, when Optimost is not enabled for
 * that path, or when a check throws. Otherwise it returns 1. The path comes from the object itself
 * when it is a CSNode, else from the vpath context and then the node context. Subclasses inherit
 * this check, while execute does no work and returns SUCCESS.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.context.VPathContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractOptimostCommand extends AbstractCommand {

   /**
    * getClass() makes each subclass log under its own class name rather than this one.
    */
   protected final Log mLogger = LogFactory.getLog(getClass());

   @Override
   public int isAllowed(ContextSet pContextSet, Object pObject) {
      // The license check sits outside the try block, so an exception from it propagates instead
      // of becoming 2.
      if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
         return 3;
      }

      try {
         String vPath = null;

         if (pObject instanceof CSNode) {

            vPath = ((CSNode) pObject).getVPath().toString();

         } else {

            // Only the first selected vpath is used, and the node context below is consulted only
            // when this one yields no non-blank path.
            VPathContext vPathContext = (VPathContext) pContextSet.getContext(VPathContext.class);

            CSVPath[] vPaths = vPathContext.getVPaths();
            if (vPaths != null && vPaths.length > 0) {
               vPath = vPaths[0].toString();
            }

            if (StringUtils.isBlank(vPath)) {
               CSNodeContext nodeContext = (CSNodeContext) pContextSet.getContext(CSNodeContext.class);
               vPaths = nodeContext.getVPaths();
               if (vPaths != null && vPaths.length > 0) {
                  vPath = vPaths[0].toString();
               }
            }
         }

         if (!StringUtils.isNotBlank(vPath)) {
            return 2;
         }

         LiveSiteContext lsContext = LiveSiteContext.getInstance(pContextSet);
         BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();

         if (!businessOptimost.isEnabled(vPath)) {
            return 2;
         }

      } catch (Exception e) {
         // Any exception while resolving the path or querying Optimost, including a failed context
         // cast, is logged and reported as 2.
         mLogger.error(e);
         return 2;
      }
      return 1;
   }

   @Override
   public int isAllowedOnContainer(ContextSet pContextSet, Object pObject) {
      return isAllowed(pContextSet, pObject);
   }

   public CommandContextDescriptor[] getNeededContexts() {
      return new CommandContextDescriptor[] { new CommandContextDescriptor(CSNodeContext.class),
            new CommandContextDescriptor(VPathContext.class) };
   }

   public CommandForward execute(ContextSet pContextSet) throws Exception {
      return CommandForward.SUCCESS;
   }

   public Object getOperationType(ContextSet pContextSet) {
      return null;
   }
}
