/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public interface CSWorkarea extends CSArea {

    CSDir createDirectory(CSAreaRelativePath path) throws CSException;

    CSSubmitResult submitDirect(String comment, String info, CSPathCommentPair[] files, int flags) throws CSException;

    CSUpdateResult update(CSAreaRelativePath[] paths, CSArea source, int flags) throws CSException;

    void delete() throws CSException;
}
