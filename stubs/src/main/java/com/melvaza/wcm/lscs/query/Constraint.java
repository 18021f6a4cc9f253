/* Stand-in for the content query service client (query constraints), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

import java.util.Map;

/**
 * A query constraint. Its toString() is the query text the client parses back with
 * {@link QueryParser}; {@link #matches(Map, String)} evaluates it on one record.
 */
public abstract class Constraint {

    /**
     * @param attributes the record's attributes (name to value)
     * @param content the record's text content
     */
    public abstract boolean matches(Map<String, String> attributes, String content);

    /** Quotes a value for the query text. */
    static String quote(String value) {
        StringBuilder buff = new StringBuilder("'");
        String v = value == null ? "" : value;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\'' || c == '\\') {
                buff.append('\\');
            }
            buff.append(c);
        }
        return buff.append('\'').toString();
    }

    /** Glob match with '*' (any run of characters) and '?' (one character), ignoring case. */
    static boolean glob(String pattern, String text) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(regex.toString(),
            java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(text).matches();
    }
}
