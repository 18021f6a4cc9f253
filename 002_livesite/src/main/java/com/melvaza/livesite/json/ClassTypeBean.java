/*
 * Holds the target class for JSON helpers. The String default is set first, and a class passed to
 * the constructor replaces it.
 */
package com.melvaza.livesite.json;

public abstract class ClassTypeBean {

    public ClassTypeBean() {
        super();
    }

    public ClassTypeBean(Class type) {
        mType = type;
    }

    protected Class mType = String.class;

    protected Class getType() {
        return mType;
    }

    protected void setType(Class type) {
        mType = type;
    }

}
