/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;

public class CSPhraseConstraint extends CSConstraint {

    private final String mPhrase;

    public CSPhraseConstraint(String phrase) {
        mPhrase = phrase;
    }

    @Override
    boolean matches(CSSimpleFile file) throws CSException {
        return text(file).contains(mPhrase.toLowerCase());
    }
}
