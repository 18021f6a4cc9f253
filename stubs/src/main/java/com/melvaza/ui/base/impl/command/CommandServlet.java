/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.impl.command;

import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.context.LocaleContext;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a UI command: mapped at /command/*, the rest of the path is the command id
 * (/iw-cc/command/iw.livesite.preview_page?vpath=...).
 * <p>
 * The commands are registered in the web app's /WEB-INF/commands.xml:
 * <pre>
 * &lt;commands&gt;
 *   &lt;forward name="error" path="/WEB-INF/jsp/error.jsp"/&gt;            (global forwards, optional)
 *   &lt;command id="iw.livesite.preview_page" class="com.melvaza.livesite.iw.servlet.preview.PagePreviewCommand"&gt;
 *     &lt;param name="dao_factory_id" value="dao.DataAccessObjectFactory"/&gt;
 *     &lt;forward name="success" path="/some/view.jsp"/&gt;
 *     &lt;forward name="visual_preview" path="/other/view.jsp" redirect="true"/&gt;
 *   &lt;/command&gt;
 * &lt;/commands&gt;
 * </pre>
 * Menus and action lists for the UI may follow the commands: see
 * {@link com.melvaza.ui.base.widget.config.UIConfig}.
 * The class gets its params through a constructor taking CommandParameters, or has a no-argument
 * constructor. A forward's path is forwarded to inside the web app, or redirected to when
 * redirect="true" (a path that starts with "/" is then taken inside the web app).
 * <p>
 * For each request the servlet makes the request's ContextSet (contexts from the request
 * parameters: vpath, locale, ...; the signed-in user's client; the ErrorContext), makes the
 * contexts the command needs, checks isAllowed (unless the command turns the check off) and
 * canHandle, executes and follows the returned forward. A forward name with no path gives a
 * plain-text answer with the name and the ErrorContext's messages; no forward means the command
 * answered the response itself.
 */
public class CommandServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(CommandServlet.class);

    /** Request attribute holding the request's ContextSet. */
    public static final String CONTEXT_SET_ATTRIBUTE = "com.melvaza.ui.base.context.ContextSet";

    /** Request attribute holding the ErrorContext, for the views. */
    public static final String ERROR_CONTEXT_ATTRIBUTE = "com.melvaza.ui.base.context.ErrorContext";

    /** Session attribute holding the ContextSet of the session's last request. */
    public static final String SESSION_CONTEXT_SET_ATTRIBUTE = "contextSet";

    /** The registry file in the web app. */
    public static final String REGISTRY = "/WEB-INF/commands.xml";

    public void init() throws ServletException
    {
        InputStream in = getServletContext().getResourceAsStream(REGISTRY);
        if (in == null)
        {
            LOG.warn("no command registry at " + REGISTRY);
            return;
        }
        try
        {
            CommandManager.instance().load(in);
            in.close();
        }
        catch (Exception e)
        {
            throw new ServletException("cannot read " + REGISTRY, e);
        }
    }

    /**
     * The ContextSet of the request, made on first call and kept in a request attribute and, as
     * the host keeps it, in the session attribute "contextSet".
     */
    public static ContextSet getOrCreateContextSet(HttpServletRequest request, HttpServletResponse response,
                                                   ServletContext servletContext)
    {
        ContextSet cs = (ContextSet) request.getAttribute(CONTEXT_SET_ATTRIBUTE);
        if (cs == null)
        {
            cs = new ContextSetPrivate(request, response);
            request.setAttribute(CONTEXT_SET_ATTRIBUTE, cs);
            request.getSession(true).setAttribute(SESSION_CONTEXT_SET_ATTRIBUTE, cs);
            request.setAttribute(ERROR_CONTEXT_ATTRIBUTE, cs.getContext(ErrorContext.class));
        }
        return cs;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String id = (request.getPathInfo() == null) ? "" : request.getPathInfo().substring(1);
        CommandManager.Entry entry = CommandManager.instance().getEntry(id);
        if (entry == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no command " + id);
            return;
        }
        ContextSet cs = getOrCreateContextSet(request, response, getServletContext());
        ErrorContext errors = cs.getContext(ErrorContext.class);
        CommandForward forward;
        try
        {
            forward = run(entry.getCommand(), cs);
        }
        catch (ContextValidationException e)
        {
            errors.addError(e.getMessage(), e);
            forward = CommandForward.ERROR;
        }
        catch (Exception e)
        {
            LOG.error("command " + id + " failed", e);
            errors.addError(String.valueOf(e.getMessage()), e);
            forward = CommandForward.ERROR;
        }
        follow(entry, forward, cs, request, response);
    }

    protected CommandForward run(Command command, ContextSet cs) throws Exception
    {
        CommandContextDescriptor[] needed = command.getNeededContexts();
        for (CommandContextDescriptor d : (needed == null) ? new CommandContextDescriptor[0] : needed)
        {
            cs.getContext(d.getContextClass(), d.getId());
        }
        if (command.doPermissionCheckOnExecute(cs))
        {
            int allowed = command.isAllowed(cs);
            if (allowed != Command.ALLOWED)
            {
                cs.getContext(ErrorContext.class).addError("command not allowed (" + allowed + ")", (Throwable) null);
                return CommandForward.ERROR;
            }
        }
        CommandForward canHandle = command.canHandle(cs, null);
        if (canHandle != null && !CommandForward.SUCCESS.equals(canHandle))
        {
            return canHandle;
        }
        return command.execute(cs);
    }

    protected void follow(CommandManager.Entry entry, CommandForward forward, ContextSet cs,
                          HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        if (forward == null)
        {
            // the command answered the response itself
            return;
        }
        CommandForward target = (forward != null && forward.getPath() == null && forward.getName() != null)
            ? CommandManager.instance().findForward(entry, forward.getName()) : forward;
        if (target == null || target.getPath() == null || target.getPath().length() == 0)
        {
            answerPlain(forward, cs, response);
            return;
        }
        String path = target.getPath() + query(target.getParameters(), target.getPath().contains("?"));
        if (target.isRedirect())
        {
            boolean inApp = target.isContextRelative() && path.startsWith("/");
            // the session id goes only into a URL of this web app
            response.sendRedirect(inApp ? response.encodeRedirectURL(request.getContextPath() + path) : path);
        }
        else
        {
            request.getRequestDispatcher(path).forward(request, response);
        }
    }

    private static String query(Map<String, String> params, boolean hasQuery) throws IOException
    {
        StringBuilder q = new StringBuilder();
        if (params != null)
        {
            for (Map.Entry<String, String> p : params.entrySet())
            {
                q.append(q.length() == 0 && !hasQuery ? '?' : '&').append(URLEncoder.encode(p.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        }
        return q.toString();
    }

    /**
     * The forward name and the messages, as plain text, when the registry has no path for it.
     */
    protected void answerPlain(CommandForward forward, ContextSet cs, HttpServletResponse response)
        throws IOException
    {
        ErrorContext errors = cs.getContext(ErrorContext.class);
        if (CommandForward.ERROR.equals(forward))
        {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("forward: " + forward);
        for (ErrorContext.Error e : errors.getErrors())
        {
            out.println((e.isInfo() ? "info: " : "error: ") + e.getMessage(cs.getContext(LocaleContext.class).getLocale()));
        }
        out.flush();
    }
}
