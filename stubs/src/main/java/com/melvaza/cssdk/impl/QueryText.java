/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;

/**
 * Reads the text of a CSQuery: (query (select ...) (where C) (traverse C) (order "attr" asc|desc ...) (filter C)),
 * C being (and C...), (or C...), (not C), (eq|ne std|ea "attr" "value") or (matches std "attr" "regex"). Standard
 * attributes: kind, name, vpath, size, modified (milliseconds).
 */
public class QueryText {

    private final Object mTree;

    public QueryText(String text) throws CSException {
        List<Object> items = new ArrayList<Object>();
        int end = parse(text, 0, items);
        if (items.size() != 1 || !text.substring(end).trim().isEmpty()) {
            throw new CSException(7, "cannot read query " + text);
        }
        mTree = items.get(0);
    }

    /** Reads items into list up to a closing parenthesis or the end; gives the position after it. */
    private static int parse(String s, int i, List<Object> list) throws CSException {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                List<Object> sub = new ArrayList<Object>();
                i = parse(s, i + 1, sub);
                list.add(sub);
            } else if (c == ')') {
                return i + 1;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    sb.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
                }
                list.add(new StringBuilder(sb));
                i++;
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "()\"".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                String word = s.substring(start, i);
                list.add(word.equals("null") ? null : word);
            }
        }
        return i;
    }

    private List<?> part(String name) {
        for (Object o : (List<?>) mTree) {
            if (o instanceof List && !((List<?>) o).isEmpty() && name.equals(((List<?>) o).get(0))) {
                return (List<?>) o;
            }
        }
        return null;
    }

    /** The files that the where and filter parts match, in the order of the order part. */
    public List<CSFile> select(List<CSFile> files) throws CSException {
        List<?> where = part("where");
        List<?> filter = part("filter");
        List<CSFile> found = new ArrayList<CSFile>();
        for (CSFile f : files) {
            if ((where == null || where.size() < 2 || test(where.get(1), f))
                    && (filter == null || filter.size() < 2 || test(filter.get(1), f))) {
                found.add(f);
            }
        }
        List<?> order = part("order");
        if (order != null) {
            Comparator<CSFile> cmp = null;
            for (int i = 1; i + 1 < order.size(); i += 2) {
                final String attr = String.valueOf(order.get(i));
                Comparator<CSFile> c = (a, b) -> compare(value("std", attr, a), value("std", attr, b));
                c = "desc".equals(order.get(i + 1)) ? c.reversed() : c;
                cmp = (cmp == null) ? c : cmp.thenComparing(c);
            }
            if (cmp != null) {
                found.sort(cmp);
            }
        }
        return found;
    }

    static int compare(String a, String b) {
        if (a == null || b == null) {
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        }
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    static String value(String info, String attr, CSFile f) {
        if ("ea".equals(info)) {
            return (f instanceof FsSimpleFile) ? ((FsSimpleFile) f).getExtendedAttribute(attr).getValue() : null;
        }
        switch (attr) {
        case "kind":
            return Integer.toString(((FsNode) f).getKind());
        case "name":
            return ((FsNode) f).getName();
        case "vpath":
            return f.getVPath().toString();
        case "size":
            return Long.toString(((FsNode) f).getFile().length());
        case "modified":
            return Long.toString(((FsNode) f).getFile().lastModified());
        default:
            return null;
        }
    }

    private static boolean test(Object node, CSFile f) throws CSException {
        if (!(node instanceof List) || ((List<?>) node).isEmpty()) {
            throw new CSException(7, "cannot read query condition " + node);
        }
        List<?> c = (List<?>) node;
        String op = String.valueOf(c.get(0));
        switch (op) {
        case "and":
        case "or":
            for (Object sub : c.subList(1, c.size())) {
                if (test(sub, f) != op.equals("and")) {
                    return !op.equals("and");
                }
            }
            return op.equals("and");
        case "not":
            return !test(c.get(1), f);
        case "matches":
            String v = value(String.valueOf(c.get(1)), String.valueOf(c.get(2)), f);
            return v != null && java.util.regex.Pattern.compile(String.valueOf(c.get(3))).matcher(v).find();
        default:
            String expected = (c.get(3) == null) ? null : c.get(3).toString();
            int cmp = compare(value(String.valueOf(c.get(1)), String.valueOf(c.get(2)), f), expected);
            switch (op) {
            case "eq":
                return cmp == 0;
            case "ne":
                return cmp != 0;
            case "gt":
                return cmp > 0;
            case "ge":
                return cmp >= 0;
            case "lt":
                return cmp < 0;
            case "le":
                return cmp <= 0;
            default:
                throw new CSException(7, "unknown query operator " + op);
            }
        }
    }
}
