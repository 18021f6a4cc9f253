/*
 * Holds one render's goal, which starts as UNKNOWN, and shows it in toString.
 */
package com.melvaza.livesite.runtime.rendering;

import org.apache.commons.lang.builder.ToStringBuilder;

public class RenderingState
{
   /**
    * The rendering goal
    */
   protected RenderingGoal mGoal = RenderingGoal.UNKNOWN;

   /**
    * Returns rendering goal
    *
    * @return rendering goal
    */
   public RenderingGoal getRenderingGoal()
   {
      return mGoal;
   }

   /**
    * Replaces the goal; until this is called the getter returns RenderingGoal.UNKNOWN.
    */
   public void setRenderingGoal(RenderingGoal renderingGoal)
   {
      mGoal = renderingGoal;
   }

   @Override
   public String toString()
   {
      ToStringBuilder tsb = new ToStringBuilder(this);
      tsb.append( "mGoal", mGoal );
      return tsb.toString();
   }
}
