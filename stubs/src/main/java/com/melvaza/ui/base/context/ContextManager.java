/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.context;

import com.melvaza.ui.base.impl.command.CommandServlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the ContextSet of a request (the one the command servlet made, else a new one).
 */
public class ContextManager
{
    public static ContextSet getContextSetFromRequest(HttpServletRequest request)
    {
        return CommandServlet.getOrCreateContextSet(request, null, request.getServletContext());
    }
}
