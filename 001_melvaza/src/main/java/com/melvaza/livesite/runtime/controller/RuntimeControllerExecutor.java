package com.melvaza.livesite.runtime.controller;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Methods that deal with controllers:
 *
 * - Pre Site level controllers
 * - Pre Page level controllers
 * - Component level controllers
 * - Form controller
 * - Post Page level controllers
 * - Post Site level controllers
 */
public class RuntimeControllerExecutor
{

   public static final String ELEMENT_CONTROLLERS = "Controllers";
   public static final String ELEMENT_PRE = "Pre";
   public static final String ELEMENT_POST = "Post";

   /**
    * The logger.
    */
   private static final transient Log LOGGER = LogFactory.getLog(RuntimeControllerExecutor.class);

   public static final String ACTIONS = "iwPreActions";

   public static final String DELIMS = ";";

   /**
    * Helper constructor protected to prevent non helper object instances.
    */
   protected RuntimeControllerExecutor()
   {
      // Do nothing
   }

   /**
    * Component controllers are only executed when a submit is detected.
    *
    * @param theContext The request context.
    * @return Null if no redirecto specified, otherwise the ForwardAction object.
    */
   public static ForwardAction executeComponentControllers(BaseRequestContext theContext)
   {
      if (theContext.isSubmit(theContext.getComponentId()))
      {
         RuntimeComponent component = theContext.getPage().getComponent(theContext);
         if (null == component)
         {
            throw new RuntimeException("Component ID submitted not found on page, componentID=" + theContext.getComponentId() + "\nRuntimePage=" + theContext.getPage());
         }

         String actionList = theContext.getParameterString(ACTIONS);
         if (null == actionList)
         {
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("RuntimeController.execute: " + ACTIONS + "= not in request. Continuing with execution of component.");
            }
            return null;
         }
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Executing component controllers(" + actionList + "), componentId=" + component);
         }

         RuntimeComponent originalComponent = (RuntimeComponent) theContext.getThisComponent();
         ParameterHash originalParameters = theContext.getParameters();
         try
         {
            // Context must be set properly for example for
            // theContext.getThisComponent()
            theContext.setThisComponent(component);

            // Get each of the actions.
            StringTokenizer tokens = new StringTokenizer(actionList, DELIMS);
            while (tokens.hasMoreTokens())
            {
               String action = tokens.nextToken();

               // Get the controller for the action.
               RuntimeController controller = component.getRuntimeController(action);
               if (null == controller)
               {
                  if (LOGGER.isDebugEnabled())
                  {
                     LOGGER.debug("Missing " + RuntimeController.RUNTIME_CONTROLLERS_ELEMENT + "/" + RuntimeController.RUNTIME_CONTROLLER_ELEMENT + " for action=" + action);
                  }
                  continue;
               }
               else
               {
                  // Create new parameters scoped to the component.
                  ParameterHash override = controller.createOverrideParameters(theContext.getThisComponent().getInitialParameters(), originalParameters, theContext.getThisComponent().getConstants());
                  theContext.replaceParameters(override);
                  ForwardAction rfa = controller.execute(theContext);
                  if (null != rfa)
                  {
                     // A redirect was requested during execution
                     if (theContext.isNavigationAllowed())
                     {
                        if (LOGGER.isDebugEnabled())
                        {
                           LOGGER.debug("Executing controller action=" + action);
                        }

                        // Immediately redirect for any one forward response.
                        if (LOGGER.isDebugEnabled())
                        {
                           LOGGER.debug("Controller returned a redirect: " + rfa.toString());
                        }

                        return rfa;
                     }
                     else
                     {
                        LOGGER.warn("Navigation is not allowed in this mode.  controller=" + controller.toString());
                     }
                  }
               }
            }
         }
         finally
         {
            theContext.replaceParameters(originalParameters);
            theContext.setThisComponent(originalComponent);
         }
      }
      else
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Skipping execution of the component controller (submit not detected) for componentId=" + theContext.getComponentId());
         }
      }
      return null;
   }

   /**
    * The form controller is only scoped to the form component.
    *
    * @param theContext The request context.
    * @return Null if no redirect controller requested or forward action object.
    */
   public static ForwardAction executeFormController(BaseRequestContext theContext)
   {
      RuntimeComponent component = theContext.getPage().getComponent(theContext);
      if (component == null)
      {
         return null; 
      }
      RuntimeController controller = component.getRuntimeController(theContext.getParameterString(ACTIONS));
      if (null == controller)
      {
         return null;
      }
      
      theContext.setThisComponent(component);
      
      ParameterHash originalParameters = theContext.getParameters();
      ParameterHash override = controller.createOverrideParameters(theContext.getThisComponent().getInitialParameters(), originalParameters, theContext.getThisComponent().getConstants());
      theContext.replaceParameters(override);
      return controller.execute(theContext); 
   }

   /**
    * Execute controllers before a page is loaded.
    *
    * @param theContext The request context.
    * @return Null if no redirecto specified, otherwise the ForwardAction object.
    */
   public static ForwardAction executePagePreControllers(RequestContext theContext)
   {
      Iterator itPageController = ((BaseRequestContext) theContext).getPage().getPreControllers().iterator();

      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Executing page pre controllers");
      }

      while (itPageController.hasNext())
      {
         RuntimeController controller = (RuntimeController) itPageController.next();

         ForwardAction rfa = controller.execute(theContext);
         if (null != rfa)
         {
            // A redirect was requested during execution
            if (theContext.isNavigationAllowed())
            {
               if (LOGGER.isDebugEnabled())
               {
                  LOGGER.debug("Executing page controller: " + controller.toString());
               }

               // Immediately redirect for any one forward response.
               if (LOGGER.isDebugEnabled())
               {
                  LOGGER.debug("Controller returned a redirect: " + rfa.toString());
               }

               return rfa;
            }
            else
            {
               LOGGER.warn("Navigation is not allowed in this mode.  controller=" + controller.toString());
            }
         }
      }
      return null;
   }

   /**
    * Execute site pre controllers.
    *
    * @param theContext The request context.
    * @return Null if no redirecto specified, otherwise the ForwardAction object.
    */
   public static ForwardAction executeSitePreControllers(RequestContext theContext)
   {
      Iterator itSiteController = theContext.getSite().getPreControllers().iterator();

      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Executing site pre controllers");
      }

      while (itSiteController.hasNext())
      {
         RuntimeController controller = (RuntimeController) itSiteController.next();

         ForwardAction rfa = controller.execute(theContext);
         if (null != rfa)
         {
            // A redirect was requested during execution
            if (theContext.isNavigationAllowed())
            {
               // Immediately redirect for any one forward response.
               if (LOGGER.isDebugEnabled())
               {
                  LOGGER.debug("Controller returned a redirect: " + rfa.toString());
               }

               return rfa;
            }
            else
            {
               LOGGER.warn("Navigation is not allowed in this mode.  controller=" + controller.toString());
            }
         }
      }
      return null;
   }

   /**
    * Execute site post controllers.
    *
    * @param theContext The request context.
    */
   public static void executeSitePostControllers(RequestContext theContext)
   {
      Iterator itSiteController = theContext.getSite().getPostControllers().iterator();

      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Executing site post controllers");
      }

      while (itSiteController.hasNext())
      {
         RuntimeController controller = (RuntimeController) itSiteController.next();

         controller.execute(theContext);
      }
   }

   /**
    * Execute page post controllers.
    *
    * @param theContext The request context.
    */
   public static void executePagePostControllers(RequestContext theContext)
   {
      Iterator itPagePostController = ((BaseRequestContext) theContext).getPage().getPostControllers().iterator();

      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Executing page post controllers");
      }

      while (itPagePostController.hasNext())
      {
         RuntimeController controller = (RuntimeController) itPagePostController.next();
         controller.execute(theContext);
      }
   }
}
