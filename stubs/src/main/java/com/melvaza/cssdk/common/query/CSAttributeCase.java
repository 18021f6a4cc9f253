/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

public final class CSAttributeCase {

    public static final CSAttributeCase DEFAULT = new CSAttributeCase();

    private CSAttributeCase() {
    }
}
