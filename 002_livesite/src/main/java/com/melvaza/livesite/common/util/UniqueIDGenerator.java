package com.melvaza.livesite.common.util;

/**
 * Generates unique IDs.  The IDs are given out sequentially.  Given the current
 * time in mSecs by default and one can override that for different ID genereation.  By using
 * time as the start point, the keys should be reasonably unique by default.
 *
 * <b>IMPORTANT NOTE:</b> Once the IDs are set or reset into the system via seed(long),
 * there is no way to reset this without the client code carefully seeding the
 * IDs. If the starting id is too low the new IDs will collide with previously
 * assigned IDs.
 */
public abstract class UniqueIDGenerator
{
   /** Global instance. */
   protected static UniqueIDGenerator mInstance = null;

   /**
    * Get a new ID using the global instance.
    * @return unique id
    */
   public static long newID ()
   {
      return getInstance ().generateNextID ();
   }

   /**
    * Generate a new string key, base 36 representation.
    *
    * @return next, unique ID
    */
   public static String newStringID36 ()
   {
      // Base 36 uses digits and lowercase letters; 1000 becomes "rs".
      return Long.toString (getInstance ().generateNextID (), 36);
   }

   /**
    * Generate a new string key, base 10 representation.
    *
    * @return next, unique ID
    */
   public static String newStringID10 ()
   {
      return Long.toString (getInstance ().generateNextID ());
   }

   /**
    * Convert a base 10 ID string into a String representaion of base 36.
    * @param idBase10 ID in base 10
    * @return ID in base 36
    */
   public static String convert10to36 (String idBase10)
   {
      // Non-numeric text or a value outside the long range throws NumberFormatException.
      long   rawId = Long.parseLong (idBase10);

      return Long.toString (rawId, 36);
   }

   /**
    * Convert an ID out of a String representaion of base 36 into base 10.
    * @param idBase36 ID in base 36
    * @return ID in base 10
    */
   public static String convert36to10 (String idBase36)
   {
      // Radix 36 parsing accepts either letter case; invalid or out-of-range text throws
      // NumberFormatException.
      long   rawId = Long.parseLong (idBase36, 36);

      return Long.toString (rawId);
   }

   /**
    * Convert an ID into a String representaion of base 36.
    * @param id raw ID
    * @return ID in base 36
    */
   public static String convertId (long id)
   {
      return Long.toString (id, 36);
   }

   /**
    * Convert an ID out of a String representaion of base 36.
    * @param id ID in base 36
    * @return raw ID
    */
   public static long convertId (String id)
   {
      return Long.parseLong (id, 36);
   }

   /**
    * Generate a new key.
    * @return next, unique ID
    */
   public abstract long generateNextID ();

   /**
    * Get generator instance.
    * @return instance
    */
   public synchronized static UniqueIDGenerator getInstance ()
   {
      if (mInstance == null)
      {
         // Seeding from the current time in ms lets a restarted process start above earlier IDs,
         // but only if earlier runs issued fewer IDs than milliseconds elapsed before the restart.
         mInstance = new DefaultGenerator ();
      }

      return mInstance;
   }

   /**
    * Set generator instance.
    * @param instance generator instance
    */
   public static void setInstance (UniqueIDGenerator instance)
   {
      // The new generator keeps no counter from the old one, so its IDs can repeat earlier ones
      // unless it starts above them.
      mInstance = instance;
   }

   /**
    * Default generator is time-based.
    */
   public static class DefaultGenerator extends UniqueIDGenerator
   {
      /** Next ID. */
      protected long mNextID = 0L;

      /**
       * Generate the next ID.
       * @return ID
       */
      @Override
      public synchronized long generateNextID ()
      {
         // Returns the current value, then advances; after seed(5) the next ID is 5.
         // Synchronization gives concurrent callers distinct values.
         return mNextID++;
      }

      /**
       * Set the instances seed.
       * @param id seed-id
       */
      public synchronized void seed (long id)
      {
         mNextID = id;
      }

      /**
       * Time-based constructor, seeding with the current time in mSecs.
       */
      public DefaultGenerator()
      {
         this (System.currentTimeMillis());
      }

      /**
       * Build an instance starting at the given seed.
       * @param id the ID to start assigning IDs at
       */
      public DefaultGenerator (long id)
      {
         mNextID = id;
      }
   }
}
