/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

import java.util.Iterator;
import java.util.List;

/** Iterates over one page of a result; getTotalSize counts the whole result. */
public class CSIterator implements Iterator<Object> {

    private final Iterator<?> mItems;
    private final int mTotalSize;

    public CSIterator(List<?> items, int totalSize) {
        mItems = items.iterator();
        mTotalSize = totalSize;
    }

    public int getTotalSize() {
        return mTotalSize;
    }

    @Override
    public boolean hasNext() {
        return mItems.hasNext();
    }

    @Override
    public Object next() {
        return mItems.next();
    }
}
