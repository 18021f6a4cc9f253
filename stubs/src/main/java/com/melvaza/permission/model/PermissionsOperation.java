/* Stand-in for the maker's REST permission library, written from the project's callers. */
package com.melvaza.permission.model;

/** The operation a handler needs, and where the object it acts on is named (e.g. path variable pageId). */
public class PermissionsOperation {

    public enum ObjectSource {
        PATH_VARIABLE, REQUEST_PARAMETER
    }

    private final String mOperation;
    private final ObjectSource mObjectSource;
    private final String mObjectName;

    public PermissionsOperation(String operation, ObjectSource objectSource, String objectName) {
        mOperation = operation;
        mObjectSource = objectSource;
        mObjectName = objectName;
    }

    public String getOperation() { return mOperation; }
    public ObjectSource getObjectSource() { return mObjectSource; }
    public String getObjectName() { return mObjectName; }
}
