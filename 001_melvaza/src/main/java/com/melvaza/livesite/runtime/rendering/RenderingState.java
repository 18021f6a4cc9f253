package com.melvaza.livesite.runtime.rendering;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Rendering state information
 */
public class RenderingState{

  /**
   * Goal
   */
  protected RenderingGoal mGoal = RenderingGoal.UNKNOWN;

  /**
   * Gets the rendering goal
   *
   * @return Goal
   */
  public RenderingGoal getRenderingGoal(){
    // The goal stays UNKNOWN until a caller sets it. The setter takes any value, null included,
    // and this getter returns it unchanged.
    return mGoal;
  }

  /**
   * Sets the rendering goal
   *
   * @param renderingGoal Goal
   */
  public void setRenderingGoal(RenderingGoal renderingGoal){
    mGoal = renderingGoal;
  }

  /**
   * @return String
   */
  @Override
public String toString(){
    ToStringBuilder tsb = new ToStringBuilder(this);

    tsb.append("mGoal", mGoal);

    return tsb.toString();
  }
}
