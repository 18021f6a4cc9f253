/*
 * Maps each input kind to the string found in a UserInput's Control attribute; Verbalization
 * compares HIDDEN's name against that attribute to filter hidden inputs.
 */
package com.melvaza.livesite.rules.verbalizer;

public enum FieldType {
    HIDDEN("hidden"),
    TEXT("textfield"),
    NUMBER("numberfield"),
    DECIMAL("decimalfield"),
    DATE("datefield"),
    TIME("timefield"),
    DATE_TIME("xdatetime"),
    SINGLE_SELECT("combo"),
    MULTI_SELECT("multiselectcombo"),
    CALLOUT("callout"),
    HIERARCHY("hierarchy");

    private final String mName;

    FieldType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

}
