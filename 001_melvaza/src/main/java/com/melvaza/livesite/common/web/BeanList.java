/*
 * An ArrayList with a name, plus helpers that read bean properties from its elements. getValues
 * reads the value of each element as a LabelValueBean. The two getProperty methods read one named
 * property from every element through commons-beanutils and wrap reflection failures in a
 * BusinessException with a matching error code. Lists compare by name, so collections of named
 * lists can be sorted.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.common.business.BusinessException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;

public class BeanList extends ArrayList implements Comparable
{
  /**
   * The name is used only by compareTo and toString and plays no part in the list contents.
   */
  private String mName;

  public BeanList()
  {
  }

  public BeanList(List list)
  {
    super(list);
  }

  public BeanList(Object[] array)
  {
    super(Arrays.asList(array));
  }

  public void setName(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  /**
   * Replaces the contents in place and keeps the name.
   */
  public void setList(List list)
  {
    clear();
    addAll(list);
  }

  public List getList()
  {
    // Returns this same list, not a copy, so changes made through it change this BeanList.
    return this;
  }
  
  /**
   * Every element must be a LabelValueBean, or the cast throws a ClassCastException. The result
   * keeps list order.
   */
  public List<String> getValues()
  {
    List<String> values = new ArrayList<String>(size());
    Iterator it = this.iterator();
    while(it.hasNext())
    {
      LabelValueBean lvBean = (LabelValueBean)it.next();
      values.add(lvBean.getValue());
    }
    return values;
  }

  /**
   * This array overload appends to the current contents rather than replacing them.
   */
  public void addAll(Object[] beans)
  {
    addAll(Arrays.asList(beans));
  }

  /**
   * @return the number of elements in this list.
   */
  public int getLength()
  {
    return size();
  }

  /**
   * Returns the given property of each bean in this list as an array.
   *
   * @throws BusinessException
   */
  public String[] getPropertyStringArray(String property) throws BusinessException
  {
    int cnt = 0;
    // The array is sized to the current list, so advancing the index once per element fills it
    // exactly.
    String[] propertyArray = new String[size()];
    Iterator i = iterator();
    while( i.hasNext() )
    {
      Object bean = i.next();
      try
      {
        // getSimpleProperty returns the property converted to a String, and the first bean that
        // fails aborts the whole call.
        propertyArray[cnt++] = BeanUtils.getSimpleProperty(bean, property);
      }
      catch (IllegalAccessException ex)
      {
        throw new BusinessException(BusinessErrors.ILLEGAL_ACCESS_EXCEPTION, ex.getMessage(), ex);
      }
      catch (InvocationTargetException ex)
      {
        throw new BusinessException(BusinessErrors.INVOCATION_TARGET_EXCEPTION, ex.getMessage(), ex);
      }
      catch (NoSuchMethodException ex)
      {
        throw new BusinessException(BusinessErrors.NO_SUCH_METHOD_EXCEPTION, ex.getMessage(), ex);
      }
    }
    return propertyArray;
  }

  /**
   * Returns the given property of each bean in this list as an array of longs;
   * values that are not numbers become -1.
   *
   * @throws BusinessException
   */
  public long[] getPropertyLongArray(String property) throws BusinessException
  {
    int cnt = 0;
    long[] propertyArray = new long[size()];
    Iterator i = iterator();
    while( i.hasNext() )
    {
      Object bean = i.next();
      try
      {
        // A null property value also reaches the NumberFormatException branch, because
        // Long.parseLong rejects null. For example, values "12", "x" and "7" give [12, -1, 7].
        propertyArray[cnt++] = Long.parseLong(BeanUtils.getSimpleProperty(bean, property));
      }
      catch (NumberFormatException ex)
      {
        // cnt was already advanced before the parse failed
        propertyArray[cnt - 1] = -1;
      }
      catch (IllegalAccessException ex)
      {
        throw new BusinessException(BusinessErrors.ILLEGAL_ACCESS_EXCEPTION, ex.getMessage(), ex);
      }
      catch (InvocationTargetException ex)
      {
        throw new BusinessException(BusinessErrors.INVOCATION_TARGET_EXCEPTION, ex.getMessage(), ex);
      }
      catch (NoSuchMethodException ex)
      {
        throw new BusinessException(BusinessErrors.NO_SUCH_METHOD_EXCEPTION, ex.getMessage(), ex);
      }
    }
    return propertyArray;
  }

  /**
   * @param o a BeanList object.
   * @return an int.
   */
  public int compareTo(Object o)
  {
    // cast will throw an exception if o is not a BeanList
    final BeanList that = (BeanList)o;

    // Both lists need a non-null name, and the ordering is String's lexicographic order on the
    // names.
    return this.getName().compareTo(that.getName());
  }

  public String toString()
  {
    StringBuffer buff = new StringBuffer();

    // Each element line uses that element's own toString.
    buff.append("[" + this.getClass().getName() + "]\n");
    buff.append( "mName[" + mName + "]\n" );
    buff.append( "length[" + size() + "]\n" );
    Iterator i = iterator();
    while( i.hasNext() )
    {
      buff.append( "[" + i.next() + "]\n" );
    }
    return buff.toString();
  }


}
