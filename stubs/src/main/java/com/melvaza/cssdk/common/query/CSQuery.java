/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** A query over the files below a directory; toString() gives the text CSDir.getFiles(String, ...) takes. */
public class CSQuery {

    private final String mText;

    public CSQuery(CSSelector selector, CSConstraint constraint, CSOrderBy orderBy) {
        this(selector, (constraint == null) ? null : new CSPredicate(constraint), null, orderBy, null);
    }

    public CSQuery(CSSelector selector, CSPredicate predicate, CSTraverse traverse, CSOrderBy orderBy, CSPostFilter postFilter) {
        StringBuilder sb = new StringBuilder("(query");
        for (Object part : new Object[] { selector, predicate, traverse, orderBy, postFilter }) {
            if (part != null) {
                sb.append(" ").append(part);
            }
        }
        mText = sb.append(")").toString();
    }

    @Override
    public String toString() {
        return mText;
    }
}
