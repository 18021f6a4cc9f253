/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

/** A field of the data content records of one type that the search engine can search on. */
public class CSIndexedTemplatingAttribute extends CSIndexedAttribute {

    public CSIndexedTemplatingAttribute(String name, Class<?> type) {
        super(name, type);
    }
}
