/* Stand-in for the content query service client, written from the project's callers. */
package com.melvaza.wcm.lscs;

import java.util.Map;

/** One content record found by a query: its path below the context, id and attributes. */
public class Document {

    private final String mContextPath;
    private final String mPath;
    private final String mId;
    private final Map<String, String> mAttributes;

    Document(String contextPath, String path, String id, Map<String, String> attributes) {
        mContextPath = contextPath;
        mPath = path;
        mId = id;
        mAttributes = attributes;
    }

    public String getContextPath() {
        return mContextPath;
    }

    public String getPath() {
        return mPath;
    }

    public String getId() {
        return mId;
    }

    public String getAttribute(String name) throws LSCSException {
        return mAttributes.get(name);
    }

    @Override
    public String toString() {
        return mContextPath + "|" + mPath;
    }
}
