package com.melvaza.livesite.common.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Provides an iterator and enumeration through an array of values inline.
 *
 */
public class InlineIterator <E> implements Iterator<E>, Enumeration<E>
{
   /** Current index in the array. */
   protected int mIndex = 0;
   
   /** Backing elements to iterate through. */
   protected final E[] mElements;

   /**
    * Builds an iterator inline.  The array will be cloned to protect internal state.
    * @param elements elements to insert
    */
   public InlineIterator (E...elements)
   {
      // The copy means later writes to the caller's array do not change what is iterated; a null
      // array throws NullPointerException here.
      mElements = Arrays.copyOf (elements, elements.length);
   }

   /** {@inheritDoc} */
   public boolean hasNext()
   {
      // An empty array reports no elements from the first call.
      return mIndex < mElements.length;
   }

   /** {@inheritDoc} */
   public E next()
   {
      return mElements[mIndex++];
   }

   /** {@inheritDoc} */
   public boolean hasMoreElements()
   {
      return hasNext();
   }

   /** {@inheritDoc} */
   public E nextElement()
   {
      return next();
   }

   /** {@inheritDoc} */
   public void remove()
   {
      throw new UnsupportedOperationException ("Can not remove elements from array.");
   }
}
