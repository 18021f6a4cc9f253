/* Stand-in for the content query service client (query constraints), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

import java.util.Map;

/** True when the wrapped constraint is false. */
public class NotConstraint extends Constraint {

    private final Constraint mConstraint;

    public NotConstraint(Constraint constraint) {
        mConstraint = constraint;
    }

    @Override
    public boolean matches(Map<String, String> attributes, String content) {
        return !mConstraint.matches(attributes, content);
    }

    @Override
    public String toString() {
        return "NOT " + mConstraint;
    }
}
