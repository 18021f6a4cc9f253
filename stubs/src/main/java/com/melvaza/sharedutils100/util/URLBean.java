/* Stand-in for the maker's shared URL builder, written from the project's callers. */
package com.melvaza.sharedutils100.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A URL and its query parameters; setParameter replaces, addParameter appends; toString writes the URL. */
public class URLBean {

    private final String mBase;
    private final List<String[]> mParameters = new ArrayList<String[]>();

    public URLBean(byte[] url) {
        this(new String(url, StandardCharsets.UTF_8));
    }

    public URLBean(String url) {
        int q = url.indexOf('?');
        mBase = (q < 0) ? url : url.substring(0, q);
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    mParameters.add(new String[] {decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))});
                }
            }
        }
    }

    public void addParameter(String name, String value) {
        mParameters.add(new String[] {name, value});
    }

    public void setParameter(String name, String value) {
        mParameters.removeIf(p -> p[0].equals(name));
        addParameter(name, value);
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(mBase);
        char sep = '?';
        for (String[] p : mParameters) {
            buff.append(sep).append(encode(p[0])).append('=').append(encode(p[1]));
            sep = '&';
        }
        return buff.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
