/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public interface CSStore extends CSNode {

    CSBranch[] getBranches() throws CSException;
}
