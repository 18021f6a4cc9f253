/*
 * Stand-in for Twitter's status update (statuses/update), which social.impl.TwitterService posts to (form parameter
 * status, address livesite.twitter.url). It refuses a missing status, one over 280 characters and a duplicate of a
 * kept one (403 with Twitter's error codes 170, 186, 187), keeps each status as <twitter.root>/<id>.json and answers
 * it; a GET on the same address lists the kept statuses, newest first.
 */
package com.twitter.statuses;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusUpdateServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * No OAuth signature is checked, unlike Twitter, which refuses an unauthenticated post.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        String text = request.getParameter("status");
        if (text == null || text.trim().isEmpty()) {
            refuse(response, 170, "Missing required parameter: status.");
            return;
        }
        // Counts plain code points, unlike Twitter, which counts any link as 23 and many CJK
        // characters as 2.
        if (text.codePointCount(0, text.length()) > 280) {
            refuse(response, 186, "Tweet needs to be a bit shorter.");
            return;
        }
        JSONObject status;
        synchronized (StatusUpdateServlet.class) {
            for (File file : statuses()) {
                if (text.equals(read(file).getString("text"))) {
                    refuse(response, 187, "Status is a duplicate.");
                    return;
                }
            }
            File dir = root();
            int id = dir.list().length + 1;
            // Ids here simply count up from 1, unlike Twitter's large unique ids, and the answer
            // lacks most fields of a Twitter tweet.
            status = new JSONObject().put("id_str", String.valueOf(id)).put("text", text).put("created_at", new Date().toString());
            Files.write(new File(dir, id + ".json").toPath(), status.toString().getBytes(StandardCharsets.UTF_8));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(status.toString());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONArray timeline = new JSONArray();
        File[] files = statuses();
        for (int i = files.length - 1; i >= 0; i--) {
            timeline.put(read(files[i]));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(timeline.toString(2));
    }

    private static void refuse(HttpServletResponse response, int code, String message) throws IOException {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("errors",
                new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString());
    }

    private static File[] statuses() {
        File[] files = root().listFiles();
        Arrays.sort(files, (a, b) -> Integer.compare(Integer.parseInt(a.getName().replace(".json", "")),
                Integer.parseInt(b.getName().replace(".json", ""))));
        return files;
    }

    private static JSONObject read(File file) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static File root() {
        File root = new File(System.getProperty("twitter.root", new File(System.getProperty("java.io.tmpdir"), "livesite-twitter").getPath()));
        root.mkdirs();
        return root;
    }
}
