/*
 * Stand-in for the content server web app's lead list action (/iw-teamsite/action/createList), which the runtime's
 * LeadsController posts a visitor's lead list to in preview. It checks the IWAUTH session through the content server
 * stand-in and keeps each list as <cssdk.root>/.leadlists/<id>.json; a GET on the same address lists them.
 */
package com.melvaza.teamsite.action;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.impl.Repository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateListServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        CSClient client;
        try {
            client = new CSFactory().getClient(session(request), Locale.getDefault(), "iw-teamsite", null);
        } catch (CSException e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "not signed in to the content server");
            return;
        }
        String name = request.getParameter("name");
        if (name == null || name.trim().isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "a lead list needs a name");
            return;
        }
        JSONArray leads;
        try {
            leads = new JSONArray(String.valueOf(request.getParameter("leads")));
        } catch (JSONException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "leads must be a JSON array: " + e.getMessage());
            return;
        }
        JSONObject list = new JSONObject();
        synchronized (CreateListServlet.class) {
            File dir = new File(Repository.root(), ".leadlists");
            dir.mkdirs();
            int id = dir.list().length + 1;
            list.put("id", id);
            list.put("name", name);
            list.put("description", request.getParameter("description"));
            list.put("active", Boolean.parseBoolean(request.getParameter("active")));
            list.put("leads", leads);
            list.put("creator", client.getCurrentUser().getName());
            Files.write(new File(dir, id + ".json").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(list.toString());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONArray lists = new JSONArray();
        File[] files = new File(Repository.root(), ".leadlists").listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
            for (File file : files) {
                lists.put(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(lists.toString(2));
    }

    private static String session(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if ("IWAUTH".equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static int number(File file) {
        return Integer.parseInt(file.getName().replace(".json", ""));
    }
}
