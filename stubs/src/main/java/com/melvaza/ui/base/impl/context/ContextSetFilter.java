/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.impl.context;

import com.melvaza.ui.base.impl.command.CommandServlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the request's ContextSet before the request goes on, as the host does for the pages of a
 * signed-in user (a request of an existing session), so that the session attribute "contextSet"
 * holds the set of the current request.
 */
public class ContextSetFilter implements Filter
{
    public void init(FilterConfig config)
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if (((HttpServletRequest) request).getSession(false) != null)
        {
            CommandServlet.getOrCreateContextSet((HttpServletRequest) request, (HttpServletResponse) response,
                request.getServletContext());
        }
        chain.doFilter(request, response);
    }

    public void destroy()
    {
    }
}
