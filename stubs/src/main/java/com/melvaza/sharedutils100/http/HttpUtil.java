/* Stand-in for the maker's shared HTTP utility, written from the project's callers. */
package com.melvaza.sharedutils100.http;

import com.melvaza.optimost.client.OptimostClientResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Posts the form parameters that have a value, with headers, to a URL and returns the status and body. */
public class HttpUtil {

    private static final HttpUtil INSTANCE = new HttpUtil();

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    public class HTTPRequestParameters {

        private Map<String, String> mHeaders = new HashMap<String, String>();
        private Map<String, String> mParameters = new HashMap<String, String>();
        private String mURL;

        public void setHeaders(Map headers) { mHeaders = headers; }
        public void setParameters(Map parameters) { mParameters = parameters; }
        public void setURL(String url) { mURL = url; }
    }

    /** A status, a body and the messages a service put in it. */
    public static class Response {

        private final int mStatusCode;
        private final String mBody;
        private final List<OptimostClientResponse.Message> mMessages;

        public Response(int statusCode, String body, List<OptimostClientResponse.Message> messages) {
            mStatusCode = statusCode;
            mBody = body;
            mMessages = (messages == null) ? new ArrayList<OptimostClientResponse.Message>() : messages;
        }

        public int getStatusCode() { return mStatusCode; }
        public String getStatus() { return Integer.toString(mStatusCode); }
        public String getResponseBody() { return mBody; }
        public List<OptimostClientResponse.Message> getMessages() { return mMessages; }
    }

    public Response fetchPostResponse(HTTPRequestParameters request) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : request.mParameters.entrySet()) {
            if (e.getValue() == null) {
                // a parameter without a value is not sent
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(request.mURL).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        for (Map.Entry<String, String> e : request.mHeaders.entrySet()) {
            con.setRequestProperty(e.getKey(), e.getValue());
        }
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = con.getResponseCode();
        InputStream in = (status >= 400) ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                byte[] buff = new byte[4096];
                for (int n; (n = i.read(buff)) > 0;) {
                    body.write(buff, 0, n);
                }
            }
        }
        return new Response(status, body.toString("UTF-8"), null);
    }
}
