/*
 * Holds a callout parameter as two independent strings; both start null and each setter stores
 * what it gets, null included.
 */
package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A name/value parameter that a callout passes to its URL.
 */
public class Param {
    protected String mName;
    protected String mValue;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        // Default builder style: class name, identity hash, then [mName=...,mValue=...].
        return new ToStringBuilder(this).append("mName", mName).append("mValue", mValue).toString();
    }
}
