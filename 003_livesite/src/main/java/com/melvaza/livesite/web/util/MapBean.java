package com.melvaza.livesite.web.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Bean-style wrapper around a map, so pages can read it through getters such as values,
 * sortedValues and size. Any supplied map is held wrapped by StringKeyMap, and getMap returns that
 * wrapper rather than the map passed in.
 */
public class MapBean implements Serializable
{
   
   private static final long serialVersionUID = 1;

   protected StringKeyMap mMap;
   protected Comparator mComparator = null;


   public MapBean()
   {
      mMap = new StringKeyMap();
   }

   /**
    * Create a bean backed by the given map, wrapped in a string key map.
    * 
    * @param map The map to wrap
    */
   public MapBean(Map map)
   {
      mMap = StringKeyMap.wrap(map);
   }

   /**
    * Return the map
    * 
    * @return Map
    */
   public Map getMap()
   {
      return mMap;
   }

   /**
    * Set the map backing this bean, wrapped in a string key map.
    * 
    * @param map Map
    */
   public void setMap(Map map)
   {
      mMap = StringKeyMap.wrap(map);
   }

   /**
    * Return the map's entry set
    * 
    * @return Set
    */
   public Set getEntrySet()
   {
      return mMap.entrySet();
   }

   /**
    * Return the value stored under the given key
    * 
    * @param key String
    * @return Object
    */
   public Object getValue(String key)
   {
      return mMap.get(key);
   }

   /**
    * Return true if the map is empty
    * 
    * @return boolean
    */
   public boolean isEmpty()
   {
      return mMap.isEmpty();
   }

   /**
    * Return the keys from the map.
    * 
    * @return java.util.Set
    */
   public Set getKeySet()
   {
      return mMap.keySet();
   }

   /**
    * Set the value for the given key in the map.
    * 
    * @param key String
    * @param value Object
    */
   public void setValue(String key, Object value)
   {
      mMap.put(key, value);
   }

   /**
    * Return the size of the map.
    * 
    * @return int
    */
   public int getSize()
   {
      return mMap.size();
   }

   /**
    * Return the unsorted collection of values from the map.
    * 
    * @return Collection
    */
   public Collection getValues()
   {
      return mMap.values();
   }

   /**
    * Return the List of sorted values from the map using the comparator. If none has been set, value will be sorted
    * using their compareTo method.
    * 
    * @return List of values
    */
   public java.util.List getSortedValues()
   {
      // Sorts a new list, so neither the map nor the collection from getValues changes order.
      List values = new ArrayList(mMap.values());
      // Without a comparator every value must be Comparable with the others; a null value or mixed
      // types make the sort throw.
      if (mComparator == null)
      {
         Collections.sort(values);
      }
      else
      {
         Collections.sort(values, mComparator);
      }
      return values;
   }

   /**
    * Return the comparator used for sorting values. If not set, natural ordering is used.
    * 
    * @return Comparator
    */
   public Comparator getComparator()
   {
      return mComparator;
   }

   /**
    * Set the comparator used for sorting values. If not set, will use natural comparator.
    * 
    * @param comparator Comparator
    */
   public void setComparator(Comparator comparator)
   {
      // Passing null switches getSortedValues back to natural ordering.
      mComparator = comparator;
   }


   /**
    * Return a string representation of the values in this bean.
    * 
    * @return String
    */
   @Override
   public String toString()
   {
      return new ToStringBuilder(this).append("mMap", mMap).toString();
   }

}
