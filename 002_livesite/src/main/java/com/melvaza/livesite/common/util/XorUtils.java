package com.melvaza.livesite.common.util;

/**
 * XOR utility methods for a simplistic cryptography solution that is useful for
 * obfuscating data not requiring much security.  The advantage of this method
 * is this is self-inverting, so that clear-text data can be simply plugged in
 * and the entire buffer inverted/flipped, then stored in memory until it is
 * needed again.  The end result is the data is unintelligible in storage for
 * some time, and then can easily be "unscrambled" for the real use.
 */
public final class XorUtils
{
   /** Private, not to be constructed ever. */
   private XorUtils ()
   {
   }

   /**
    * XOR a byte array against a key array that is reused over and over during processing.
    * @param buffer data to associate a key against, note contents are mutated
    * @param key key materal
    */
   public static void xorByteBuffer (byte[] buffer, int[] key)
   {
      for (int pos = 0; pos < buffer.length; pos++)
      {
         // Only the low 8 bits of each key entry are used and the key repeats cyclically, so
         // applying the same key twice restores the buffer. An empty key with a non-empty buffer
         // throws ArithmeticException.
         buffer[pos] ^= 0xFF & key[pos % key.length];
      }
   }

   /**
    * XOR a byte array against a key string that is reused over and over during processing.
    * @param buffer data to associate a key against, note contents are mutated
    * @param key key materal
    */
   public static void xorByteBuffer (byte[] buffer, String key)
   {
      for (int pos = 0; pos < buffer.length; pos++)
      {
         // Only the low byte of each char is used, so chars that differ only above 0xFF act as the
         // same key.
         buffer[pos] ^= 0xFF & key.charAt (pos % key.length ());
      }
   }
}
