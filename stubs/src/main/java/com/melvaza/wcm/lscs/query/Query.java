/* Stand-in for the content query service client (query), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A query: a content constraint and a field constraint, both of which must hold. Its toString() is
 * the query text that Client.getDocuments takes. The last argument (sort order) may be null.
 */
public class Query {

    private final List<Constraint> mConstraints = new ArrayList<Constraint>();
    private final Object mSort;

    public Query(Constraint constraint, Object sort) {
        this(constraint, null, sort);
    }

    public Query(Constraint contentConstraint, Constraint fieldConstraint, Object sort) {
        if (contentConstraint != null) {
            mConstraints.add(contentConstraint);
        }
        if (fieldConstraint != null) {
            mConstraints.add(fieldConstraint);
        }
        mSort = sort;
    }

    public Object getSort() {
        return mSort;
    }

    @Override
    public String toString() {
        if (mConstraints.size() == 1) {
            return mConstraints.get(0).toString();
        }
        return QueryParser.join("AND", mConstraints.toArray(new Constraint[0]));
    }
}
