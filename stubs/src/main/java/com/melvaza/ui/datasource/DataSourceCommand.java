/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.datasource;

import com.melvaza.datasource.MapDataSource;
import com.melvaza.datasource.core.DataSourceContext;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;
import com.melvaza.ui.teamsite.auth.CSClientContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The host form's call of a data source (command iw.datasource, registered by the command registry itself):
 * makes the MapDataSource named by the parameter "class" (web app's class loader) and calls it with the
 * signed-in user's session, the parameter "vpath" as server context and the other parameters, and answers the
 * map it returns as a JSON object.
 */
public class DataSourceCommand extends AbstractCommand
{
    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        HttpServletRequest request = ((ScopeAccessPrivate) ((ContextSetPrivate) contextSet).getScopeAccess()).getRequest();
        Map<String, String> params = new HashMap<String, String>();
        for (String name : request.getParameterMap().keySet())
        {
            params.put(name, request.getParameter(name));
        }
        MapDataSource source = (MapDataSource) Class.forName(params.remove("class"), true,
            Thread.currentThread().getContextClassLoader()).getConstructor().newInstance();
        String session = contextSet.getContext(CSClientContext.class).getCSClient().getContext().getSessionString();
        Map<String, String> result = source.execute(new DataSourceContext(session, params.remove("vpath"), params));
        HttpServletResponse response = ((ContextSetPrivate) contextSet).getResponse();
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject(result).toString());
        return null;
    }
}
