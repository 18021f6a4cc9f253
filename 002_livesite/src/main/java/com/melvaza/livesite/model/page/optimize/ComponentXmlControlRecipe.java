package com.melvaza.livesite.model.page.optimize;

import com.melvaza.livesite.model.property.BaseProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * A Control Recipe is normally used to select the non-optimized component XML.
 * However, it can also be used to encapsulate the description of an
 * optimized clone group where the control index for each clone group
 * is 0.  This is useful for testing components against all possible
 * selections without having to walk through the indices of the optimized
 * items.
 * <p/>
 * Implements singleton pattern to enforce safety constraints wrt
 * selection logic.
 */
public class ComponentXmlControlRecipe extends ComponentXmlRecipe {

  private static final long serialVersionUID = 1L;

  public static final String TO_STRING =
      "{" +
      "\"recipeType\": \"" + ComponentXmlControlRecipe.class.getName() + "\"" +
      "}";

  /**
   * The id is fixed at "0", so every control recipe is equal to every other under
   * ComponentXmlRecipe.equals.
   */
  public static final String ID = "0";


  /**
   * Shared instance. The constructor is protected, so subclasses and classes in this package can
   * still create others.
   */
  public static final ComponentXmlControlRecipe INSTANCE = new ComponentXmlControlRecipe();


  public static ComponentXmlControlRecipe getInstance() {
    return INSTANCE;
  }


  protected ComponentXmlControlRecipe() {
  }


  /**
   * @see ComponentXmlRecipe#getOptimizedIndex(String)
   */
  public int getOptimizedIndex(String cloneGroupId) {
    // Every clone group selects index 0, the control.
    return 0;
  }


  /**
   * @see ComponentXmlRecipe#getOptimizedCloneGroups
   */
  public Set getOptimizedCloneGroups() {
    // Empty, so the inherited selectOptimizedItems would change nothing; this class overrides it
    // to prune instead.
    return Collections.EMPTY_SET;
  }


  /**
   * @see ComponentXmlRecipe#toString()
   */
  public String toString() {
    return TO_STRING;
  }


  /**
   * @see ComponentXmlRecipe#getId()
   */
  public String getId() {
    return ID;
  }


  /**
   * @see ComponentXmlRecipe#isControlEquivalent()
   */
  public boolean isControlEquivalent() {
    return true;
  }


  /**
   * In this case, the control recipe prunes property elements (Datum, Group):
   * for each optimized property, the following siblings of the same clone
   * group are removed.
   * @see ComponentXmlRecipe#selectOptimizedItems(Element)
   */
  public void selectOptimizedItems(Element componentXmlRoot) {
    // Pruning covers the component root, Data, the Parameters of each Controller under Data, and
    // the Parameters and Constants of External. Any missing element is skipped.
    pruneProperties(componentXmlRoot, "Datum");
    pruneProperties(componentXmlRoot, "Group");
    Element data = componentXmlRoot.element("Data");
    if (null != data) {
      pruneProperties(data, "Datum");
      pruneProperties(data, "Group");
      Element controllers = data.element("Controllers");
      if (null != controllers) {
        for (Element controller : controllers.elements("Controller")) {
          Element parameters = controller.element("Parameters");
          if (null != parameters) {
            pruneProperties(parameters, "Datum");
            pruneProperties(parameters, "Group");
          }
        }
      }
      Element external = data.element("External");
      if (null != external) {
        Element parameters = external.element("Parameters");
        if (null != parameters) {
          pruneProperties(parameters, "Datum");
          pruneProperties(parameters, "Group");
        }
        Element constants = external.element("Constants");
        if (null != constants) {
          pruneProperties(constants, "Datum");
          pruneProperties(constants, "Group");
        }
      }
    }
  }


  protected void pruneProperties(Element propertiesXml, String elementName) {
    // Works on a copy because detaching changes the element's own child list, and siblings removed
    // from the copy are not visited again. Example: Datum A1, A2, A3 of one clone group with A1
    // optimized, then Datum B: A2 and A3 are detached, while A1 and B stay.
    List propsElements = new ArrayList(propertiesXml.elements(elementName));
    while (!propsElements.isEmpty()) {
      Element propsElement = (Element)propsElements.remove(0);
      if (BaseProperty.isOptimized(propsElement)) {
        String cloneGroupId = propsElement.attributeValue("CloneGroupID");
        //the optimized property itself is kept, its following clone group siblings are removed
        Iterator it = propsElements.iterator();
        while (it.hasNext()) {
          Element siblingElement = (Element)it.next();
          if (cloneGroupId.equals(siblingElement.attributeValue("CloneGroupID"))) {
            //detach!
            it.remove();
            siblingElement.detach();
          } else {
            // Only the unbroken run right after the optimized element is removed. The first
            // element of another clone group ends the run.
            break;
          }
        }
      } else if ("Group".equals(elementName)) {
        //handle distinct Group, recurse to prune its Datum properties
        pruneProperties(propsElement, "Datum");
      }
    }
  }

}
