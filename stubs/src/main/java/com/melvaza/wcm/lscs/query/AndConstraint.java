/* Stand-in for the content query service client (query constraints), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

import java.util.Map;

/** True when every child constraint is true (an empty And is true). */
public class AndConstraint extends Constraint {

    private final Constraint[] mConstraints;

    public AndConstraint(Constraint[] constraints) {
        mConstraints = constraints == null ? new Constraint[0] : constraints;
    }

    @Override
    public boolean matches(Map<String, String> attributes, String content) {
        for (Constraint c : mConstraints) {
            if (c != null && !c.matches(attributes, content)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return QueryParser.join("AND", mConstraints);
    }
}
