/*
 * Models a named slot on a page together with its permissions, which say what may be added to the
 * slot and how many components it may hold. The static methods turn a Placeholders XML element
 * into a map keyed by placeholder Id and write such a map back. Per-item parsing and output go
 * through parse and toElement, which delegate the permissions part to PlaceholderPermissions.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.model.AbstractModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Placeholder extends AbstractModel
{
   private static final long serialVersionUID = 1L;

   public static final String ELEMENT_PLACEHOLDERS = "Placeholders";
   public static final String ELEMENT_PLACEHOLDER = "Placeholder";
   public static final String ELEMENT_ID = "Id";

   private PlaceholderPermissions permissions;

   public PlaceholderPermissions getPermissions()
   {
      return permissions;
   }

   public void setPermissions(PlaceholderPermissions permissions)
   {
      this.permissions = permissions;
   }

   /**
    * A null element yields an empty map. A repeated Id keeps only the last placeholder parsed.
    */
   public static Map<String, Placeholder> getPlaceholders(Element placeholders)
   {
      Map<String, Placeholder> map = new HashMap<String, Placeholder>();
      if (placeholders != null)
      {
         Iterator<Element> i = placeholders.elementIterator(ELEMENT_PLACEHOLDER);
         while (i.hasNext())
         {
            Placeholder placeholder = new Placeholder();
            placeholder.parse(i.next());
            map.put(placeholder.mId, placeholder);
         }
      }
      return map;
   }

   /**
    * Requires both an Id child and a Permissions child; the Permissions element is passed straight
    * to PlaceholderPermissions.parse.
    */
   public void parse(Element root)
   {
      mId = root.element(ELEMENT_ID).getText();
      permissions = new PlaceholderPermissions();
      permissions.parse(root.element(PlaceholderPermissions.ELEMENT_PERMISSIONS));
   }

   public static Element toElement(Map<String, Placeholder> placeholders)
   {
      Element placeholdersElem = DocumentHelper.createElement(ELEMENT_PLACEHOLDERS);
      // Children are written in the iteration order of the map's values.
      Iterator<Placeholder> i = placeholders.values().iterator();
      while (i.hasNext())
      {
         placeholdersElem.add(i.next().toElement());
      }
      return placeholdersElem;
   }

   public Element toElement()
   {
      return toElement(ELEMENT_PLACEHOLDER);
   }

   public Element toElement(String elementName)
   {
      Element elem = DocumentHelper.createElement(elementName);
      elem.addElement(ELEMENT_ID).setText(mId);
      elem.add(PlaceholderPermissions.toElement(permissions));
      return elem;
   }
}
