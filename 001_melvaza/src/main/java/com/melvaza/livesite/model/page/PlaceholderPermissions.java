/*
 * Describes what a placeholder allows: an action plus a component limit, stored in XML as the text
 * and MaxComponents attribute of one Action element. parse reads that element and toElement writes
 * it back in the same form.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PlaceholderPermissions implements Serializable, XmlEmittable, XmlParseable
{
   private static final long serialVersionUID = 1L;

   public static final String ELEMENT_PERMISSIONS = "Permissions";
   public static final String ELEMENT_ACTION = "Action";
   public static final String ATTR_MAX_COMPONENTS = "MaxComponents";
   
   public static final int DEFAULT_MAX_COMPONENT = 3;

   private PlaceholderAction action;
   /**
    * Starts at 1, and parse keeps it when the MaxComponents attribute is absent.
    */
   private Integer maxComponents = 1;

   public PlaceholderAction getAction()
   {
      return action;
   }

   public void setAction(PlaceholderAction action)
   {
      this.action = action;
   }

   public Integer getMaxComponents()
   {
      return maxComponents;
   }

   public void setMaxComponents(Integer maxComponents)
   {
      this.maxComponents = maxComponents;
   }

   /**
    * Requires an Action child element; a MaxComponents value that is not an integer makes
    * Integer.parseInt throw NumberFormatException.
    */
   public void parse(Element root)
   {
      String actionStr = root.element(ELEMENT_ACTION).getText();
      // Unknown or empty action text yields null.
      action = PlaceholderAction.fromString(actionStr);
      String maxCompStr = root.element(ELEMENT_ACTION).attributeValue(ATTR_MAX_COMPONENTS);
      if (null != maxCompStr)
      {
         maxComponents = Integer.parseInt(maxCompStr);
      }
   }



   public static Element toElement(PlaceholderPermissions permissions)
   {
      return permissions.toElement();
   }

   public Element toElement()
   {
      return toElement(ELEMENT_PERMISSIONS);
   }

   public Element toElement(String elementName)
   {
      Element elem = DocumentHelper.createElement(elementName);
      // A null action is written as empty text, which parse turns back into null.
      elem.addElement(ELEMENT_ACTION).setText(action == null ? "" : action.toString());
      // The limit is written as an attribute of the Action element, where parse looks for it.
      elem.element(ELEMENT_ACTION).addAttribute(ATTR_MAX_COMPONENTS, String.valueOf(maxComponents));
      return elem;
   }

}
