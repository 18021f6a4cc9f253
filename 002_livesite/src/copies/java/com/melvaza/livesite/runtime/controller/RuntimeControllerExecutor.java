/*
 * Runs a request's runtime controllers at five points: site and page pre controllers, controllers
 * of a submitted component, and site and page post controllers. Pre and component runs stop at the
 * first controller that returns a ForwardAction while the context allows navigation, and hand it
 * back so the caller can redirect; when navigation is not allowed the action is logged and the
 * loop goes on. Post runs ignore return values. Component runs pick controllers by name from a
 * semicolon-separated request parameter, swap in per-controller parameters and the component as
 * the current one, and restore both afterwards.
 */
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

public final class RuntimeControllerExecutor
{
    /**
     * ELEMENT_CONTROLLERS = <code>"Controllers"</code> : 
     */
    public static final String ELEMENT_CONTROLLERS = "Controllers";

    /**
     * ELEMENT_PRE = <code>"Pre"</code> : 
     */
    public static final String ELEMENT_PRE = "Pre";
    
    /**
     * ELEMENT_POST = <code>"Post"</code> : 
     */
    public static final String ELEMENT_POST = "Post";


    private static final transient Log LOGGER = LogFactory.getLog(
        RuntimeControllerExecutor.class);

    /**
     * Request parameter listing the component controllers to run, in order, separated by DELIMS.
     */
    public static final String ACTIONS = "iwPreActions";
    public static final String DELIMS = ";";


    /**
     * Only static methods; instances cannot be created.
     */
    private RuntimeControllerExecutor()
    {
    }


    /**
     * This method executes runtime component controllers that are associated with the
     * runtime component.  It executes them in the order listed in the actions request parameter.
     * @param context
     * @return Returns a forward action for the current controller
     */
    public static ForwardAction executeComponentControllers(BaseRequestContext context)
    {
        // Controllers run only for the component the request reports as submitted; for any other
        // request the method falls through and returns null.
        if (context.isSubmit(context.getComponentId()))
        {
            RuntimeComponent component = context.getPage().getComponent(context);
            if ( null == component )
            {
                // A submitted id with no matching component on the page stops the request with an
                // exception instead of being skipped.
                throw new RuntimeException ( "Component ID submitted not found on page, componentID=" +
                    context.getComponentId() + "\nRuntimePage=" +
                    context.getPage() );
            }

            String actionList = context.getParameterString(ACTIONS);
            
            // there are no actions, therefore continue.
            if ( null == actionList )
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("RuntimeController.execute: " 
                                 + ACTIONS
                                 + "= not in request. Continuing with execution of component.");
                }
                return null;
            }

            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug("Executing component controllers(" + actionList
                    + "), componentId=" + component);

            // The current component and parameter hash are saved so the finally block can restore
            // them even when a controller throws or a redirect returns early.
            RuntimeComponent originalComponent = 
                (RuntimeComponent) context.getThisComponent();
            ParameterHash originalParameters = context.getParameters();

            try
            {
                // During the run the submitted component is the current one, and the override
                // parameters below are read from it.
                context.setThisComponent(component);

                RuntimeController controller;



                // For example "save;notify" runs "save" and then "notify"; ";;save" runs only
                // "save", since StringTokenizer skips empty tokens.
                StringTokenizer tokens = new StringTokenizer(actionList, DELIMS);
                while ( tokens.hasMoreTokens() )
                {
                    String action = (String) tokens.nextToken();
                    controller = (RuntimeController) component.
                        getRuntimeController(action);
                    if ( null == controller )
                    {
                        if ( LOGGER.isDebugEnabled() )
                            LOGGER.debug(
                            "Missing Controllers/Controller for action=" +
                            action);
                        // An action name with no controller on the component is skipped rather
                        // than treated as an error.
                        continue;
                    }

                    // Each controller's parameters are built from the component's initial
                    // parameters, the request's original parameters and the component constants;
                    // every override starts again from originalParameters, not from the hash the
                    // previous controller used.
                    ParameterHash override = 
                        controller.createOverrideParameters(
                        context.getThisComponent().getInitialParameters(),
                        originalParameters,
                        context.getThisComponent().getConstants());
                    context.replaceParameters(override);

                    ForwardAction rfa = controller.execute(context);

                    // The first non-null action is returned when navigation is allowed, and the
                    // remaining actions do not run; when it is not allowed the action is dropped
                    // and the next controller runs.
                    if ( null != rfa )
                    {
                        if ( context.isNavigationAllowed() )
                        {
                            if ( LOGGER.isDebugEnabled() )
                                LOGGER.debug("Executing controller action=" +
                                    action);

                            if ( LOGGER.isDebugEnabled() )
                                LOGGER.debug("Controller returned a redirect: " +
                                    rfa.toString());

                            return rfa;
                        }
                        else
                        {
                            LOGGER.warn(
                                "Navigation is not allowed in this mode.  controller=" +
                                controller.toString());
                        }
                    }
                }
            }
            finally
            {
                // Runs on every exit path, so later rendering sees the request's own parameters
                // and component again.
                context.replaceParameters(originalParameters);
                context.setThisComponent(originalComponent);
            }
        }
        else
            if ( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug(
                    "Skipping execution of the component controller (submit not detected) for componentId=" +
                    context.getComponentId());
            }

        // Reached when no submit was detected, or when every listed controller ran without an
        // allowed redirect.
        return null;
    }



    /**
     * Executes the page pre controllers, stopping at the first allowed redirect.
     * @param context
     * @return Returns a forward action for the current controller
     */
    public static ForwardAction executePagePreControllers(RequestContext context)
    {
        Iterator itPageController;
        // Requires a BaseRequestContext; any other RequestContext fails here with a
        // ClassCastException.
        itPageController = ((BaseRequestContext) context).getPage().getPreControllers().iterator();

        if ( LOGGER.isDebugEnabled() )
            LOGGER.debug("Executing page pre controllers");

        while ( itPageController.hasNext() )
        {
            RuntimeController controller = 
                (RuntimeController) itPageController.next();
            // Controllers run in the iteration order of the page's pre controller list.
            ForwardAction rfa = controller.execute(context);
            if ( null != rfa )
            {
                if ( context.isNavigationAllowed() )
                {

                    if ( LOGGER.isDebugEnabled() )
                        LOGGER.debug("Executing page controller: " +
                            controller.toString());

                    if ( LOGGER.isDebugEnabled() )
                        LOGGER.debug("Controller returned a redirect: " +
                            rfa.toString());

                    return rfa;
                }
                else
                {
                    LOGGER.warn(
                        "Navigation is not allowed in this mode.  controller=" +
                        controller.toString());
                }
            }
        }
        // Null tells the caller that no page pre controller asked for a redirect.
        return null;
    }


    /**
     * This will iterate through the site controllers and execute the pre controller list
     * @param context
     * @return Returns a forward action for the current controller
     */
    public static ForwardAction executeSitePreControllers(RequestContext context)
    {
        RuntimeController controller;

        Iterator itSiteController;
        // Same loop at site level; the site comes from the plain RequestContext, so no cast is
        // needed.
        itSiteController = context.getSite().getPreControllers().iterator();

        if ( LOGGER.isDebugEnabled() )
            LOGGER.debug("Executing site pre controllers");

        while ( itSiteController.hasNext() )
        {
            controller = (RuntimeController) itSiteController.next();
            ForwardAction rfa = controller.execute(context);
            if ( null != rfa )
            {
                if ( context.isNavigationAllowed() )
                {
                    if ( LOGGER.isDebugEnabled() )
                        LOGGER.debug("Controller returned a redirect: " +
                            rfa.toString());

                    return rfa;
                }
                else
                {
                    LOGGER.warn(
                        "Navigation is not allowed in this mode.  controller=" +
                        controller.toString());
                }
            }
        }
        return null;
    }


    /**
     * This will iterate through the site controllers and execute the post controller list
     * @param context
     */
    public static void executeSitePostControllers(RequestContext context)
    {
        RuntimeController controller;

        Iterator itSiteController;
        itSiteController = context.getSite().getPostControllers().iterator();

        if ( LOGGER.isDebugEnabled() )
            LOGGER.debug("Executing site post controllers");

        while ( itSiteController.hasNext() )
        {
            controller = (RuntimeController) itSiteController.next();

            // The result is discarded: post controllers cannot redirect, and every one in the list
            // runs.
            controller.execute(context);
        }
    }


    /**
     * This will iterate through the page controllers and execute the post controller list
     * @param context
     */
    public static void executePagePostControllers(RequestContext context)
    {
        RuntimeController controller;

        Iterator itPagePostController;
        // Same BaseRequestContext requirement as the page pre controllers; results are discarded.
        itPagePostController = ((BaseRequestContext) context).getPage().getPostControllers().iterator();

        if ( LOGGER.isDebugEnabled() )
            LOGGER.debug("Executing page post controllers");

        while ( itPagePostController.hasNext() )
        {
            controller = (RuntimeController) itPagePostController.next();

            controller.execute(context);
        }
    }


}
