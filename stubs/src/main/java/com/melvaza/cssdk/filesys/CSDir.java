/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.query.CSQueryResult;

public interface CSDir extends CSFile {

    CSDir createChildDirectory(String name) throws CSException;

    CSSimpleFile createChildSimpleFile(String name) throws CSException;

    /**
     * Children of the kinds in fileTypes (bit mask: 1 directories, 2 holes, 4 simple files); those of the kinds in
     * nameRegexTypes must also match nameRegex. Sorted by sortKeys, then offset and at most max (negative: all).
     */
    CSIterator getFiles(int fileTypes, CSSortKey[] sortKeys, int nameRegexTypes, String nameRegex, int offset, int max)
            throws CSException;

    /** As the six-argument form; recursive also lists the files below the sub-directories. */
    CSIterator getFiles(int fileTypes, CSSortKey[] sortKeys, int nameRegexTypes, String nameRegex, int offset, int max,
            boolean recursive) throws CSException;

    /** Children that match a query written by CSQuery.toString(). */
    CSIterator getFiles(String query, int offset, int max) throws CSException;

    CSIterator getFiles(String query, int offset, int max, boolean recursive) throws CSException;

    CSQueryResult getRelatedAssets(String type, int offset, int max, boolean parents, boolean recursive) throws CSException;
}
