package com.melvaza.livesite.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Regular expression utilities.
 */
public class RegexUtils
{
   /** Pattern cache so we don't have to recompile patterns. */
   protected static final Map PATTERN_CACHE = Collections.synchronizedMap (new HashMap ());

   /**
    * Protected, not to be constructed.
    */
   protected RegexUtils ()
   {
   }
   
   /**
    * Escape all characters that are neither letters, digits nor whitespace.
    *
    * @param notRegex string to escape
    * @return escaped string
    */
   public static String escape (String notRegex)
   {
      StringBuffer   regex = new StringBuffer();

      for (int i = 0; i < notRegex.length(); i++)
      {
         char   c = notRegex.charAt (i);

         // Every symbol gets a backslash, so '*' and '?' come out as "\*" and "\?", which the
         // wildcard conversion relies on.
         if (!Character.isLetterOrDigit (c) && !Character.isWhitespace (c))
         {
            regex.append ('\\');
         }

         regex.append (c);
      }

      return regex.toString ();
   }

   /**
    * Convert from filename wild card expression to a regular expression.
    * @param wildcard filename wild card expression
    * @return regular expression
    */
   public static String convertWildcardToRegex (String wildcard)
   {
      String   regex = wildcard;

      // first get rid of strings of adjacent "*"s
      regex = regex.replaceAll ("(\\*)+", "*");

      // next escape all metacharacters, including "*" and "?"
      regex = escape (regex);

      // now replace escaped "?" wildcard with "." wildcard
      regex = regex.replaceAll ("\\\\\\?", ".");

      // finally replace escaped "*" wildcard with ".*" wildcard
      regex = regex.replaceAll ("\\\\\\*", ".*");
      
      // Example: "a**?.txt" becomes "a.*.\.txt". No ^ or $ anchors are added.
      return regex;
   }

   /**
    * Does the string have wild cards ("*" or "?") in it?
    * @param string input string
    * @return whether the string has wild cards
    */
   public static boolean hasWildcards (String string)
   {
      return string.indexOf ("*") > -1  ||  string.indexOf ("?") > -1;
   }

   /**
    * Compiles a pattern once and reuses it from the cache afterwards.
    * @param pattern string to build pattern from
    * @return pattern instance
    */
   public static Pattern getCachedPattern (String pattern)
   {
      // The cache never evicts, so each distinct pattern string stays for the life of the class. A
      // pattern that fails to compile throws and is not stored.
      Pattern compiled = (Pattern) PATTERN_CACHE.get (pattern);
      if (compiled == null)
      {
         compiled = Pattern.compile (pattern);
         PATTERN_CACHE.put (pattern, compiled);
      }

      return compiled;
   }
}
