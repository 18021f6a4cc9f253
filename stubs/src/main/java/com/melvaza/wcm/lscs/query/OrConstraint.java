/* Stand-in for the content query service client (query constraints), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

import java.util.Map;

/** True when any child constraint is true (an empty Or is false). */
public class OrConstraint extends Constraint {

    private final Constraint[] mConstraints;

    public OrConstraint(Constraint[] constraints) {
        mConstraints = constraints == null ? new Constraint[0] : constraints;
    }

    @Override
    public boolean matches(Map<String, String> attributes, String content) {
        for (Constraint c : mConstraints) {
            if (c != null && c.matches(attributes, content)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return QueryParser.join("OR", mConstraints);
    }
}
