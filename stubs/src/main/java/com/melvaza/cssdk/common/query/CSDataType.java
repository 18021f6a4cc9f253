/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

public final class CSDataType {

    public static final CSDataType STRING = new CSDataType();

    private CSDataType() {
    }
}
