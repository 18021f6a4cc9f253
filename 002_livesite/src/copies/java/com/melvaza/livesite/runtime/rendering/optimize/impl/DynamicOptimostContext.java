package com.melvaza.livesite.runtime.rendering.optimize.impl;

import com.melvaza.livesite.model.page.optimize.ComponentXmlControlRecipe;
import com.melvaza.livesite.model.page.optimize.ComponentXmlRecipe;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dynamic optimost context.
 * <p>
 * Supports adding component recipes.
 */
public class DynamicOptimostContext implements OptimostContext
{
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Logger.
   */
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Recipes, component id -> recipe
   */
  protected Map mRecipes = new HashMap();

  /**
   * @see OptimostContext#getRecipe(String)
   */
  public ComponentXmlRecipe getRecipe(String componentId)
  {
    // Any component id without an added recipe falls back to the shared control recipe, so callers
    // never get null here.
    ComponentXmlRecipe recipe = (ComponentXmlRecipe) mRecipes.get(componentId);

    return recipe != null ? recipe : ComponentXmlControlRecipe.getInstance();
  }

  /**
   * Add component recipe.
   * 
   * @param componentId Component id.
   * @param recipe Recipe
   */
  public void addRecipe(String componentId, ComponentXmlRecipe recipe)
  {
    // Adding again for the same component id replaces the earlier recipe.
    mRecipes.put(componentId, recipe);
  }

  /**
   * @see OptimostContext#isControlEquivalent()
   */
  public boolean isControlEquivalent()
  {
    // check all components
    // this context is control equivalent if all components are control
    // equivalent
    for (Iterator it = mRecipes.values().iterator(); it.hasNext();)
    {
      ComponentXmlRecipe recipe = (ComponentXmlRecipe) it.next();

      if (!recipe.isControlEquivalent())
      {
        return false;
      }
    }

    // An empty context, where no recipe was added, counts as control equivalent.
    return true;
  }
}
