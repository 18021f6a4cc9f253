package com.melvaza.livesite.common.util;

import java.util.Iterator;

/**
 * This class can implement Iterable based on an underlying iterator instance.
 * When referencing an iterator as an Iterable.
 */
public class IterableIterator<T> implements Iterable<T>, Iterator<T>
{
   /** Backing iterator store. */
   protected final Iterator<T> mIterator;

   /**
    * Constructor for environment.
    * @param iterator iterator to reference
    */
   public IterableIterator (Iterator<T> iterator)
   {
      // The iterator is kept as given, so advancing it elsewhere also advances this one.
      mIterator = iterator;
   }

   /**
    * {@inheritDoc}
    * Implementation is to return itself.  Do not attempt to walk down the list using two separate iterators.
    */
   public Iterator<T> iterator()
   {
      // The same object is returned every time, so it can be walked once; a second for-each loop
      // sees nothing because the shared iterator is already used up.
      return this;
   }

   /**
    * {@inheritDoc} Defers to underlying iterator.
    */
   public boolean hasNext()
   {
      return mIterator.hasNext ();
   }

   /**
    * {@inheritDoc} Defers to underlying iterator.
    */
   public T next()
   {
      return mIterator.next ();
   }

   /**
    * {@inheritDoc} Defers to underlying iterator.
    */
   public void remove()
   {
      mIterator.remove ();
   }
}
