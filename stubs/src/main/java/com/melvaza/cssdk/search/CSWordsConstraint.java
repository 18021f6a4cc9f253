/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;

/** Words that a text holds: all of them or any of them. */
abstract class CSWordsConstraint extends CSConstraint {

    private final String[] mWords;
    private final boolean mAll;

    CSWordsConstraint(String[] words, boolean all) {
        mWords = words;
        mAll = all;
    }

    boolean matches(String text) {
        for (String word : mWords) {
            boolean found = text.toLowerCase().contains(word.toLowerCase());
            if (found != mAll) {
                return found;
            }
        }
        return mAll;
    }

    @Override
    boolean matches(CSSimpleFile file) throws CSException {
        return matches(text(file));
    }
}
