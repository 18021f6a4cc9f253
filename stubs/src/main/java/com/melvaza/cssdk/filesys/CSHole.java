/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

/** What stands in a workarea where a file of the staging area was deleted. */
public interface CSHole extends CSSimpleFile {

    int getPreviousKind();
}
