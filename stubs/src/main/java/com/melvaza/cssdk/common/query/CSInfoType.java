/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** Where an attribute lives: standard (of the file) or extended (an EA). */
public final class CSInfoType {

    public static final CSInfoType STANDARD = new CSInfoType("std");
    public static final CSInfoType EXTENDED = new CSInfoType("ea");

    private final String mName;

    private CSInfoType(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
