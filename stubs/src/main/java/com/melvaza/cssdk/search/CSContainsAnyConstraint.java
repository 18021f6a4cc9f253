/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

public class CSContainsAnyConstraint extends CSWordsConstraint {

    public CSContainsAnyConstraint(String[] words) {
        super(words, false);
    }
}
