/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/**
 * A condition on a file's attributes. toString() gives its text form, which CSDir.getFiles(String, ...) reads:
 * (eq std "kind" "2"), (ne ea "G11N/Locale" "fr"), (matches std "name" ".*\\.page"), (and ...), (or ...), (not ...).
 */
public abstract class CSConstraint {

    static String quote(String s) {
        return (s == null) ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String join(String op, CSConstraint[] constraints) {
        StringBuilder sb = new StringBuilder("(").append(op);
        for (CSConstraint c : constraints) {
            sb.append(" ").append(c);
        }
        return sb.append(")").toString();
    }

    @Override
    public abstract String toString();
}
