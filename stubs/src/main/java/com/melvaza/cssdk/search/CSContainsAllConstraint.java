/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

public class CSContainsAllConstraint extends CSWordsConstraint {

    public CSContainsAllConstraint(String[] words) {
        super(words, true);
    }
}
