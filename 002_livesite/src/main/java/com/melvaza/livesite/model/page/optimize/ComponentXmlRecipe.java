package com.melvaza.livesite.model.page.optimize;

import com.melvaza.livesite.model.property.BaseProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Encapsulates selection information for the supplied component XML.
 * Concrete implementations are responsible for specify default values (index == 0)
 * for cases where a detail exists for the supplied property (previously optimized),
 * but data does not represent the optimized case.
 * <p/>
 * For each optimized clone group, the recipe selects one optimized item by its index.
 */
public abstract class ComponentXmlRecipe implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Not serialized; readObject creates it again after deserialization.
   */
  protected transient Log mLogger = LogFactory.getLog(getClass());

  /**
   * Specifies the optimized index for the supplied cloneGroup, or -1.
   *
   * @param cloneGroupId The cloneGroupId used to lookup the optimized index
   * @return The optimized index for the supplied cloneGroup, or -1.
   */
  public abstract int getOptimizedIndex(String cloneGroupId);


  /**
   * Returns the clone groups specified in the optimized recipe.
   *
   * @return The clone groups specified in the optimized recipe.
   */
  public abstract Set getOptimizedCloneGroups();


  /**
   * Returns the id of the recipe using the most applicable identifier available for the concrete
   * type.
   *
   * @return The id of the recipe using the most applicable identifier available for the concrete
   *         type.
   */
  public abstract String getId();


  /**
   * Only used for diagnostics.  Not required to be anything meaningful.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("{\"recipeType\": \"").append(getClass().getName()).append("\", ");
    buf.append("\"id\": \"").append(getId()).append("\", ");
    buf.append("\"optimizedIndices\": {");
    // Sorted so the output does not depend on set order, which requires keys that compare with
    // each other, as Strings do. Example: {"recipeType": "...", "id": "r1", "optimizedIndices":
    // {"g1": 2, "g2": 0}}.
    List keys = new ArrayList(getOptimizedCloneGroups());
    Collections.sort(keys);
    Iterator it = keys.iterator();
    while (it.hasNext()) {
      String cloneGroupId = (String)it.next();
      int index = getOptimizedIndex(cloneGroupId);
      buf.append("\"").append(cloneGroupId).append("\": ").append(index);
      if (it.hasNext()) {
        buf.append(", ");
      }
    }
    buf.append("}}");
    return buf.toString();
  }


  /**
   * For each optimized clone group, keeps the non-replicatable element at the recipe's index and
   * detaches the others.  The first element of the group is the control; the kept element takes
   * over the IDs of the control and of its child Datum elements.  It is not an error for a given
   * clone group specified as optimized to be missing.  It is the responsibility of users of the
   * optimization recipe to ensure that those optimizations are satisfied.
   */
  public void selectOptimizedItems(Element componentXmlRoot) {
    Iterator it = getOptimizedCloneGroups().iterator();
    while (it.hasNext()) {
      String cloneGroupId = (String)it.next();
      //Note that the order returned by selectNodes is significant
      //The first element is treated as the control.
      String xpath = new StringBuilder()
          .append("//*[@CloneGroupID = '").append(cloneGroupId).append("'")
          .append(" and not(@Replicatable = 'true')]").toString();
      // Copies the result so detaching nodes does not disturb the list being walked. Replicatable
      // elements never take part in the selection.
      List nodes = new ArrayList(componentXmlRoot.selectNodes(xpath));
      if (nodes.isEmpty()) {
        mLogger.warn("CloneGroup " + cloneGroupId + " not found, specified in recipe: " + this);
      } else {
        // An index past the end, or -1, falls back to 0, the control. Example: three matching
        // elements and index 5 give a warning and keep the first element.
        int selectIndex = getOptimizedIndex(cloneGroupId);
        if (selectIndex > (nodes.size() - 1)) {
          mLogger.warn("CloneGroup " + cloneGroupId + " specifies invalid index " + selectIndex + " (max index " + (nodes.size() - 1) + "), specified in recipe: " + this);
          selectIndex = 0;
        } else if (selectIndex == -1) {
          mLogger.warn("CloneGroup " + cloneGroupId + " specified but with invalid index -1, specified in recipe: " + this);
          selectIndex = 0;
        }
        Element control = (nodes.isEmpty() ? null : (Element)nodes.get(0));
        int i = 0;
        Iterator it2 = nodes.iterator();
        while (it2.hasNext()) {
          Element element = (Element)it2.next();
          // Every element except the selected one is detached. When the index is 0 the control
          // stays, and its IDs are rewritten with their own values.
          if (i != selectIndex) {
            element.detach();
          } else {
            // put the control's ID on the selected element
            element.addAttribute("ID", control.attributeValue("ID"));
            //Also walk through the Datum under the selected element and
            //copy the ID from the matching Datum of the control
            List controlChildren = control.selectNodes("./Datum[not(@Replicatable = 'true')]");
            List selectedChildren = element.selectNodes("./Datum[not(@Replicatable = 'true')]");
            // Datum IDs are paired by position and copied only when both elements have the same
            // number of non-replicatable Datum children. Otherwise the selected children keep
            // their own IDs.
            if (controlChildren.size() == selectedChildren.size()) {
              for (int j = 0; j < controlChildren.size(); j++) {
                Element controlChildElement = (Element)controlChildren.get(j);
                Element selectedChildElement = (Element)selectedChildren.get(j);
                selectedChildElement.addAttribute("ID", controlChildElement.attributeValue("ID"));
              }
            } else {
              mLogger.warn("Optimized Groups have different child Datum structures: "
                           + " controlChildren.size()=" + controlChildren.size()
                           + ", selectedChildren.size()=" + selectedChildren.size());
            }
          }
          i++;
        }
      }
    }
    //now, iterate through remaining clone groups and warn about them
    boolean orphanedCloneGroup = false; //right now, let this go as warnings
    // Any clone group element still marked optimized after selection is only logged; the component
    // XML is left as it is.
    List nodes = new ArrayList(componentXmlRoot.selectNodes("//*[@CloneGroupID]"));
    Iterator it1 = nodes.iterator();
    while (it1.hasNext()) {
      Element element = (Element)it1.next();
      if (BaseProperty.isOptimized(element)) {
        String cloneGroupId = element.attributeValue("CloneGroupID");
        //Note that we log rather than throw an exception
        mLogger.warn("Clone group " + cloneGroupId + " found without index in recipe: " + this);
      }
    }
    if (orphanedCloneGroup) {
      ComponentXmlControlRecipe.getInstance().selectOptimizedItems(componentXmlRoot);
    }
  }


  /**
   * Returns true if the recipe implies the control selection. Default implementation assumes
   * control unless the primary selection is different from the control.
   */
  public boolean isControlEquivalent() {
    // True when every named clone group selects index 0. A recipe with no clone groups also counts
    // as control equivalent.
    Iterator it = getOptimizedCloneGroups().iterator();
    while (it.hasNext()) {
      String cloneGroupId = (String)it.next();
      int selectIndex = getOptimizedIndex(cloneGroupId);
      if (selectIndex != 0) {
        return false;
      }
    }
    return true;
  }

  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    in.defaultReadObject();
    mLogger = LogFactory.getLog(this.getClass());
  }

  /**
   * Recipes are equal when they have the same class and the same id.
   */
  public boolean equals(Object obj) {
    // All subclasses share this rule: same class and equal getId. hashCode is built from the same
    // two values, so it stays consistent with equals.
    return obj != null && (this.getClass().equals(obj.getClass())) && (this.getId().equals(((ComponentXmlRecipe)obj).getId()));
  }


  public int hashCode() {
    return this.getClass().getName().hashCode() ^ getId().hashCode();
  }

}
