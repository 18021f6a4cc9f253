/*
 * Lists three edit modes, each carrying the lowercase name that getName returns.
 */
package com.melvaza.livesite.ui;

public enum EditMode {
    CREATE("create"), EDIT("edit"), DUPLICATE("duplicate");

    private String mName;

    EditMode(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
