/*
 * Bundles a control property with the properties added after it so they are edited as one item.
 * Label, clone group, optimized state and page component come from the control, the first list
 * entry. Validation, page attributes, dependent URIs and the auto-update flag combine all members
 * in insertion order. Lookups by ID reach into member property groups.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.page.PageAttributes;
import com.melvaza.livesite.model.page.RuntimePageComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A group of properties that have been optimized for editing.
 */
public class OptimizedGroup extends BaseProperty
{
   private static final long serialVersionUID = 1L;
   
   /**
    * The constructor puts the control at index 0, and addProperty only appends after it.
    */
   private List mProperties;
   
   public OptimizedGroup(BaseProperty control)
   {
      mProperties = new ArrayList();
      mProperties.add(control);
   }

   public boolean isOptimizable()
   {
      // Always reports optimizable; the optimized state itself is the control's.
      return true;
   }

   public boolean isOptimized()
   {
      return getControl().isOptimized();
   }
   
   public String getCloneGroupID()
   {
      return getControl().getCloneGroupID();
   }
   
   public void addProperty(BaseProperty property)
   {
      mProperties.add(property);
   }
   
   public BaseProperty getControl()
   {
      return (BaseProperty)mProperties.get(0);
   }
   
   public List getProperties()
   {
      return mProperties;
   }
   
   public BaseProperty getBaseProperty(String id)
   {
      BaseProperty prop = null;
      
      Iterator i = mProperties.iterator();
      // Stops at the first hit. A member whose type is "Group" is matched by its own ID first and
      // otherwise searched inside, so the group itself can also be returned.
      while (i.hasNext() && prop == null)
      {
         BaseProperty p = (BaseProperty)i.next();
         if (p.getID().equals(id))
         {
            prop = p;
         }
         else if (p.getType().equals("Group"))
         {
            prop = ((PropertyGroup)p).getProperty(id);
         }
      }
      return prop;
   }
   
   public String toString()
   {
      StringBuffer buff = new StringBuffer();
      Iterator iter = mProperties.iterator();
      while (iter.hasNext())
      {
         buff.append(iter.next());
         buff.append("\n");
      }
      return buff.toString();
   }

   //-----------------------------------------------
   // wrapper
   //-----------------------------------------------
   public String getLabel()
   {
      return getControl().getLabel();
   }
   
   public String getType()
   {
      return "OptimizedGroup";
   }
   
   public void validate(List errors)
   {
      Iterator it = mProperties.iterator();
      while (it.hasNext())
      {
         BaseProperty prop = (BaseProperty)it.next();
         // Errors from all members go into the same list in member order.
         prop.validate(errors);
      }
   }

   public void calculatePageAttributes(PageAttributes attributes)
   {        
      Iterator it = mProperties.iterator();
      while (it.hasNext())
      {
         BaseProperty prop = (BaseProperty)it.next();
         prop.calculatePageAttributes(attributes);
      }
   }

   public Set getDependantURIs(EndUserSite site)
   {
      Set union = new HashSet();
      Iterator it = mProperties.iterator();
      while (it.hasNext())
      {
         BaseProperty prop = (BaseProperty)it.next();
         // Sets are merged, so a URI needed by several members appears once.
         union.addAll(prop.getDependantURIs(site));   
      }
      return union;
   }
   
   public boolean getIsAutoUpdated()
   {      
      Iterator it = mProperties.iterator();
      while (it.hasNext())
      {
         BaseProperty prop = (BaseProperty)it.next();
         // True as soon as any member is auto-updated; false when none is.
         if (prop.getIsAutoUpdated())
         {
            return true;
         }
      }
      return false;
   }
   
   public RuntimePageComponent getPageComponent()
   {
      return getControl().getPageComponent();
   }
   
   public Property getProperty(String id)
   {
      Iterator iter = getProperties().iterator();
      while (iter.hasNext())
      {
         BaseProperty optimizedProperty = (BaseProperty)iter.next();
         // Unlike getBaseProperty, this finds groups by instanceof and only searches inside them,
         // never returning the group itself. Other members must be Property to be returned.
         if (optimizedProperty instanceof PropertyGroup)
         {
            Property innerGroupProperty = ((PropertyGroup)optimizedProperty).getProperty(id);
            if ( innerGroupProperty != null)
            {
               return innerGroupProperty;
            }
         }
         else if (optimizedProperty.getID().equals(id))
         {
            return (Property)optimizedProperty;
         }
      }
      return null;
   }

   public boolean getIsExposed()
   {
      // Always hidden, whatever the members' own exposure settings.
      return false;
   }
}
