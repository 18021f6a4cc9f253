/*
 * Runs a page's pre controllers for a request. When the Segments parameter is a non-empty string,
 * the rules engine's setSegments runs first. The first controller that returns an action while
 * navigation is allowed ends the chain and that action is returned. The class has only static
 * methods and cannot be instantiated.
 */
package com.melvaza.livesite.runtime.controller;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Iterates through page pre controllers and executes them.
 * 
 */
public final class PreviewControllerExecutor extends RuntimeControllerExecutor {

	private static final transient Log LOGGER = LogFactory.getLog(RuntimeControllerExecutor.class);

	private static final String ATTR_DOENABLESEGMENTS = "doEnableSegments";
	/**
	 * The rules engine controller is named by class and method strings, and a RuntimeController is
	 * built from them below.
	 */
	private static final String ATTR_RULSENGINE_CONTROLLER_NAME = "com.melvaza.livesite.runtime.controller.impl.RulesEngineController";
	private static final String ATTR_RULSENGINE_CONTROLLER_METHOD = "setSegments";
	/**
	 * Defines action constants and delimiters.
	 */
	public static final String	ACTIONS	= "iwPreActions";
	public static final String	DELIMS	= ";";
	
	private PreviewControllerExecutor() {
		// hide default constructor
	}

	@SuppressWarnings("unchecked")
	public static ForwardAction executePagePreControllers(RequestContext context) {
		Object segmentNames = context.getRequest()
				.getParameter("Segments");

		// A missing or empty Segments parameter skips the segment step entirely.
		if (segmentNames != null && segmentNames.getClass().equals(String.class) && !segmentNames.equals("") ) {
			// enable the requested segments through the rules engine controller
			RuntimeController segmentEnablingController = new
				RuntimeController(ATTR_RULSENGINE_CONTROLLER_NAME,ATTR_RULSENGINE_CONTROLLER_METHOD);
			// If the segment step yields an allowed action, the page's pre controllers never run.
			ForwardAction rfa = executeController(context,segmentEnablingController);
			if (null != rfa) {
				return rfa;
			}
		}
			// The context must be a BaseRequestContext, because the page and its pre controllers
			// are reached through that cast.
			Iterator itPageController = ((BaseRequestContext) context)
				.getPage().getPreControllers().iterator();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing site pre controllers");
		}
		
		RuntimeController controller;
		ForwardAction rfa;

		// Controllers run in the order the page lists them, and the loop stops at the first one to
		// return an allowed action.
		while (itPageController.hasNext()) {
			controller = (RuntimeController) itPageController.next();
			rfa = executeController(context, controller);
			if (null != rfa) {
				return rfa;
			}
		}

		// Null means no controller produced an allowed action.
		return null;
	}

			/**
			 * Returns a controller's action only when the context allows navigation. Otherwise the
			 * action is dropped with a warning and null is returned, so the caller moves on to the
			 * next controller.
			 */
			public static ForwardAction executeController(RequestContext context, RuntimeController controller) {
					ForwardAction rfa = controller.execute(context);
					if (null != rfa) {
						if (context.isNavigationAllowed()) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Controller returned a redirect: "	+ rfa.toString());
							}
							return rfa;
						} else {
							LOGGER.warn("Navigation is not allowed in this mode.  controller=" + controller.toString());
						}
					}
					return null;
	}

}
