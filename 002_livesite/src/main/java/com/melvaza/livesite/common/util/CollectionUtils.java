package com.melvaza.livesite.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class serves to provide general purpose methods for manipulating
 * the Java Collection framework. Such as Arrays, List, Lists, Queues, etc.
 */
public final class CollectionUtils
{
    /** Prevent instantiation */
    protected CollectionUtils()
    {
        //do not create instances
    }

    /**
     * Populate a Collection with the items from an iterator..
     *
     * @param iterator the Iterator to extract elements from.
     * @param collection the collection to append values into
     */
    public static void populateCollection(final Iterator iterator,
                                          Collection collection)
    {
        while(iterator.hasNext())
        {
            collection.add(iterator.next());
        }
    }

    /**
     * Pads the List with null elements until its {@link java.util.List#size() size}
     * is at least the specified value. Any existing values in the list will be
     * unchanged. This is effectively a 'resize' method to reflect Java
     * arrays.
     *
     * @param list the List to check the capacity of, never null.
     * @param index the minimum size the List must have.
     */
    public static void ensureCapacity(final List list, final int index)
    {
        while(list.size() < index)
        {
            list.add(null);
        }
    }
}
