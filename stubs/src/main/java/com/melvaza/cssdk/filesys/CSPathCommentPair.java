/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

public class CSPathCommentPair {

    private final CSAreaRelativePath mPath;
    private final String mComment;

    public CSPathCommentPair(CSAreaRelativePath path, String comment) {
        mPath = path;
        mComment = comment;
    }

    public CSAreaRelativePath getAreaRelativePath() {
        return mPath;
    }

    public String getComment() {
        return mComment;
    }
}
