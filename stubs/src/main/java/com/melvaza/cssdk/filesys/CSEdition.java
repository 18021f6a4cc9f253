/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public interface CSEdition extends CSArea {

    void delete(boolean force) throws CSException;
}
