/* Stand-in for the content query service client (query text), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads back the query text that the constraints write:
 * <pre>
 *   query   := primary
 *   primary := 'NOT' primary | '(' group ')' | 'CONTENT' op text | text op text
 *   group   := 'AND' | 'OR' | primary (('AND' | 'OR') primary)*
 *   op      := ':' | '=' | '!=' | '&gt;' | '&gt;=' | '&lt;' | '&lt;=' | '!:'
 *   text    := quoted with ', backslash escapes
 * </pre>
 * Within one group AND binds before OR.
 */
public class QueryParser {

    private final String mText;
    private int mPos;

    private QueryParser(String text) {
        mText = text;
    }

    public static Constraint parse(String text) {
        QueryParser parser = new QueryParser(text == null ? "" : text);
        parser.skipBlanks();
        if (parser.mPos >= parser.mText.length()) {
            return new AndConstraint(new Constraint[0]);
        }
        Constraint c = parser.primary();
        parser.skipBlanks();
        if (parser.mPos != parser.mText.length()) {
            throw parser.error("unexpected text");
        }
        return c;
    }

    static String join(String connective, Constraint[] constraints) {
        List<String> parts = new ArrayList<String>();
        for (Constraint c : constraints) {
            if (c != null) {
                parts.add(c.toString());
            }
        }
        if (parts.isEmpty()) {
            return "(" + connective + ")";
        }
        return "(" + String.join(" " + connective + " ", parts) + ")";
    }

    private Constraint primary() {
        skipBlanks();
        if (keyword("NOT")) {
            return new NotConstraint(primary());
        }
        if (peek() == '(') {
            mPos++;
            Constraint group = group();
            skipBlanks();
            expect(')');
            return group;
        }
        if (keyword("CONTENT")) {
            Operator op = operator();
            return new ContentConstraint(op, quoted());
        }
        String field = quoted();
        Operator op = operator();
        return new FieldConstraint(field, op, quoted());
    }

    private Constraint group() {
        skipBlanks();
        int start = mPos;
        if ((keyword("AND") || keyword("OR")) && peekAfterBlanks() == ')') {
            return mText.startsWith("AND", start) ? new AndConstraint(new Constraint[0]) : new OrConstraint(new Constraint[0]);
        }
        mPos = start;
        List<Constraint> ors = new ArrayList<Constraint>();
        List<Constraint> ands = new ArrayList<Constraint>();
        ands.add(primary());
        while (true) {
            skipBlanks();
            if (keyword("AND")) {
                ands.add(primary());
            } else if (keyword("OR")) {
                ors.add(ands.size() == 1 ? ands.get(0) : new AndConstraint(ands.toArray(new Constraint[0])));
                ands = new ArrayList<Constraint>();
                ands.add(primary());
            } else {
                break;
            }
        }
        Constraint last = ands.size() == 1 ? ands.get(0) : new AndConstraint(ands.toArray(new Constraint[0]));
        if (ors.isEmpty()) {
            return last;
        }
        ors.add(last);
        return new OrConstraint(ors.toArray(new Constraint[0]));
    }

    private Operator operator() {
        skipBlanks();
        String[] symbols = {">=", "<=", "!=", "!:", ":", "=", ">", "<"};
        for (String s : symbols) {
            if (mText.startsWith(s, mPos)) {
                mPos += s.length();
                return Operator.fromSymbol(s);
            }
        }
        throw error("operator expected");
    }

    private String quoted() {
        skipBlanks();
        expect('\'');
        StringBuilder buff = new StringBuilder();
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos++);
            if (c == '\\' && mPos < mText.length()) {
                buff.append(mText.charAt(mPos++));
            } else if (c == '\'') {
                return buff.toString();
            } else {
                buff.append(c);
            }
        }
        throw error("unterminated text");
    }

    private boolean keyword(String word) {
        skipBlanks();
        if (mText.startsWith(word, mPos)) {
            int end = mPos + word.length();
            if (end == mText.length() || !Character.isLetter(mText.charAt(end))) {
                mPos = end;
                return true;
            }
        }
        return false;
    }

    private char peek() {
        return mPos < mText.length() ? mText.charAt(mPos) : 0;
    }

    private char peekAfterBlanks() {
        skipBlanks();
        return peek();
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        mPos++;
    }

    private void skipBlanks() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("Invalid query at " + mPos + " (" + what + "): " + mText);
    }
}
