/*
 * Debugging actions for the controller layer. dumpContext writes an HTML page straight into the
 * servlet response, showing the context, a second context looked up from the request, the runtime
 * page, the site and the servlet request fields. The other actions log the context, put a marker
 * parameter into it, or build a redirect from a URL parameter. Each method works only from the
 * RequestContext it is given and returns a ForwardAction or null. The only shared state is the
 * static logger. Every text value shown in the dump page passes through escape before it is
 * embedded in HTML.
 */
package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.StopForwardAction;
import com.melvaza.livesite.common.web.URLRedirectForwardAction;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state, so one instance can serve any number of calls.
 */
public class DebugController
{
    /**
     * Logger
     */
    private static final transient Log LOGGER = LogFactory.getLog(DebugController.class);

    /**
     * Used for each text value in the dump page. String.valueOf turns null into the text "null"
     * before escaping, so a null request field prints as null instead of failing. Markup such as <
     * in a query string is shown literally.
     */
    private static String escape(Object value)
    {
        return StringEscapeUtils.escapeHtml(String.valueOf(value));
    }

    /**
     * <pre>
     *
     *   Component Type: Controller
     *   Method: dumpContext
     *   API/Component: DebugController
     *   Description: Dumps the contents of the context to the response for debugging purposes
     *
     *   Interface Requirements
     *   Inputs:
     *      context - a RequestContext
     *   Outputs:
     *      StopForwardAction
     *   
     * </pre>
     */
    public ForwardAction dumpContext(RequestContext context) throws IOException
    {
        ServletOutputStream output = null;
        // The stream is taken once, and the sections below are printed into it in order, so the
        // page is built up as the method runs.
        output = context.getResponse().getOutputStream();
        context.getResponse().setContentType("text/html");
        // Content type and status are set before anything is printed, because headers can no
        // longer change once the stream has flushed.
        context.getResponse().setStatus(200);

        output.print("<html><head><title>DEBUG</title></head><body>");

        output.println("<h3>RequestContext</h3>");
        output.print("<table border='1' width='100%'><tr><td><pre>");
        output.print(escape(context.toString()));
        output.println("</pre></td></tr></table>");

        // May be null. In that case both the Request Context section and the Site section print
        // null.
        RequestContext rctx = RequestUtils.getRequestContext(context.getRequest());

        output.println("<h3>Request Context</h3>");
        output.print("<table border='1' width='100%'><tr><td><pre>");
        if (null == rctx)
        {
            output.println("null");
        }
        else
        {
            // defaultString turns null ids and names into empty text, so a missing value shows as
            // an empty field rather than as "null".
            output.println("ComponenId=" + escape(StringUtils.defaultString(rctx.getComponentId())));
            output.println("PageName=" + escape(StringUtils.defaultString(rctx.getPageName())));
            output.println("RedirectUrl=" + escape(StringUtils.defaultString(rctx.getRedirectUrl())));
            output.println("Session=" + escape(StringUtils.defaultString(rctx.getSession().toString())));
        }
        output.println("</pre></td></tr></table>");

        output.println("<h3>Page</h3>");
        output.print("<table border='1' width='100%'><tr><td><pre>");
        // The page is read through a cast to BaseRequestContext, so the context must be that type;
        // any other implementation fails here with a ClassCastException.
        if (null == ((BaseRequestContext) context).getPage())
        {
            output.println("null");
        }
        else
        {
            RuntimePage rp = ((BaseRequestContext) context).getPage();
            output.println("PageType=" + escape(rp.getPageLayoutConfigInfo().getPageTypeId()));
            try
            {
                output.println("PageTokens=");
                // Tokens are emitted into an in-memory writer first, so their whole text can be
                // escaped in one pass before it reaches the response.
                StringWriter tokens = new StringWriter();
                PrintWriter tokenWriter = new PrintWriter(tokens, true);
                rp.getPageTokens().emit(tokenWriter);
                tokenWriter.flush();
                output.print(escape(tokens.toString()));
            }
            catch (Exception e)
            {
                // A failure while emitting tokens ends the dump with an unchecked exception; the
                // earlier sections are already in the output stream.
                throw new RuntimeException(e);
            }
        }
        output.println("</pre></td></tr></table>");

        // The site comes from the looked-up context, not from the context argument.
        EndUserSite site = (null == rctx) ? null : rctx.getSite();
        output.println("<h3>Site</h3>");
        output.print("<table border='1' width='100%'><tr><td><pre>");
        if (null == site)
        {
            output.println("null");
        }
        else
        {
            output.println(escape(site.toString()));
        }
        output.println("</pre></td></tr></table>");

        output.println("<h3>Request</h3>");
        output.print("<table border='1' width='100%'><tr><td><pre>");
        if (null == context.getRequest())
        {
            output.println("null");
        }
        else
        {
            HttpServletRequest r = context.getRequest();

            output.println("Auth-Type: " + escape(r.getAuthType()));
            output.println("Character-Encoding: " + escape(r.getCharacterEncoding()));
            // Numeric fields are printed unescaped; the servlet API reports -1 here when the
            // length is unknown.
            output.println("Content-Length: " + r.getContentLength());
            output.println("Content-Type: " + escape(r.getContentType()));
            output.println("Content-Path: " + escape(r.getContextPath()));

            output.println("Method: " + escape(r.getMethod()));
            output.println("PathInfo: " + escape(r.getPathInfo()));
            output.println("PathTranslated: " + escape(r.getPathTranslated()));
            output.println("Protocol: " + escape(r.getProtocol()));
            output.println("QueryString: " + escape(r.getQueryString()));
            output.println("RemoteAddr: " + escape(r.getRemoteAddr()));
            output.println("RemoteHost: " + escape(r.getRemoteHost()));
            output.println("RemoteUser: " + escape(r.getRemoteUser()));
            output.println("RequestedSessionId: " + escape(r.getRequestedSessionId()));
            output.println("RequestURI: " + escape(r.getRequestURI()));
            output.println("Scheme: " + escape(r.getScheme()));
            output.println("ServerName: " + escape(r.getServerName()));
            output.println("ServerPort: " + r.getServerPort());
            output.println("ServletPath: " + escape(r.getServletPath()));

        }
        output.println("</pre></td></tr></table>");

        output.print("</body></html>");
        // Flushing sends the finished page to the client.
        output.flush();

        return new StopForwardAction();
    }

    /**
     * <pre>
     *
     *   Component Type: Controller
     *   Method: helloWorld
     *   API/Component: DebugController
     *   Description: Puts a hello world debug parameter into the context.
     *
     *   Interface Requirements
     *   Inputs:
     *      context - a RequestContext
     *   Outputs:
     *      Hello World - debug parameter
     *   
     * </pre>
     */
    public ForwardAction helloWorld(RequestContext context)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Executing DebugController.nop");
        }
        // Stores the text Hello World under the parameter key DebugController; returning null
        // yields no forward action.
        context.getParameters().put("DebugController", "Hello World");
        return null;
    }

    /**
     * <pre>
     *
     *   Component Type: Controller
     *   Method: controllerDebug
     *   API/Component: Debugging
     *   Description: Writes the RequestContext.toString() to the logger when debug logging is enabled.
     *
     *   Interface Requirements
     *   Inputs:
     *      context - a RequestContext
     *   Outputs:
     *      Nothing
     *   
     * </pre>
     */
    public ForwardAction controllerDebug(RequestContext context)
    {
        // Checking the level first avoids building context.toString() when debug logging is off.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Executing Debugging.controllerDebug");
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");

        }
        return null;
    }

    /**
     * <pre>
     *
     *   Component Type: Controller
     *   Method: controllerUrlRedirect
     *   API/Component: Debugging
     *   Description: Redirect to url from parameter URL.
     *
     *   Parameters supported:
     *   <ul>
     *      <li>URL - the URL to redirect to</li>
     *   </ul>
     *
     *   Interface Requirements
     *   Inputs:
     *      context - a RequestContext
     *   Outputs:
     *      URLRedirectForwardAction if URL parameter is present and valid
     *   
     * </pre>
     */
    public ForwardAction controllerUrlRedirect(RequestContext context)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Executing Debugging.controllerUrlRedirect");
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");
        }
        ForwardAction fact = null;
        // Null only when the URL parameter is absent; an empty or malformed value still goes to
        // the parser below.
        String redirect = context.getParameterString("URL");
        if (null != redirect)
        {
            try
            {
                // java.net.URL needs an absolute URL with a known protocol. A value such as /home
                // has none, so it throws MalformedURLException and leaves fact null.
                URL url = new URL(redirect);
                fact = new URLRedirectForwardAction(url);
            }
            catch (Exception e)
            {
                // Parse failures are logged only at debug level, so under normal logging a bad URL
                // parameter gives no message.
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Unable to parse URL: " + redirect, e);
                }
            }
        }
        else
        {
            // Unlike a bad value, a missing parameter is reported at warn level whatever the debug
            // setting.
            LOGGER.warn("DebugController.controllerUrlRedirect missing 'URL' param.");
        }

        // Null when no redirect could be built, whether the URL was missing or unparseable.
        return fact;
    }
}
