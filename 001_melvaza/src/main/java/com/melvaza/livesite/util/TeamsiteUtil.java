/*
 * Works out which UI variant a servlet request belongs to by fetching a WhichUIContext from the
 * request's context set. getUiContext falls back to "ccpro" when no context can be had, and the
 * two boolean checks compare that string exactly. So a request whose context fails validation
 * counts as CCPro and never as CCStd.
 */
package com.melvaza.livesite.util;

import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.impl.command.CommandServlet;
import com.melvaza.ui.teamsite.access.WhichUIContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A set of utility functions for both CCPro and CCStd.
 */
public final class TeamsiteUtil
{
	private TeamsiteUtil(){}

	/**
	 * Get WhichUIContext.
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	public static WhichUIContext getWhichUiContext(HttpServletRequest request, HttpServletResponse response){
		WhichUIContext ctx = null;
		// A ContextValidationException is swallowed and ctx stays null, so callers must cope with
		// a null result; getUiContext does this by defaulting.
		try
		{
			ContextSet contextSet = CommandServlet.getOrCreateContextSet(request, response, request.getSession().getServletContext());
			ctx = contextSet.getContext(WhichUIContext.class, true);
		}
		catch (ContextValidationException e)
		{
		}
		return ctx;
	}

	/**
	 * Get UI Context.
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	public static String getUiContext(HttpServletRequest request, HttpServletResponse response) {
		WhichUIContext ctx = getWhichUiContext(request, response);
		return ctx != null ? ctx.getWhichUI() : "ccpro";
	}

	public static boolean isCcStd(HttpServletRequest request, HttpServletResponse response){
		// This is a case-sensitive exact match: "CCSTD" or a missing context (which yields
		// "ccpro") both give false.
		return getUiContext(request, response).equals("ccstd");
	}

	public static boolean isCcPro(HttpServletRequest request, HttpServletResponse response){
		return getUiContext(request, response).equals("ccpro");
	}

}
