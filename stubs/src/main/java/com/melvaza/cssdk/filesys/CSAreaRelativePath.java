/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

/** A path inside an area, without a leading slash. */
public class CSAreaRelativePath extends CSVPath {

    public CSAreaRelativePath(String path) {
        super(path == null ? "" : path.replaceFirst("^/+", ""));
    }

    @Override
    public CSAreaRelativePath concat(String path) {
        return new CSAreaRelativePath(isEmpty() ? path : toString() + "/" + path);
    }

    public boolean contains(CSAreaRelativePath other) {
        return other != null && (isEmpty() || other.toString().equals(toString()) || other.toString().startsWith(toString() + "/"));
    }

    @Override
    public CSAreaRelativePath getParentPath() {
        int slash = mPath.lastIndexOf('/');
        return new CSAreaRelativePath((slash < 0) ? "" : mPath.substring(0, slash));
    }

    @Override
    public boolean isEmpty() {
        return mPath.isEmpty();
    }
}
