/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

import java.util.ArrayList;
import java.util.List;

/** The attributes a query returns. */
public class CSSelector {

    private final List<CSSelectorAttribute> mAttributes = new ArrayList<CSSelectorAttribute>();

    public CSSelector(CSSelectorAttribute[] attributes) {
        if (attributes != null) {
            for (CSSelectorAttribute a : attributes) {
                mAttributes.add(a);
            }
        }
    }

    public void addAttribute(CSSelectorAttribute attribute) {
        mAttributes.add(attribute);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(select");
        for (CSSelectorAttribute a : mAttributes) {
            sb.append(" ").append(a);
        }
        return sb.append(")").toString();
    }
}
