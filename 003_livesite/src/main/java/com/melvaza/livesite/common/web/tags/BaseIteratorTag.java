/*
 * Turns scoped attributes and bean properties into Iterators, so subclass tags can loop over
 * arrays, collections, maps, enumerations or existing iterators in the same way. The private
 * getIterator does the type dispatch. The two protected entry points differ in where the value
 * comes from and in how they treat a missing value: a missing named attribute throws, while a null
 * property returns null.
 */
package com.melvaza.livesite.common.web.tags;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.IteratorUtils;

public abstract class BaseIteratorTag extends BaseBeanTag
{
    private static final long serialVersionUID = 1L;

    private Iterator getIterator(Object oCollection) throws JspException
    {
        // Object arrays such as String[] are wrapped as a fixed-size list view. Primitive arrays
        // fail this test and go to the copying branch.
        if (oCollection instanceof Object[]) {
        	oCollection = Arrays.asList((Object[])oCollection);
        }
        else if (oCollection.getClass().isArray()) {
        	// Primitive arrays are copied element by element, and Array.get boxes each one, so an
        	// int[] {3, 5} becomes a list of Integer 3 and Integer 5.
        	Object[] aoValues = new Object[Array.getLength(oCollection)];
        	for (int i = 0; i < aoValues.length; i++)
        		aoValues[i] = Array.get(oCollection, i);
        	oCollection = Arrays.asList(aoValues);
        }
        // An Iterator is returned as it is, so a second caller continues where the first stopped.
        // A Map yields only its values and drops its keys.
        if (oCollection instanceof Collection)
            return ((Collection)oCollection).iterator();
        else if (oCollection instanceof Iterator)
            return (Iterator)oCollection;
        else if (oCollection instanceof Map)
            return ((Map)oCollection).values().iterator();
        else if (oCollection instanceof Enumeration)
            return IteratorUtils.asIterator((Enumeration)oCollection);
        else
            throw new JspException("Cannot create iterator for " + oCollection.toString());
    }

    protected Iterator getIterator(String sIteratorName) throws JspException
    {
        Object oCollection = pageContext.findAttribute(sIteratorName);
        // Unlike getBeanPropertyIterator, a missing attribute is an error, which is recorded as
        // error_occured before it is thrown.
        if (null == oCollection) {
            JspException error = new JspException("Cannot find bean under name " + sIteratorName);
            pageContext.setAttribute("error_occured", error, PageContext.REQUEST_SCOPE);
            throw error;
        }
        return getIterator(oCollection);
    }

    protected Iterator getBeanPropertyIterator(Object oBean, String sPropertyName)
        throws JspException
    {
        try {
            Object oCollection = PropertyUtils.getProperty(oBean, sPropertyName);
            // A null property yields null rather than an empty iterator, so callers must check for
            // it.
            if (null == oCollection)
                return null;
            else
                return getIterator(oCollection);
        }
        catch (IllegalAccessException eIllegalAccessException) {
            pageContext.setAttribute("error_occured", eIllegalAccessException, PageContext.REQUEST_SCOPE);
            throw new JspException("Cannot access property ["
                    + sPropertyName
                    + "] for bean passed to getBeanProperty()");
        }
        catch (InvocationTargetException eInvocationTargetException) {
            Throwable t = eInvocationTargetException.getTargetException();
            pageContext.setAttribute("error_occured", t, PageContext.REQUEST_SCOPE);
            throw new JspException("Getter for property ["
                    + sPropertyName
                    + "] threw exception: " + t.toString());
        }
        catch (NoSuchMethodException eNoSuchMethodException) {
            pageContext.setAttribute("error_occured", eNoSuchMethodException, PageContext.REQUEST_SCOPE);
            throw new JspException("No getter method available for property ["
                    + sPropertyName
                    + "] for bean passed to getBeanProperty()");
        }
    }

    public void release()
    {
        super.release();
    }
}
