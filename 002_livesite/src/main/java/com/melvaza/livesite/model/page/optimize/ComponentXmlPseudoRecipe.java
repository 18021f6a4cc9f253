package com.melvaza.livesite.model.page.optimize;

import com.melvaza.livesite.common.security.Checksum;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A specific ComponentXmlRecipe subclass that is used as a classic
 * recipe. 
 */
public class ComponentXmlPseudoRecipe extends ComponentXmlRecipe {

  private static final long serialVersionUID = 1L;
  protected final Map mOptimizedIndices = new HashMap();

  /**
   * Specifies the optimized index for the supplied cloneGroup, or 0.
   *
   * @param cloneGroupId The cloneGroupId used to lookup the optimized index
   * @return The optimized index for the supplied cloneGroup, or 0.
   */
  public int getOptimizedIndex(String cloneGroupId) {
    Integer index = (Integer)mOptimizedIndices.get(cloneGroupId);
    if (null != index) {
      return index.intValue();
    }
    //By definition the primary property is automatically the default
    return 0;
  }

  /**
   * Sets the optimized index for the supplied cloneGroup.
   * @param cloneGroupId The clone group to set the index for
   * @param index The optimized index, not less than -1
   */
  public void setOptimizedIndex(String cloneGroupId, int index) {
    // The assert is checked only when assertions are enabled. -1 is accepted, and
    // selectOptimizedItems later reads it as 0 with a warning.
    assert(index >= -1 ) : "Index can not be less than -1";
    mOptimizedIndices.put(cloneGroupId, new Integer(index));
  }


  /**
   * @see ComponentXmlRecipe#getOptimizedCloneGroups()
   */
  public Set getOptimizedCloneGroups() {
    return mOptimizedIndices.keySet();
  }


  /**
   * @see ComponentXmlRecipe#getId
   */
  public String getId() {
    // The id is derived from the current indices, so it changes with every setOptimizedIndex call.
    // equals and hashCode follow the id, so a recipe must not be changed while it is a key in a
    // hash set or map.
    return Checksum.getChecksum(mOptimizedIndices.toString());
  }

}
