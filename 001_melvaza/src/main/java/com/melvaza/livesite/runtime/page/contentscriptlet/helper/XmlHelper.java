package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;

/**
 * The type XmlHelper with some helpers for String, Node and XPath.
 */
public final class XmlHelper {

    private static final String CLASS_STRING_ESCAPE_UTILS = "org.owasp.encoder.Encode";
    private static final String CLASS_STRING_ESCAPE_UTILS_FALLBACK_1 = "org.apache.commons.text.StringEscapeUtils";
    private static final String CLASS_STRING_ESCAPE_UTILS_FALLBACK_2 = "org.apache.commons.lang3.StringEscapeUtils";
    private static final String CLASS_STRING_ESCAPE_UTILS_FALLBACK_3 = "org.apache.commons.lang.StringEscapeUtils";
    private static final String CLASS_STRING_ESCAPE_UTILS_FALLBACK_FINAL = "com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper";

    private XmlHelper() {
    }

    private static transient Log logger = LogFactory.getLog(XmlHelper.class);

    /**
     * Get node text string.
     *
     * @param parent       the parent
     * @param nodeName     the node name
     * @param defaultValue the default value
     * @return the text of the single node or the default, if node is null or value is null or empty
     */
    public static String getNodeText(Node parent, String nodeName, String defaultValue) {
        if (parent == null) {
            return defaultValue;
        }
        String result = null;
        Node node = parent.selectSingleNode(nodeName);
        if (node != null) {
            result = node.getText();
        }
        // Whitespace-only text counts as absent, but non-blank text is returned untrimmed.
        return (result == null || result.trim().isEmpty()) ? defaultValue : result;
    }


    /**
     * Get node text long value.
     *
     * @param parent       the parent
     * @param nodeName     the node name
     * @param defaultValue the default value
     * @return the long (positive or negativ) or the default value
     */
    public static long getNodeTextAsLong(Node parent, String nodeName, long defaultValue) {
        // Missing text reaches parseToLong as null, and Long.parseLong(null) throws
        // NumberFormatException, so the default is returned. Text with surrounding spaces also
        // fails to parse.
        return parseToLong(getNodeText(parent, nodeName, null), defaultValue);
    }

    /**
     * Get node text as boolean value.
     *
     * @param parent       the parent
     * @param nodeName     the node name
     * @param defaultValue the default value
     * @return the node text as boolean; true for 1, true or yes as text, false for other text, the default value if there is no text
     */
    public static boolean getNodeTextAsBoolean(Node parent, String nodeName, boolean defaultValue) {
        String text = getNodeText(parent, nodeName, null);
        if (text != null) {
            // Matching ignores case but not whitespace: " yes" is false, not the default.
            text = text.toLowerCase();
            return "1".equals(text) || "true".equals(text) || "yes".equals(text);
        }
        return defaultValue;
    }

    /**
     * Parse to positive long long.
     *
     * @param value        the value
     * @param defaultValue the default value
     * @return the  positive long value as a long, if not parsable or <= 0, defaultValue is returned
     */
    public static long toPositiveLong(String value, long defaultValue) {
        try {
            if (value != null) {
                // Zero, negative and unparsable values all map to the default, e.g. "0" or "-5"
                // give the default, "42" gives 42.
                long result = Long.parseLong(value);
                if (result <= 0) {
                    return defaultValue;
                }
                return result;
            }
        } catch (NumberFormatException ignore) {
            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * Parse to int int.
     *
     * @param value        the value
     * @param defaultValue the default value
     * @return the int or the default value if not parsable
     */
    public static int parseToInt(String value, int defaultValue) {
        try {
            // A null value also throws NumberFormatException here and yields the default.
            int result = Integer.parseInt(value);
            return result;
        } catch (NumberFormatException ignore) {
            return defaultValue;
        }
    }

    /**
     * Parse to long long.
     *
     * @param value        the value
     * @param defaultValue the default value
     * @return the long or the default value if not parsable
     */
    public static long parseToLong(String value, long defaultValue) {
        try {
            long result = Long.parseLong(value);
            return result;
        } catch (NumberFormatException ignore) {
            return defaultValue;
        }
    }

    /**
     * Keys are "class.method". A value declared by java.lang.String is a placeholder marking a
     * lookup that failed.
     */
    private static Map<String, Method> methodCache = new ConcurrentHashMap<>();

    /**
     * Clears method cache.
     */
    public static void clearMethodCache() {
        methodCache.clear();
    }

    /**
     * Gets sanitizing method.
     *
     * @param name the name
     * @return the sanitizing method
     */
    public static Method getSanitizingMethod(String name) {
        return getSanitizingMethod(name, true);
    }

    private static Method getSanitizingMethod(String name, boolean useCache) {
        String className;
        String methodName;
        // A name without a dot resolves against the first escaper class, e.g. "forHtml" gives
        // class CLASS_STRING_ESCAPE_UTILS, method "forHtml". "a.b.C.m" gives class "a.b.C", method
        // "m".
        int lastDot = name.lastIndexOf(".");
        if (lastDot > -1) {
            className = name.substring(0, lastDot);
            methodName = name.substring(lastDot + 1);
        } else {
            className = CLASS_STRING_ESCAPE_UTILS;
            methodName = name;
        }
        return getSanitizingClassMethod(className, methodName, useCache);
    }


    private static Method getSanitizingClassMethod(String className, String methodName) {
        return getSanitizingClassMethod(className, methodName, true);
    }

    private static Method getSanitizingClassMethod(String className, String methodName, boolean useCache) {
        if (className == null || methodName == null) {
            return null;
        }
        String key = className + "." + methodName;
        Method method = useCache ? methodCache.get(key) : null;

        // use dummy method to indicate not alternative found
        if (method != null && "java.lang.String".equals(method.getDeclaringClass().getName())) {
            return null;
        }
        if (method == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                // Only public methods taking a single String parameter are accepted.
                Class<?> stringClazz = cl.loadClass("java.lang.String");
                Class<?> clazz = cl.loadClass(className);
                method = clazz.getMethod(methodName, stringClazz);
                logger.info("found method for key=" + key + ": " + method);
                if (useCache) {
                    methodCache.put(key, method);
                } else {
                    // With caching off, a successful lookup drops any earlier entry for this key
                    // instead of storing it.
                    methodCache.remove(key);
                }
            } catch (Exception ignore) {
                // not found
                logger.info("Not found method for key=" + key);
                String fallbackClassName = null;
                String fallbackMethodName = null;
                // still main class?
                if (CLASS_STRING_ESCAPE_UTILS.equals(className)) {
                    // last resort / fallback_1
                    if (methodName.startsWith("forHtml") || methodName.startsWith("forCss")) {
                        fallbackClassName = CLASS_STRING_ESCAPE_UTILS_FALLBACK_1;
                        fallbackMethodName = "escapeHtml4";
                    }

                } else if (CLASS_STRING_ESCAPE_UTILS_FALLBACK_1.equals(className)) {
                    fallbackClassName = CLASS_STRING_ESCAPE_UTILS_FALLBACK_2;
                    fallbackMethodName = methodName;
                } else if (CLASS_STRING_ESCAPE_UTILS_FALLBACK_2.equals(className)) {
                    fallbackClassName = CLASS_STRING_ESCAPE_UTILS_FALLBACK_3;
                    fallbackMethodName = methodName;
                } else if (CLASS_STRING_ESCAPE_UTILS_FALLBACK_3.equals(className)) {
                    // Any other commons-lang name retries as escapeHtml in the same class. Only
                    // escapeHtml itself moves on to the local method, which ends the chain.
                    fallbackClassName = CLASS_STRING_ESCAPE_UTILS_FALLBACK_3;
                    if (!"escapeHtml".equals(methodName)) {
                        fallbackMethodName = "escapeHtml";
                    } else {
                        // last resort: simple replace, see method below;
                        fallbackClassName = CLASS_STRING_ESCAPE_UTILS_FALLBACK_FINAL;
                        fallbackMethodName = "escapeHtmlFallback";
                    }
                }
                if (fallbackClassName != null && fallbackMethodName != null) {
                    // The recursion ends because each step moves further down the chain. The
                    // result is also cached under the fallback's own key.
                    method = getSanitizingClassMethod(fallbackClassName, fallbackMethodName, true);
                }
                if (method == null) {
                    // The placeholder is cached under the original key so later lookups fail fast.
                    Method dummyMethod = getSanitizingClassMethod("java.lang.String", "concat");
                    methodCache.put(key, dummyMethod);
                    return null;
                }
                logger.info("Use fallback: method=" + fallbackClassName
                        + "." + fallbackMethodName);
                // The fallback is cached under the original key even when useCache is false.
                methodCache.put(key, method);
            }

        }
        return method;
    }


    /**
     * Escape simple  The Fallback Method on max failures of ESAPI or Apache commmons methods, if contained in classpath (no dependendency!).
     *
     * @param s the string
     * @return the given string with unsafe characters replaced by entities
     */
    public static String escapeHtmlFallback(String s) {
        // s must not be null. The capacity is at least 16 chars.
        StringBuilder out = new StringBuilder(Math.max(16, s.length()));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Non-ASCII chars become decimal references per UTF-16 unit, e.g. 'é' (233) becomes
            // "&#233;". A surrogate pair becomes two references.
            if (c > 127) {
                out.append("&#");
                out.append((int) c);
                out.append(';');
            } else {
                switch (c) {
                    case '<':
                        out.append("&lt;");
                        break;
                    case '>':
                        out.append("&gt;");
                        break;
                    case '&':
                        out.append("&amp;");
                        break;
                    case '"':
                        out.append("&quot;");
                        break;
                    case '\'':
                        out.append("&apos;");
                        break;
                    default:
                        if (c < ' ') {
                            // keep only tab and line breaks of the control characters
                            switch (c) {
                                case '\t':
                                case '\n':
                                case '\r':
                                    out.append(c);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            out.append(c);
                        }
                }
            }
        }
        return out.toString();
    }

}
