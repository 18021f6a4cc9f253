/*
 * Outcomes of a test run, each with a fixed index from 0 (OK) to 5 (STOPPED) in declaration order.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

public enum TestState
{
   OK(0), NOT_OK(1), NOT_DONE(2), CANCELLED(3), LIMIT_EXCEED(4), STOPPED(5);

   private int index;
   
   TestState(int index)
   {
      this.index = index;
   }

   public int getIndex()
   {
      return index;
   }
}
