/*
 * Holds two values of independent types, set only in the constructor and read through two getters.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

public class Pair<T1, T2>
{
   private T1 t1;
   private T2 t2;

   public T1 getFirstValue()
   {
      return t1;
   }

   public T2 getSecondValue()
   {
      return t2;
   }
   
   public Pair(T1 t1, T2 t2)
   {
      super();
      this.t1 = t1;
      this.t2 = t2;
   }
}
