package com.melvaza.livesite.common.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class can be used to convert a list of inline elements provided to the
 * constructor into an Iterator (or Enumeration).  
 */
public class InlineIterator<E> implements Iterator<E>, Enumeration<E>
{
	/** Index into mElements */
	protected int mIndex = 0;

	/** Copy of the elements provided on construction. */
	protected final E[] mElements;

	/** 
	 * Constructor for the iterator. Takes a varargs list of items.
	 * @param elements The items to be iterated over.
	 */
	public InlineIterator( 
		final E ... elements)
	{
		// The elements are copied, so later changes to the caller's array do not affect iteration.
		// A null array throws NullPointerException. The iterator is single-pass, with no reset.
		mElements = Arrays.copyOf(elements, elements.length);
	}

	/**
	 * Test if this iterator has more elements.
	 * @return true if this enumeration contains more elements.
	 */
	public boolean hasNext()
		{ return mIndex < mElements.length;	}

	/**
	 * Get the next element in the iterator.
	 * @return the next elements
	 * @throws ArrayIndexOutOfBoundsException if the end of the list is reached
	 */
	public E next()
		{ return mElements[mIndex++]; }

	/**
	 * Test to see if there are any more elements in the iterator.
	 * @return true if there are more elements.
	 */
	public boolean hasMoreElements()
		{ return hasNext(); }

	/**
	 * Get the next element in the enumeration (same as next, but mirrors the 
	 * Enumeration interface method).
	 * @return the next elements
	 */
	public E nextElement()
		{ return next(); }

	/**
	 * Remove the last expected entry.  Cannot be used because it is a totally
	 * static list.
	 */
	public void remove()
	{
		throw new UnsupportedOperationException
			("Can not remove elements from array.");
	}
}
