package com.melvaza.livesite.common.util;

import com.melvaza.livesite.common.text.StringUtil;

/**
 * Utility methods for encoding data for use in SQL queries.
 */
public final class SqlUtils
{
   /** Private, not to be constructed ever. */
   private SqlUtils ()
   {
   }

   /**
    * This should ONLY be used by code that can NOT use query parameters.
    * It is the nature of using query parameters that it elimiates code like this in
    * favor of prepared statements and variable interpolation that is better from
    * a performance and security point of view.  Before using this code, ask yourself
    * if there really is not any possible way to use a prepared statement (query parameters).
    *
    * @param obj object to quote into a query
    * @param addOuterQuotes whether to add quotes around a string on the outside of the string
    * @return obj as a string suitable for use in an SQL statement
    */
   public static String quote (Object obj, boolean addOuterQuotes)
   {
      StringBuffer s = new StringBuffer ();

      // A null object is appended as the text "null", so with outer quotes the result is 'null'.
      // Example: O'Brien becomes 'O''Brien'.
      s.append (obj);

      // fix quotations
      String qs = StringUtil.replaceAll (s.toString (), "'", "''");

      return addOuterQuotes ? "'" + qs + "'" : qs;
   }
}
