package com.melvaza.livesite.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A case insensitive version of the Map interface where the keys are assumed
 * to be String instances.
 * 
 * This implementation delegates the storage to another map and lowercases the key to determine the case
 * insensitive storage. It uses the locale for the lowercasing so Turkish follows a different rule default rule.
 * 
 * The implementation does not provide guaranteed thread safe access, neither does it provide optimized access.
 *
 */
public class CaseInsensitiveMap<K extends String, V> implements Map<K, V>
{
    /**
     * The wrapped map.
     */
    protected final Map<String, V> mMap;
    
    /** 
     * The locale used for lowercasing.
     */
    protected final Locale mLocale;

    /**
     * Constructor.
     * 
     * @param map The map to wrap.
     * @param locale The locale to use.
     * @throws IllegalArgumentException if map or locale is null.
     */
    public CaseInsensitiveMap(final Map<String, V> map, final Locale locale)
    {
        if (map == null)
        {
            throw new IllegalArgumentException("Wrapped map must not be null.");
        }
        if (locale == null)
        {
            throw new IllegalArgumentException("Locale must not be null.");
        }
        mMap = map;
        mLocale = locale;
    }
    
    /**
     * Constructor.
     * 
     * @param map The map to wrap.
     * @throws IllegalArgumentException if map is null.
     */
    public CaseInsensitiveMap(final Map<String, V> map)
    {
        this(map, Locale.getDefault());
    }
    
    /**
     * Constructor.
     * 
     * Will use a HashMap as the wrapped map and the default locale.
     */
    public CaseInsensitiveMap()
    {
        this(new HashMap<String, V>());
    }
    
    /**
     * Get the wrapped map.
     * 
     * @return Map the wrapped map, never null.
     */
    public Map<String, V> getWrappedMap()
    {
        return mMap;
    }
    
    /* @see java.util.Map#clear() */
    public void clear()
    {
        mMap.clear();
    }

    /* @see java.util.Map#containsKey(Object) */
    public boolean containsKey(Object key)
    throws ClassCastException
    {
        return mMap.containsKey(((String)key).toLowerCase(mLocale));
    }

    /* @see java.util.Map#containsValue(Object) */
    public boolean containsValue(Object value)
    {
        return mMap.containsValue(value);
    }

    /* @see java.util.Map#entrySet() */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Set<Map.Entry<K, V>> entrySet()
    {
        return (Set) mMap.entrySet();
    }

    /* @see java.util.Map#equals(Object) */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof Map && mMap.equals(other);
    }

    /* @see java.util.Map#get(Object) */
    public V get(Object key)
    throws ClassCastException
    {
        return mMap.get(((String)key).toLowerCase(mLocale));
    }

    /* @see java.util.Map#hashCode() */
    @Override
    public int hashCode()
    {
        return mMap.hashCode();
    }

    /* @see java.util.Map#isEmpty() */
    public boolean isEmpty()
    {
        return mMap.isEmpty();
    }

    /* @see java.util.Map#keySet() */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Set<K> keySet()
    {
        return (Set) mMap.keySet();
    }

    /* @see java.util.Map#put(Object, Object) */
    public V put(K key, V value)
    {
        V oldValue = mMap.put(key.toLowerCase(mLocale), value);
        return oldValue;
    }

    /* @see java.util.Map#putAll(Map) */
    public void putAll(Map<? extends K, ? extends V> map)
    {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet())
        {
            mMap.put(entry.getKey().toLowerCase(mLocale), entry.getValue());
        }
    }

    /* @see java.util.Map#remove(Object) */
    public V remove(Object key)
    throws ClassCastException
    {
        V oldValue = mMap.remove(((String)key).toLowerCase(mLocale));
        return oldValue;
    }

    /* @see java.util.Map#size() */
    public int size()
    {
        return mMap.size();
    }

    /* @see java.util.Map#values() */
    public Collection<V> values()
    {
        return mMap.values();
    }
    
    /* @see java.lang.Object#toString() */
    @Override
    public String toString()
    {
        return super.toString() + mMap.toString();
    }
}
