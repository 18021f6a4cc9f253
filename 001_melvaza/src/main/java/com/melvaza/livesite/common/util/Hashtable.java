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
 * Because this extends java.util.Hashtable, every call is synchronized and null keys or values
 * throw NullPointerException. The class name matches java.util.Hashtable, so imports must pick the
 * right one.
 */
public class Hashtable extends java.util.Hashtable implements XmlEmittable {

  /**
   * DEFAULT XML EMIT NODE
   */
  public static final String ELEMENT = "Parameters";

  /**
   * Serial Version UID
   */
  static final long serialVersionUID = 3244797099788080464L;

  /**
   * Constructs a new, empty hashtable with the default initial capacity and load factor.
   * @see java.util.Hashtable#Hashtable()
   */
  public Hashtable() {
    super();
  }

  /**
   * Constructs a new, empty hashtable with the specified initial capacity and default load factor.
   * @param initialCapacity
   *          The initial capacity of the hashtable.
   * @see java.util.Hashtable#Hashtable(int)
   */
  public Hashtable(final int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Constructs a new, empty hashtable with the specified initial capacity and the specified load factor.
   * @param initialCapacity
   *          the initial capacity of the hashtable.
   * @param loadFactor
   *          a number between 0.0 and 1.0.
   * @throws IllegalArgumentException
   *           if the initial capacity is less than zero, or if the load factor is nonpositive.
   * @see java.util.Hashtable#Hashtable(int, float)
   */
  public Hashtable(final int initialCapacity, final float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * Constructs a new hashtable with the same mappings as the given Map. The hashtable is created with a capacity of twice the number of entries in the given Map or 11 (whichever greater), and a default load factor, which is 0.75.
   * @see java.util.Hashtable#Hashtable(Map)
   */
  public Hashtable(final Map t) {
    super(t);
  }

  /**
   * appends an object value to our hashtable. If the key exists add the value to the collection, if the key does not exist create it.
   * 
   * @param key
   *          The key to use to look up the value.
   * @param value
   *          The value of the object to store
   */
  public void append(final Object key, final Object value) {
    // The first value is stored bare; a second one turns the entry into an ArrayList holding both,
    // and later ones are added to it. Readers must therefore handle both a single object and an
    // ArrayList. If the stored value is already an ArrayList, it is changed in place.
    if (containsKey(key)) {
      Object val = get(key);
      if (val instanceof ArrayList) {
        ((ArrayList) val).add(value);
      } else {
        ArrayList arr = new ArrayList();
        arr.add(val);
        arr.add(value);
        put(key, arr);
      }
    } else {
      put(key, value);
    }
  }

  /**
   * Removes any key that matches the regular expression.
   * @param regexp
   *          - the regular expression used to specify which keys are removed from the hashtable.
   */
  public void removeAll(final String regexp) {
    // String.matches needs the whole key to match: "foo" removes only "foo", not "foobar", while
    // "foo.*" removes both. Keys that are not Strings throw ClassCastException.
    Enumeration e = keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      if (key.matches(regexp)) {
        remove(key);
      }
    }
  }

  /**
   * Returns an enumeration of the keys sorted using natural ordering.
   * @return Enumeration of the Hashtable keys.
   * @see java.util.Hashtable#keys()
   */
  public Enumeration sortedKeys() {
    // Natural order needs keys that are mutually Comparable; mixed types throw ClassCastException.
    // The enumeration walks a snapshot, so later changes are not seen.
    Object[] o = keySet().toArray();
    Arrays.sort(o);
    return new Enum(o);
  }

  /**
   * Returns an enumeration of the keys sorted by the given comparator.
   * @param c
   *          The comparator used to specify sort order.
   * @return Enumeration of the Hashtable keys
   * @see java.util.Hashtable#keys()
   */
  public Enumeration sortedKeys(final Comparator c) {
    Object[] o = keySet().toArray();
    Arrays.sort(o, c);
    return new Enum(o);
  }

  /**
   * Returns an array of the keys sorted using natural ordering.
   * @return Enumeration of the Hashtable keys.
   * @see java.util.Hashtable#keys()
   */
  public Object[] getSortedKeys() {
    Object[] o = keySet().toArray();
    Arrays.sort(o);
    return o;
  }

  /**
   * Returns an array of the keys sorted by the given comparator.
   * @param c
   *          The comparator used to specify sort order.
   * @return Enumeration of the Hashtable keys
   * @see java.util.Hashtable#keys()
   */
  public Object[] getSortedKeys(final Comparator c) {
    Object[] o = keySet().toArray();
    Arrays.sort(o, c);
    return o;
  }

  /**
   * Returns an array of the all the keys.
   * @return Enumeration of the Hashtable keys
   * @see java.util.Hashtable#keys()
   */
  public Object[] getKeys() {
    return keySet().toArray();
  }

  /**
   * Returns an enumeration of the values sorted using natural ordering.
   * @return Enumeration of the Hashtable values.
   * @see java.util.Hashtable#elements()
   */
  public Enumeration sortedElements() {
    // ArrayList values made by append are not Comparable, so sorting them in natural order throws
    // ClassCastException.
    Object[] o = values().toArray();
    Arrays.sort(o);
    return new Enum(o);
  }

  /**
   * Returns an enumeration of the values sorted by the given comparator.
   * @param c
   *          The comparator used to specify sort order.
   * @return Enumeration of the Hashtable values.
   * @see java.util.Hashtable#keys()
   */
  public Enumeration sortedElements(final Comparator c) {
    Object[] o = values().toArray();
    Arrays.sort(o, c);
    return new Enum(o);
  }

  /**
   * Returns an array of the values sorted using natural ordering.
   * @return Enumeration of the Hashtable values.
   * @see java.util.Hashtable#elements()
   */
  public Object[] getSortedElements() {
    Object[] o = values().toArray();
    Arrays.sort(o);
    return o;
  }

  /**
   * Returns an array of the values sorted by the given comparator.
   * @param c
   *          The comparator used to specify sort order.
   * @return Enumeration of the Hashtable values.
   * @see java.util.Hashtable#keys()
   */
  public Object[] getSortedElements(final Comparator c) {
    Object[] o = values().toArray();
    Arrays.sort(o, c);
    return o;
  }

  /**
   * Returns an array of the all the values.
   * @return Enumeration of the Hashtable values.
   * @see java.util.Hashtable#elements()
   */
  public Object[] getElements() {
    return values().toArray();
  }

  /**
   * Return a list of keys for a particular value. This is the equivalent of a reverse lookup.
   * @param value
   *          The value of the key to search for
   * @return An array of keys (object) for the specified value.
   */
  public Object[] getKeysByElement(final Object value) {
    ArrayList v = new ArrayList();
    Enumeration e = keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Object o = get(key);
      // A Hashtable holds no null values. A list value built by append matches only if the whole
      // list equals value.
      if (o.equals(value)) {
        v.add(key);
      }
    }
    return v.toArray();
  }

  /**
   * nextElement has no bounds check; reading past the end throws ArrayIndexOutOfBoundsException,
   * not NoSuchElementException.
   */
  private class Enum implements Enumeration {

    private Object[] mO = null;

    private int mPos = 0;

    public Enum(final Object[] o) {
      mO = o;
    }

    public boolean hasMoreElements() {
      return mPos < mO.length;
    }

    public Object nextElement() {
      return mO[mPos++];
    }
  }

  /**
   * Lists one entry per line in sorted key order, so the keys must be mutually Comparable.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    Enumeration e = sortedKeys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Object value = get(key);
      if (value.getClass().isArray()) {
        buff.append("key(").append(key).append(")=value").append("[");
        buff.append(Arrays.asList((Object[]) value)).append("]\n");
      } else {
        buff.append("key(").append(key).append(")=value").append("[");
        buff.append(value).append("]");
        buff.append(":").append("class").append("[");
        buff.append(value.getClass().getName()).append("]\n");
      }
    }
    return buff.toString();
  }

  /**
   * Create an element which represents this Hashtable.  Uses {@link XmlEmittableUtils#toElement} to derive the Element
   * @return An element which represents this Hashtable, using the ELEMENT constant as the element name.
   */
  public Element toElement() {
    return toElement(ELEMENT);
  }

  /**
   * Create an element which represents this Hashtable.  Uses {@link XmlEmittableUtils#toElement} to derive the Element
   * but adds the Class attribute to the element.
   */
  public Element toElement(final String elementName) {
    Element parameters = XmlEmittableUtils.toElement(elementName, this);
    // The attribute records the runtime class, so a subclass shows its own name.
    return parameters.addAttribute("Class", getClass().getName());
  }
}
