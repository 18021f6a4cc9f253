/* Stand-in for the content query service client (query constraints), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

import java.util.Map;

/**
 * Matches the text of a record. A quoted term is a phrase (with '*' wildcards) that must occur
 * in the text; an unquoted term is a word. EQUALS and DEFAULT mean "occurs".
 */
public class ContentConstraint extends Constraint {

    private final Operator mOperator;
    private final String mTerm;

    public ContentConstraint(String term) {
        this(Operator.DEFAULT, term);
    }

    public ContentConstraint(Operator operator, String term) {
        mOperator = operator == null ? Operator.DEFAULT : operator;
        mTerm = term == null ? "" : term;
    }

    @Override
    public boolean matches(Map<String, String> attributes, String content) {
        String term = mTerm.trim();
        if (term.length() > 1 && term.startsWith("\"") && term.endsWith("\"")) {
            term = term.substring(1, term.length() - 1);
        }
        String text = content == null ? "" : content;
        boolean found = glob("*" + term + "*", text);
        return mOperator == Operator.NOT_EQUALS ? !found : found;
    }

    @Override
    public String toString() {
        return "CONTENT" + mOperator.getSymbol() + quote(mTerm);
    }
}
