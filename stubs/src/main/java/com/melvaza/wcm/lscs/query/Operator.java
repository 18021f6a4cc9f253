/* Stand-in for the content query service client (query operators), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

/**
 * Field operators. DEFAULT and EQUALS match the value as a pattern ('*' and '?' wildcards, any of
 * several comma-separated values, '~' for "no value"); the ordering operators compare numbers as
 * numbers and anything else as text (dates in the client's date format sort as text);
 * NOT_EXIST is true when the record has no such attribute.
 */
public enum Operator {
    DEFAULT(":"),
    EQUALS("="),
    NOT_EQUALS("!="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<="),
    NOT_EXIST("!:");

    /** The value that stands for "no value". */
    public static final String NULL_VALUE = "~";

    private final String mSymbol;

    Operator(String symbol) {
        mSymbol = symbol;
    }

    public String getSymbol() {
        return mSymbol;
    }

    static Operator fromSymbol(String symbol) {
        for (Operator op : values()) {
            if (op.mSymbol.equals(symbol)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Unknown operator: " + symbol);
    }

    /** Applies this operator to a record's value (null when the record has none). */
    boolean test(String actual, String expected) {
        switch (this) {
            case NOT_EXIST:
                return actual == null || actual.isEmpty();
            case NOT_EQUALS:
                return !EQUALS.test(actual, expected);
            case DEFAULT:
            case EQUALS:
                for (String alternative : expected.split(",")) {
                    String e = alternative.trim();
                    if (NULL_VALUE.equals(e) ? (actual == null || actual.isEmpty())
                        : (actual != null && Constraint.glob(e, actual))) {
                        return true;
                    }
                }
                return false;
            default:
                if (actual == null || actual.isEmpty()) {
                    return false;
                }
                int cmp = compare(actual, expected);
                switch (this) {
                    case GREATER_THAN: return cmp > 0;
                    case GREATER_THAN_OR_EQUAL: return cmp >= 0;
                    case LESS_THAN: return cmp < 0;
                    default: return cmp <= 0;
                }
        }
    }

    private static int compare(String a, String b) {
        try {
            return new java.math.BigDecimal(a.trim()).compareTo(new java.math.BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
