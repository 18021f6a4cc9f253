package com.melvaza.livesite.runtime.rendering.optimize.impl;

import com.melvaza.livesite.model.page.optimize.ComponentXmlControlRecipe;
import com.melvaza.livesite.model.page.optimize.ComponentXmlRecipe;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;

/**
 * This implementation always returns control recipe.
 */
public class ControlOptimostContext implements OptimostContext
{
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Singleton instance.
   */
  public static final ControlOptimostContext INSTANCE =
    new ControlOptimostContext();

  /**
   * Get singleton instance.
   * 
   * @return Singleton instance.
   */
  public static ControlOptimostContext getInstance()
  {
    // Every caller shares this one instance; it has no instance fields, so sharing it across
    // requests is harmless.
    return INSTANCE;
  }

  /**
   * @see OptimostContext#getRecipe(String)
   */
  public ComponentXmlRecipe getRecipe(String componentId)
  {
    // this implemenation always returns control recipe
    return ComponentXmlControlRecipe.getInstance();
  }

  /**
   * @see OptimostContext#isControlEquivalent()
   */
  public boolean isControlEquivalent()
  {
    // this implemenation always returns control recipe
    return true;
  }
}
