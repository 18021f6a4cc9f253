package com.melvaza.livesite.web.util;

import java.util.Map;

/**
 * Map bean whose map creates a requested value that is not already in it, using
 * {@link #createValue(Object)}.
 */
public abstract class PopulatingMapBean extends MapBean
{

   /** Serial version ID */
   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    */
   public PopulatingMapBean()
   {
      // Starts with an empty map that populates itself on demand.
      mMap = new PopulatingStringKeyMap();
   }

   /**
    * Constructor accepting a map
    * 
    * @param map
    *           the map
    */
   public PopulatingMapBean(Map map)
   {
      mMap = wrap(map);
   }

   /**
    * Set the map
    * 
    * @param map
    *           the map
    */
   public void setMap(Map map)
   {
      mMap = wrap(map);
   }

   /**
    * Wrap map with PopulatingStringKeyMap
    * 
    * @param map
    *           the map
    * @return the wrapped map
    */
   @SuppressWarnings(
   { "rawtypes", "unchecked" })
   protected PopulatingStringKeyMap wrap(Map map)
   {
      PopulatingStringKeyMap newMap;

      // A map that already populates itself is used as is, not copied. Later changes through
      // either reference are seen by both.
      if (map instanceof PopulatingStringKeyMap)
      {
         newMap = (PopulatingStringKeyMap) map;
      }
      else
      {
         newMap = new PopulatingStringKeyMap();
         // Any other map has its entries copied. Later changes to that map are not seen here.
         newMap.putAll(map);
      }

      return newMap;
   }

   /**
    * Creates a value object for key when asked for object by key and none is supplied.
    * 
    * @param key
    *           the key for which the value will be used
    * @return the value for the key supplied
    */
   protected abstract Object createValue(Object key);

   /**
    * Map that creates missing values when asked for them using the createValue method.
    */
   protected class PopulatingStringKeyMap extends StringKeyMap
   {
      /** Serial version ID */
      private static final long serialVersionUID = 1L;

      @SuppressWarnings("unchecked")
      @Override
      public Object get(Object key)
      {
         Object value = super.get(key);

         // A key mapped to null counts as missing, just like an absent key.
         if (value == null)
         {
            value = createValue(key);

            // The created value is stored, so later gets return the same object. This means get
            // changes the map. If createValue returns null, it is called again on every get.
            put(key, value);
         }

         return value;
      }
   }
}
