package com.melvaza.livesite.common.util;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;

import org.dom4j.Element;

/**
 * This class is a hashtable wrapper which helps with some of the functional
 * deficits of hashtables for our use
 *
 */
public class Hashtable extends java.util.Hashtable
        implements XmlEmittable
{
    static final long serialVersionUID = 3244797099788080464L;

    /** Default element name */
    public static final String ELEMENT = "Parameters";

    /**
     * C'tor
     */
    public Hashtable()
    {
        super();
    }

    /**
     * C'tor
     * @param initialCapacity the initial capacity of the hashtable
     */
    public Hashtable(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
    * C'tor
    * @param initialCapacity the initial capacity of the hashtable
    * @param loadFactor the load factor
    */
    public Hashtable(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    /**
     * C'tor
     * @param t A map from which to copy initial elements
     */
    public Hashtable(Map t)
    {
        super(t);
    }

    /**
     * This simple method builds upon the hashtables' put functionality
     * by allowing a user to append a key-value pair to the existing Hashtable.
     * If the appended key exists already, then the appended value will be placed
     * in an ArrayList which will be found under the key value.
     *
     * @param key the key of the item to append
     * @param value the value of the item to append
     */
    public void append(Object key, Object value)
    {
        if (this.containsKey(key))
        {
            Object val = this.get(key);
            if (val instanceof ArrayList)
            {
                ((ArrayList) val).add(value);
            }
            else
            {
                ArrayList arr = new ArrayList();

                arr.add(val);
                arr.add(value);

                this.put(key, arr);
            }
        }
        else
        {
            this.put(key, value);
        }
    }

    /**
     * Given a string of regexp, remove all matching keys in the hashtable
     *
     * @param regexp regular expression to remove keys from table
     */
    public void removeAll(String regexp)
    {
        Enumeration e = this.keys();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();

            if (key.matches(regexp))
            {
                this.remove(key);
            }
        }
    }

    /**
     * This method returned the keys that exist in the table after a sort
     * has occurred using their natural ordering
     *
     * @return Enumeration of elements
     */
    public Enumeration sortedKeys()
    {
        Object o[] = this.keySet().toArray();
        java.util.Arrays.sort(o);

        return new Enum(o);
    }

    /**
     * This method returned the keys that exist in the table after a sort
     * has occurred using a comparator
     *
     * @param c Comparator
     * @return Enumeration of element keys
     */
    public Enumeration sortedKeys(Comparator c)
    {
        Object o[] = this.keySet().toArray();
        java.util.Arrays.sort(o, c);

        return new Enum(o);
    }

    /**
     * This method returns an array of the keys that exist in the table after a sort
     * has occurred using their natural ordering
     *
     * @return Object [] of sorted keys
     */
    public Object[] getSortedKeys()
    {
        Object o[] = this.keySet().toArray();
        java.util.Arrays.sort(o);
        return o;
    }

    /**
     * This method returns an array of the keys that exist in the table after a sort
     * has occurred using a comparator
     *
     * @param c Comparator
     * @return Object [] of sorted keys
     */
    public Object[] getSortedKeys(Comparator c)
    {
        Object o[] = this.keySet().toArray();
        java.util.Arrays.sort(o, c);

        return o;
    }


    /**
     * This method returns unsorted keys
     *
     * @return Object [] of keys
     */
    public Object[] getKeys()
    {
        return this.keySet().toArray();
    }


    /**
     * This method returns the elements sorted by their natural ordering
     *
     * @return Enumeration of ordered elements
     */
    public Enumeration sortedElements()
    {
        Object o[] = this.values().toArray();
        java.util.Arrays.sort(o);

        return new Enum(o);
    }

    /**
     * This method returns the elements sorted using a comparator
     *
     * @param c Comparator
     * @return Enumeration of ordered elements
     */
    public Enumeration sortedElements(Comparator c)
    {
        Object o[] = this.values().toArray();
        java.util.Arrays.sort(o, c);

        return new Enum(o);
    }

    /**
     * This method returns an array of the elements sorted by their natural ordering
     *
     * @return Object [] of ordered elements
     */
    public Object[] getSortedElements()
    {
        Object o[] = this.values().toArray();
        java.util.Arrays.sort(o);

        return o;
    }

    /**
     * This method returns an array of the elements sorted using a comparator
     *
     * @param c Comparator
     * @return Object [] of ordered elements
     */
    public Object[] getSortedElements(Comparator c)
    {
        Object o[] = this.values().toArray();
        java.util.Arrays.sort(o, c);

        return o;
    }

    /**
     * This method returnes elements based on an array of the elements in the table
     *
     * @return Object [] of elements
     */
    public Object[] getElements()
    {
        return this.values().toArray();
    }

    /**
     * Get an array of keys which have the specified value.
     *
     * @param value the value which is searched for
     * @return Object [] of elements
     */
    public Object[] getKeysByElement(Object value)
    {
        ArrayList v = new ArrayList();

        Enumeration e = this.keys();

        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            Object o = this.get(key);
            if (o.equals(value))
            {
                v.add(key);
            }
        }
        return v.toArray();
    }

    /**
     * This simple utility class is to provide a simple enumeration
     * interface on an array
     *
     */
    private class Enum
            implements Enumeration
    {
        /** Array of objects */
        private Object mO[] = null;
        /** Array position */
        private int mPos = 0;

        /** C'tor */
        public Enum(Object[] o)
        {
            mO = o;
        }

        /** Is there another element */
        public boolean hasMoreElements()
        {
            return (mPos < mO.length);
        }

        /** return the next element */
        public Object nextElement()
        {
            return mO[mPos++];
        }
    }

    /**
     * Return a printable version of the hashtable
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();

        Enumeration e = this.sortedKeys();
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            Object value = this.get(key);
            if (value.getClass().isArray())
            {
                buff.append("key(").append(key).append(")=value[");
                buff.append(Arrays.asList((Object[])value)).append("]\n");
            }
            else
            {
                buff.append("key(").append(key).append(")=value[");
                buff.append(value).append("]");
                buff.append(":class[").append(value.getClass().getName()).append(
                    "]\n");
            }
        }
        return buff.toString();
    }

    /**
     * This method generates an XML element (Part of XMLEmittable) which represents this object
     *
     * @return Element the element representing this object
     */
    public Element toElement()
    {
        return toElement(ELEMENT);
    }

    /**
     * This method generates an XML element (Part of XMLEmittable) which represents this object
     *
     * @param elementName the name of the element created
     * @return Element the element representing this object
     */
    public Element toElement(String elementName)
    {
        Element parameters = XmlEmittableUtils.toElement(elementName, this);

        //Once this is done, look for any special attributes for this class
        parameters.addAttribute("Class", this.getClass().getName());

        return parameters;
    }
}
