package com.melvaza.livesite.runtime.rendering.optimize;

import com.melvaza.livesite.model.page.optimize.ComponentXmlRecipe;

import java.io.Serializable;

/**
 * Optimost context.
 */
public interface OptimostContext extends Serializable
{
  /**
   * Get recipe for given component id.
   * 
   * @param componentId Component id.
   * @return Component recipe.
   */
  ComponentXmlRecipe getRecipe(String componentId);

  /**
   * Whether this context is composed exclusively of control items.
   * 
   * @return <code>true</code> if context has only control, <code>false</code> otherwise.
   */
  boolean isControlEquivalent();
}
