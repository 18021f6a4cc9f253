package com.melvaza.livesite.runtime.rendering.optimize.impl;

import com.melvaza.livesite.model.page.optimize.ComponentXmlControlRecipe;
import com.melvaza.livesite.model.page.optimize.ComponentXmlRecipe;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;

/**
 * OPTIMOST context instance controls everything.
 * This is useful when no optimization is requested.
 *
 * <p/>
 * <b>DO NOT MODIFY</b>
 * <p/>
 */
public class ControlOptimostContext implements OptimostContext{

  private static final long serialVersionUID = 1L;

  /**
   * Shared singleton. The component id is ignored, so every component gets the same control recipe
   * and the context is always control equivalent.
   */
  public static final ControlOptimostContext INSTANCE = new ControlOptimostContext();

  /**
   * Gets the singleton
   *
   * @return Instance
   */
  public static ControlOptimostContext getInstance(){
    return INSTANCE;
  }

  /**
   * @see OptimostContext#getRecipe(String)
   */
  @Override
public ComponentXmlRecipe getRecipe(String pComponentId){
    // Any id, including null, gets the same control recipe instance.
    return ComponentXmlControlRecipe.getInstance();
  }

  /**
   * Returns true
   *
   * @see OptimostContext#isControlEquivalent()
   */
  @Override
public boolean isControlEquivalent(){
    return true;
  }
}
