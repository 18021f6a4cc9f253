/*
 * Stand-in for the experience-center messaging service (delivery-management-service/receptor/message) that the
 * runtime's CovisintRestClient posts tracking messages to (covisint.properties, covisintforec.baseurl). It accepts
 * the client covisint.clientid / covisint.secret (Basic auth) of tenant covisint.tenantid, keeps each JSON message as
 * <covisint.root>/<id>.json and answers 201; a GET on the same address lists the kept messages.
 */
package com.covisint.receptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceptorServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String credentials = System.getProperty("covisint.clientid", "livesite") + ":" + System.getProperty("covisint.secret", "livesite");
        if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(request.getHeader("Authorization"))) {
            response.setHeader("WWW-Authenticate", "Basic");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown client");
            return;
        }
        if (request.getContentType() == null || !request.getContentType().startsWith("application/json")) {
            response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "messages are JSON");
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
            message.getJSONObject("expctr").getString("schemaType");
        } catch (JSONException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "not a message: " + e.getMessage());
            return;
        }
        if (!System.getProperty("covisint.tenantid", "livesite").equals(message.getJSONObject("expctr").optString("tenant"))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "not a tenant of this client");
            return;
        }
        int id;
        synchronized (MessageReceptorServlet.class) {
            File dir = root();
            id = dir.list().length + 1;
            Files.write(new File(dir, id + ".json").toPath(), message.toString().getBytes(StandardCharsets.UTF_8));
        }
        response.setStatus(HttpServletResponse.SC_CREATED);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("id", String.valueOf(id)).put("statusCode", 201).toString());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONArray messages = new JSONArray();
        File[] files = root().listFiles();
        Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
        for (File file : files) {
            messages.put(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(messages.toString(2));
    }

    private static File root() {
        File root = new File(System.getProperty("covisint.root", new File(System.getProperty("java.io.tmpdir"), "livesite-covisint").getPath()));
        root.mkdirs();
        return root;
    }

    private static int number(File file) {
        return Integer.parseInt(file.getName().replace(".json", ""));
    }
}
