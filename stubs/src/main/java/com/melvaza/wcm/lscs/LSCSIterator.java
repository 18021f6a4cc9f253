/* Stand-in for the content query service client, written from the project's callers. */
package com.melvaza.wcm.lscs;

import java.util.Iterator;
import java.util.List;

/** One page of query results, with the number of records that matched in all. */
public class LSCSIterator<T> implements Iterator<T> {

    private final Iterator<T> mItems;
    private final int mTotalSize;

    public LSCSIterator(List<T> items, int totalSize) {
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
    public T next() {
        return mItems.next();
    }
}
