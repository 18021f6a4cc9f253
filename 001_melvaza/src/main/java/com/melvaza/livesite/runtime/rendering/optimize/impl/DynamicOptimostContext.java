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
 * A dynamic OPTIMOST context simply tracks appended recipes.
 * Returns control recipe for unregistered component ids.
 *
 * @see ComponentXmlControlRecipe
 */
public class DynamicOptimostContext implements OptimostContext{

  private static final long serialVersionUID = 1L;

  protected final Log mLogger = LogFactory.getLog(this.getClass());


  /**
   * Raw map of component id to ComponentXmlRecipe. It holds only what addRecipe put in; looked-up
   * ids are never cached here.
   */
  protected Map mRecipes = new HashMap();

  /**
   * @see OptimostContext#getRecipe(String)
   */
  @Override
  public ComponentXmlRecipe getRecipe(String pComponentId){
    // A missing id, or an id whose stored recipe is null, falls back to the control recipe, so
    // this method never returns null.
    ComponentXmlRecipe pRecipe = (ComponentXmlRecipe)mRecipes.get(pComponentId);
    if(pRecipe == null){
      pRecipe = ComponentXmlControlRecipe.getInstance();
    }
    return pRecipe;
  }

  /**
   * Adds an extra recipe.
   * Overwrites existing recipe with same component id.
   *
   * @param pId     Component id
   * @param pRecipe Recipe
   */
  public void addRecipe(String pId, ComponentXmlRecipe pRecipe){
    mRecipes.put(pId, pRecipe);
  }

  /**
   * If all recipes are control equivalent only then this is also.
   *
   * @see OptimostContext#isControlEquivalent()
   */
  @Override
  public boolean isControlEquivalent(){
    // An empty map counts as control equivalent. Fallback recipes for unregistered ids are not in
    // the map and so never affect the result.
    Iterator it = mRecipes.values().iterator();
    while(it.hasNext()){
      ComponentXmlRecipe pRecipe = (ComponentXmlRecipe)it.next();
      if(pRecipe.isControlEquivalent() == false){
        return false;
      }
    }
    return true;
  }
}
