package com.melvaza.livesite.common.xml;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.dom4j.DocumentHelper;

/**
 * Helpers for building XPath 1.0 expressions from values.
 */
public final class XpathUtils {

    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";

    private XpathUtils() {
    }

    /**
     * Escapes a value as an XPath 1.0 string literal, quotes included. XPath 1.0 has no escape
     * inside a literal: a value with an apostrophe is double-quoted, and one with both kinds of
     * quote is joined by concat(), e.g. concat('a', "'", 'b"c').
     */
    public static String escape(Object value) {
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        return text.indexOf('"') < 0 ? "\"" + text + "\"" : "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    /**
     * XPath 1.0 has no lower-case function: gives the translate() call that lower-cases the
     * given expression, e.g. translate(., 'AB..', 'ab..').
     */
    public static String lowerCaseFunction(String expression) {
        return "translate(" + expression + ", '" + UPPER + "', '" + LOWER + "')";
    }

    /**
     * Tells whether a (URL-encoded) alias, once decoded, can be compared in an XPath expression
     * as a single-quoted literal.
     */
    public static boolean isValidXPath(String value) throws UnsupportedEncodingException {
        if (value == null) {
            return false;
        }
        try {
            String decoded = URLDecoder.decode(value, "UTF-8");
            DocumentHelper.createXPath("//alias[. = '" + decoded + "']");
            return true;
        } catch (IllegalArgumentException e) {
            // a malformed %-escape, or an alias that breaks the expression (InvalidXPathException)
            return false;
        }
    }
}
