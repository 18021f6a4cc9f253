/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

public interface CSVpathAssociatable extends CSAssociatable {

    CSVPath getVPath();
}
