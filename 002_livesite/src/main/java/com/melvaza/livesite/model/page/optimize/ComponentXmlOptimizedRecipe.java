package com.melvaza.livesite.model.page.optimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A specific ComponentXmlRecipe subclass that is used by systems to spec out an optimized content
 * selection.
 */
public class ComponentXmlOptimizedRecipe extends ComponentXmlRecipe {

  private static final long serialVersionUID = 1L;
  protected final Map mOptimizedIndices = new HashMap();

  protected final String mId;

  /**
   * Note that if the supplied indices is 0, it *might* still be interpreted as
   * an "Optimized" index even if the optimized item at the 0 index is not the default.
   * #selectOptimizedItems(Element)
   *
   * @param id The id of the recipe
   * @param selectedDatums The optimized indices keyed by clone group id
   */
  public ComponentXmlOptimizedRecipe(String id, Map selectedDatums) {
    mId = id;
    // Copies the entries, so later changes to the caller's map do not affect this recipe. The
    // values must be Integer, or getOptimizedIndex fails with a ClassCastException.
    mOptimizedIndices.putAll(selectedDatums);
  }


  /**
   * Specifies the optimized index for the supplied cloneGroup, or -1.
   *
   * @param cloneGroupId The cloneGroupId used to lookup the optimized index
   * @return The optimized index for the supplied cloneGroup, or -1.
   */
  public int getOptimizedIndex(String cloneGroupId) {
    Integer index = (Integer)mOptimizedIndices.get(cloneGroupId);
    if (null != index) {
      return index.intValue();
    }
    // -1 means this recipe names no index for the clone group.
    return -1;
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
    return mId;
  }

}
